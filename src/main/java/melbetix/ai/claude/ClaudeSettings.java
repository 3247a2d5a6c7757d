/*
 * Modal dialog that edits the Claude key, model and temperature stored in AppPreferences. init
 * fills the controls from the current preferences; only the OK button writes them back, while
 * Cancel, Escape and closing the window just dispose the dialog. The temperature is edited as
 * whole tenths on a slider from 0 to 10 and converted on save. Enter and Escape are bound to
 * clicking OK and Cancel.
 */
package melbetix.ai.claude;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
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
import melbetix.Options;
import melbetix.ui.UITools;

/**
 * Dialog to hold settings for the Claude API.
 */
final class ClaudeSettings extends JDialog implements ActionListener {

  private JComboBox   modelsBox = null;

  private JTextField keyField = null;
  private JSlider sliderTemperature;

  
  private JButton     okButton;
  private JButton     cancelButton;
  
  /**
   * If init fails the error is printed and the dialog still exists, possibly incomplete; pack
   * after init sizes the window to its content.
   */
  ClaudeSettings( Options parent, Claude ai, String title ) {
    super( parent, title, true );
    
    // Setup window.
    setResizable( false );
    setLayout( new BorderLayout() );
    // Needed so processWindowEvent receives the closing event and treats it as cancel.
    enableEvents( AWTEvent.WINDOW_EVENT_MASK );
    
    // Init dialog
    try {
      init();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Create the dialog.
   */
  private void init() throws Exception 
  {
    int v;
	
  	JLabel lblInfo = new JLabel(" Here you can choose to use Claude with your own API key from Anthropic.com");
	  	
  	JPanel centerPanel = new JPanel();
  	{
		
  		JLabel lblKey = new JLabel("API key:");
  		
  		keyField = new JTextField();
  		keyField.setPreferredSize( new Dimension(600, keyField.getPreferredSize().height));
  		// The caret is moved to the start so a long stored key shows its beginning.
  		keyField.setText(AppPreferences.claudeAPIKey);
  		keyField.setCaretPosition(0);

		JLabel lblModel = new JLabel("Claude model:");

		String[] modelsArr = {"claude-haiku-4-5-20251001", "claude-sonnet-4-5-20250929"};

		modelsBox = new JComboBox(modelsArr);

		// A stored model not in the list leaves the selection unchanged, since the box is not
		// editable, so the first model stays selected and OK would save it.
		if(AppPreferences.claudeModel.length() > 0)
			modelsBox.setSelectedItem(AppPreferences.claudeModel);		

		JLabel lblTemperature = new JLabel ("Temperature:");
		JLabel lblTemperatureInfo = new JLabel();

		lblTemperatureInfo.setText("<html>A higher temperature results in more diverse and creative output, while<br>a lower temperature makes the output more deterministic and focused.</html>");

		// Keys are slider positions; labels show them divided by ten.
		Hashtable labelTable = new Hashtable<>();

		labelTable.put( 0, new JLabel("0.0") );
		labelTable.put( 5, new JLabel("0.5") );
		labelTable.put( 10, new JLabel("1.0") );

		// The stored value is truncated to tenths, so 0.75 becomes 7.5 and then position 7.
		v = (int) (AppPreferences.claudeTemperature * 10.0);

		sliderTemperature = new JSlider(0, 10, v);
		sliderTemperature.setLabelTable( labelTable );
		sliderTemperature.setMinorTickSpacing(1);
		sliderTemperature.setOpaque(false);
		sliderTemperature.setPaintLabels(true);
		sliderTemperature.setPaintTicks(true);

		centerPanel.setBorder(new EmptyBorder(10,20,0,5));
		centerPanel.setLayout(new SpringLayout());
		centerPanel.setOpaque(false);
		
  		// The grid fills row by row in label/control pairs, with empty labels as the left cell of
  		// the two info rows; these ten components must match the 5 rows by 2 columns passed to
  		// makeCompactGrid.
  		centerPanel.add(new JLabel());
  		centerPanel.add(lblInfo);
  		
  		centerPanel.add(lblKey);
  		centerPanel.add(keyField);

		centerPanel.add(lblModel);
		centerPanel.add(modelsBox);

		centerPanel.add(lblTemperature);
		centerPanel.add(sliderTemperature);

		centerPanel.add( new JLabel() );
		centerPanel.add(lblTemperatureInfo);

		
  		UITools.makeCompactGrid(centerPanel,
                5, 2,
 	             	     0, 0, //x,y
 	             	     10, 10);
  	}

    // Create container panel for buttons
    JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    buttonPanel.setBorder( new javax.swing.border.EmptyBorder( new Insets( 5, 5, 5, 5 ) ) );

    // Create the OK button.
    okButton = new JButton( ResourceBundle.getBundle( "melbetix/Bundle", AppPreferences.getUserLocale() ).getString( "OK" ) );
    cancelButton = new JButton( ResourceBundle.getBundle( "melbetix/Bundle", AppPreferences.getUserLocale() ).getString( "CANCEL" ) );

    okButton.addActionListener( this );
    cancelButton.addActionListener( this );

    // Add the buttons to the window.
    buttonPanel.add( okButton );
    buttonPanel.add( cancelButton );

    // Add to main panel
    add( centerPanel, BorderLayout.CENTER );
    add( buttonPanel, BorderLayout.SOUTH );

    // Bind ENTER/ESC to buttons
    buttonPanel.getActionMap().put( "ENTER", new AbstractAction( "ENTER" ) {

      @Override
      public void actionPerformed( ActionEvent evt ) {
        okButton.doClick();
      }
    } );

    buttonPanel.getActionMap().put( "ESC", new AbstractAction( "ESC" ) {

      @Override
      public void actionPerformed( ActionEvent evt ) {
        cancelButton.doClick();
      }
    } );

    // These bindings fire only while the focused component is inside buttonPanel.
    buttonPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "ENTER" );
    buttonPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "ESC" );

  }


  /**
   * Any events that can't be handled by the listeners.
   * 
   * @param e
   */
  @Override
  protected void processWindowEvent( WindowEvent e ) {
	  
    // Closing the window is handled as cancel, and the event is still passed on to super.
    if ( e.getID() == WindowEvent.WINDOW_CLOSING )
      cancel();
    super.processWindowEvent( e );
  }

  /**
   * Close the window without changing any settings.
   */
  private void cancel() {
    dispose();
  }

  /**
   * Store the settings back to the general preferences and close the window.
   */
  @Override
  public void actionPerformed( ActionEvent e ) {
    // OK trims the key, so a blank entry makes chat fall back to the shared key; slider position 7
    // is saved as temperature 0.7.
    if ( e.getSource() == cancelButton)
      cancel();
    else if ( e.getSource() == okButton ) {
    	
        AppPreferences.claudeAPIKey = keyField.getText().trim();

        AppPreferences.claudeModel = (String) modelsBox.getSelectedItem();

        int v = sliderTemperature.getValue();
        
        AppPreferences.claudeTemperature = v / 10.0;
        
        // Close down popup
        cancel();
    }
  }

}
