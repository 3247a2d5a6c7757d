/*
 * Provides a modal settings dialog for using Gemini with the user's own API key, editing three
 * static AppPreferences fields: the API key, the model name and the temperature. The constructor
 * builds the form through init and sizes it with pack. OK copies the field values back into
 * AppPreferences and closes the dialog. Cancel, the Escape key and the window's close box all go
 * through cancel, which disposes the dialog without writing anything. The temperature is kept as a
 * double but edited on an integer slider that holds ten times its value.
 */
package melbetix.ai.gemini;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import melbetix.AppPreferences;
import melbetix.MainView;
import melbetix.Options;
import melbetix.ui.UITools;

final class GeminiSettings extends JDialog implements ActionListener {

	private JComboBox modelsBox = null;
	private JTextField keyField = null;
	private JSlider sliderTemperature;
	
	private JButton okButton;
	private JButton cancelButton;
	
	private Gemini ai;
	private MainView topui;

	/**
	 * The dialog is modal, so the caller's setVisible(true) blocks until OK or Cancel disposes it.
	 * The main view is taken from the Options parent.
	 */
	GeminiSettings(Options parent, Gemini ai, String title) {
		
		super(parent, title, true);
		this.ai = ai;
		this.topui = parent.getMainView();
		
		// initialize
		setResizable(false);
		setLayout(new BorderLayout());
		// Makes processWindowEvent receive window events, so closing the window can be routed to
		// cancel.
		enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
		// If building the form fails, the exception is only printed and the dialog is still
		// created, possibly with part of its form.
		try {
			init();
			pack();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	private void init() throws Exception {
		
		JLabel infoLabel = new JLabel(" Here you can choose to use Gemini with your own API key from Google.com");		
		
		// API key
		JLabel keyLabel = new JLabel("API key:");
		keyField = new JTextField();
		// Sets the width to 600 pixels and keeps the field's own preferred height.
		keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
		keyField.setText(AppPreferences.geminiAPIKey);
		// Moves the caret to the start so the beginning of a long stored key is visible.
		keyField.setCaretPosition(0);
		
		// models
		JLabel modelLabel = new JLabel("Gemini model:");
		String[] modelsArr = new String[1];
		modelsArr[0] = "gemini-2.5-flash-lite";
		modelsBox = new JComboBox(modelsArr);
		// Preselects the stored model only when one is set. A name not in the list leaves the
		// default selected, because the combo box is not editable.
		if(AppPreferences.geminiModel.length() > 0)
			modelsBox.setSelectedItem(AppPreferences.geminiModel);

		
		// temperature slider
		JLabel temperatureLabel = new JLabel("Temperature:");

		JLabel temperatureInfo = new JLabel();
		temperatureInfo.setText(
				"<html>A higher temperature results in more diverse and creative output, while<br>" +
				"a lower temperature makes the output more deterministic and focused.</html>");
		
		// Keys are slider positions and labels show position divided by ten, so position 15 is
		// marked 1.5.
		Hashtable labelTable = new Hashtable();
			labelTable.put(0, new JLabel("0.0"));
			labelTable.put(5, new JLabel("0.5"));
			labelTable.put(10, new JLabel("1.0"));
			labelTable.put(15, new JLabel("1.5"));
			labelTable.put(20, new JLabel("2.0"));

		
		// Truncates toward zero: 0.7 gives 7, and 1.25 gives 12. A stored value outside 0.0–2.0
		// falls outside the slider's range, which the JSlider constructor rejects with an
		// exception.
		int v = (int)(AppPreferences.geminiTemperature * 10.0);
		sliderTemperature = new JSlider(JSlider.HORIZONTAL, 0,20,v);
		sliderTemperature.setLabelTable( labelTable );
		sliderTemperature.setMinorTickSpacing(1);
		sliderTemperature.setOpaque(false);
		sliderTemperature.setPaintLabels(true);
		sliderTemperature.setPaintTicks(true);

		
		// fill up spring layout
		JPanel panel2 = new JPanel();	
		panel2.setBorder(new EmptyBorder(10,20,0,5));
		panel2.setLayout(new SpringLayout());
		panel2.setOpaque(false);

		// The empty label fills the first column so the info text lines up with the input column.
		panel2.add(new JLabel());
		panel2.add(infoLabel);
		
		panel2.add(keyLabel);
		panel2.add(keyField);

		panel2.add(modelLabel);
		panel2.add(modelsBox);
		
		panel2.add(temperatureLabel);
		panel2.add(sliderTemperature);
		
		panel2.add(new JLabel());
		panel2.add(temperatureInfo);
		
		// The grid is 5 rows by 2 columns, so it must match the ten components added above, in
		// order.
		UITools.makeCompactGrid(panel2, 5, 2, 0, 0, 10, 10); 

		
		// ok, cancel buttons
		JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel3.setBorder(new EmptyBorder(5,5,5,5));
		
		// Button captions come from the application's resource bundle in the user's locale.
		okButton = new JButton(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK"));
		cancelButton = new JButton(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		panel3.add(okButton);
		panel3.add(cancelButton);
		
		add(panel2, BorderLayout.CENTER);
		add(panel3, BorderLayout.SOUTH);
		
		// trigger return, escape
		panel3.getActionMap().put("ENTER", new AbstractAction("ENTER") {
			public void actionPerformed(ActionEvent evt) {
				okButton.doClick();
			}
		});
		panel3.getActionMap().put("ESC", new AbstractAction("ESC") {
			public void actionPerformed(ActionEvent evt) {
				cancelButton.doClick();
			}
		});
		// The bindings only fire while focus is inside panel3 (on one of the buttons), not while
		// it is in the form fields of panel2.
		panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
	}
	
	protected void processWindowEvent(WindowEvent e) {
		
		// Closing from the title bar counts as Cancel. The super call still runs, so the default
		// close handling happens too.
		if(e.getID() == WindowEvent.WINDOW_CLOSING)
			cancel();
		super.processWindowEvent(e);
	}
	
	private void cancel() {

		dispose();
	}

	/**
	 * Both buttons route here. Only OK writes the values, and then it disposes the dialog like
	 * Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
	
		if(e.getSource() == cancelButton)
			cancel();
		else if(e.getSource() == okButton) {
			
			// save settings
			AppPreferences.geminiAPIKey = keyField.getText().trim();
			AppPreferences.geminiModel = (String)modelsBox.getSelectedItem();
			int v = sliderTemperature.getValue();
			// Converts the slider position back, so 7 becomes 0.7.
			AppPreferences.geminiTemperature = v / 10.0;
				
			cancel();
		}
	}
}
