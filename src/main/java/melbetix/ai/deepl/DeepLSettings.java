/*
 * Modal dialog for the DeepL settings: source and target language lists, API key, formality choice
 * and glossary list, each preset from AppPreferences. On OK the choices are written back to
 * AppPreferences and passed to the DeepL instance; Cancel, Escape or closing the window disposes
 * the dialog without saving. The formality index saved here is the 0, 1 or 2 that DeepLAPI maps to
 * its formality field.
 */
package melbetix.ai.deepl;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import melbetix.AppPreferences;
import melbetix.MainView;
import melbetix.Options;
import melbetix.ui.UITools;

final class DeepLSettings extends JDialog implements ActionListener {

	private JComboBox mtSLangs;
	private JComboBox mtTLangs;
	private JComboBox glossaryBox;
	private JTextField keyField = null;
	private JComboBox toneBox = null;
	private JButton okButton;
	private JButton cancelButton;
	private DeepL ai;			// An instance of DeepL

	DeepLSettings (MainView parent, DeepL ai, String title) {
		super(parent, title, true);
		this.ai = ai;
		setResizable(false);
		setLayout(new BorderLayout());
		// Needed so processWindowEvent receives the closing event.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// An exception while building or packing is printed and the constructor returns normally.
		try {
			init();			
			pack();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same as the other constructor except for the owner type.
	 */
	DeepLSettings (Options parent, DeepL ai, String title) {
		super(parent, title, true);
		this.ai = ai;
		setResizable(false);
		setLayout(new BorderLayout());
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			init();
			pack();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void init() throws Exception {

		mtSLangs = new JComboBox(ai.getSourceLanguages());
		mtTLangs = new JComboBox(ai.getTargetLanguages());		

		// Set the source and target languages
		if (AppPreferences.deepLSourceLanguage != null 
				&& AppPreferences.deepLSourceLanguage.length() > 0) {
			// setSelectedItem leaves the selection as it is if the stored language is not in the
			// list.
			mtSLangs.setSelectedItem(AppPreferences.deepLSourceLanguage);
		}
		if (AppPreferences.deepLTargetLanguage != null 
				&& AppPreferences.deepLTargetLanguage.length() > 0) {
			mtTLangs.setSelectedItem(AppPreferences.deepLTargetLanguage);
		}	
		
		// API Key field
		JLabel keyLabel = new JLabel("API key:");
		keyField = new JTextField();
		keyField.setPreferredSize(new Dimension(600, keyField.getPreferredSize().height));
		keyField.setText(AppPreferences.deepLAPIKey);
		keyField.setMargin(new Insets(0,2,0,0));
		keyField.setCaretPosition(0);
		
		// Set options for Formality
		JLabel toneLabel = new JLabel("Formality:");
		// Order matters: index 1 becomes prefer_more and 2 prefer_less in DeepLAPI.
		String[] t = {"Default", "Prefer formal language", "Prefer informal language"};
		toneBox = new JComboBox(t);
		// Only an index inside the list is applied, so a stored 3 or more leaves Default, the
		// first item, selected.
		if (AppPreferences.deepLAPIFormality < t.length) {
			toneBox.setSelectedIndex(AppPreferences.deepLAPIFormality);
		}
			
		// Glossary selection
		JLabel glossaryLabel = new JLabel("Glossaries:");
		String[] glossaries = ai.getGlossaries();
		// With no glossary list an empty box is shown, so OK finds no selection and keeps the
		// stored glossary.
		if (glossaries != null) {
			glossaryBox = new JComboBox(glossaries);
			if (AppPreferences.deepLAPIGlossary != null 
					&& !AppPreferences.deepLAPIGlossary.isEmpty()) {
				glossaryBox.setSelectedItem(AppPreferences.deepLAPIGlossary);
			}
		}
		else {
			glossaryBox = new JComboBox();
		}		
		
		JPanel panel1 = new JPanel();
		panel1.setBorder(new EmptyBorder(5,5,0,5));
		panel1.setOpaque(false);
		panel1.setLayout(new FlowLayout());
		panel1.add(mtSLangs);
		panel1.add(mtTLangs);
		
		JPanel panel2 = new JPanel();
		panel2.setBorder(new EmptyBorder(5,20,0,5));
		panel2.setLayout(new SpringLayout());
		panel2.setOpaque(false);
		panel2.add(keyLabel);
		panel2.add(keyField);	
		panel2.add(toneLabel);
		panel2.add(toneBox);
		panel2.add(glossaryLabel);
		panel2.add(glossaryBox);
		// The six children above alternate label and control; the 3 and 2 give three rows of two,
		// so adding a setting changes the row count.
		UITools.makeCompactGrid(panel2, 3, 2, 0, 0, 10, 10);
		
		JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel3.setBorder(new EmptyBorder(5,5,5,5));
		okButton = new JButton(ResourceBundle.getBundle("melbetix/Bundle", 
				AppPreferences.getUserLocale()).getString("OK"));
		cancelButton = new JButton(ResourceBundle.getBundle("melbetix/Bundle", 
				AppPreferences.getUserLocale()).getString("CANCEL"));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		panel3.add(okButton);
		panel3.add(cancelButton);

		add(panel1, BorderLayout.NORTH);
		add(panel2, BorderLayout.CENTER);
		add(panel3, BorderLayout.SOUTH);
		
		// Press Enter to Accept
		panel3.getActionMap().put("ENTER", new AbstractAction("ENTER") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				okButton.doClick();
			}
		});

		// Press Escape to Cancel
		panel3.getActionMap().put("ESC", new AbstractAction("ESC") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelButton.doClick();
			}
		});
		
		// With WHEN_ANCESTOR_OF_FOCUSED_COMPONENT these keys fire only while focus is inside the
		// button panel.
		panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
	}

    @Override
    protected void processWindowEvent(WindowEvent e) {
       // Closing the window counts as Cancel, so nothing is saved.
       if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			cancel();
       }
       super.processWindowEvent(e);
    }

	private void cancel() {
		dispose();
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == cancelButton) {
			cancel();
		}
		else if (e.getSource() == okButton) {
			// A null selection keeps the stored language, and setLanguagePair then receives the
			// stored values.
			Object ob = mtSLangs.getSelectedItem();
			if (ob != null) {
				AppPreferences.deepLSourceLanguage = ob.toString();
			}
			ob = mtTLangs.getSelectedItem();
			if (ob != null) {
				AppPreferences.deepLTargetLanguage = ob.toString();
			}
			
			ai.setLanguagePair(AppPreferences.deepLSourceLanguage, 
					AppPreferences.deepLTargetLanguage);

			// Trimmed before storing, so a key of only spaces counts as empty below and in
			// DeepLAPI.
			AppPreferences.deepLAPIKey = keyField.getText().trim();
			AppPreferences.deepLAPIFormality = toneBox.getSelectedIndex();
			
			// Set the DeepL glossary
			ob = glossaryBox.getSelectedItem();
			// The glossary is saved and applied only when a key is set.
			if (ob != null && AppPreferences.deepLAPIKey.length() > 0) {
				AppPreferences.deepLAPIGlossary = ob.toString();
				ai.setDeepLGlossary();
			}
			
			cancel();
		}
	}
}
