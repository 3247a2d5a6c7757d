/*
 * Builds a modal settings dialog that shows the ChatGPT API key, model and temperature held in the
 * static `AppPreferences` fields, and writes them back only when OK is pressed. `init` creates the
 * widgets already filled from those fields and lays them out in a two-column grid above a
 * right-aligned button row. OK copies the edited values into `AppPreferences` and then disposes
 * the dialog. Cancel, the Esc key and closing the window only dispose, so nothing is saved. Enter
 * and Esc reach the same `actionPerformed` path as the buttons by calling `doClick`.
 */
package melbetix.ai.chatgpt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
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

/**
 * A modal dialog for setting ChatGPT parameters.
 */
final class ChatGPTSettings extends JDialog implements ActionListener
{
 
    private JComboBox<String> modelsBox = null;
    private JTextField keyField = null;
    private JSlider sliderTemperature;
    private JButton okButton;
    private JButton cancelButton;
    private ChatGPT ai;
    /**
     * Used only to show an informational dialog when the last model entry is chosen.
     */
    private MainView topui;
    
    ChatGPTSettings(Options parent,ChatGPT ai,String title)
    {
        // Passing `true` makes the dialog modal, so a caller's `setVisible(true)` blocks until
        // `dispose` runs.
        super(parent, title, true);
        this.ai = ai;
        this.topui = parent.getMainView();
        setResizable(false);
        getContentPane().setLayout(new BorderLayout());
        // Enabling window events lets the overridden `processWindowEvent` receive the close event
        // without a registered listener.
        enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
        // If `init` throws, the stack trace is printed and `pack` is skipped, but the dialog
        // object is still constructed.
        try
        {
            init();
            pack();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void init() throws Exception
    {
      JLabel infoLabel = new JLabel(" Here you can choose to use ChatGPT with your own API key from OpenAI.com");
      JLabel keyLabel = new JLabel("API key:");
      keyField = new JTextField();
      // Width is fixed at 600 pixels, while the height is taken from the field's default so the
      // row still fits the current font.
      keyField.setPreferredSize(new Dimension(600,keyField.getPreferredSize().height));
      keyField.setText(AppPreferences.chatGPTAPIKey);
      // Putting the caret at 0 keeps the start of a long key visible instead of its end.
      keyField.setCaretPosition(0);
      
      JLabel modelLabel = new JLabel("ChatGPT model:");
      String[]modelsArr = { "gpt-5-mini","gpt-4o-mini","gpt-4o","gpt-4 via ProZ.com API"};
      modelsBox = new JComboBox<>(modelsArr);
      // An empty stored model leaves the first entry selected. A stored name that is not in this
      // non-editable list also leaves the selection unchanged.
      if(AppPreferences.chatGPTModel.length()>0)
        modelsBox.setSelectedItem(AppPreferences.chatGPTModel);
      
      // This listener is added after the initial `setSelectedItem`, so restoring a saved choice
      // never shows the message. Only `SELECTED` events are handled, because each change also
      // fires a `DESELECTED` event for the old item.
      modelsBox.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent e) {
              if(e.getStateChange() == ItemEvent.SELECTED) {
                  String s = (String)e.getItem();
                  if(s.equals("gpt-4 via ProZ.com API"))
                     topui.showMelbetixMessageDialog("Please use ChatGPT via ProZ.com API if the direct ChatGPT access is restricted in your country.");
              }
          }
      });
      
      
      JLabel temperatureLabel = new JLabel("Temperature:");
      JLabel temperatureInfo = new JLabel();
      temperatureInfo.setText("<html>A higher temperature results in more diverse and creative output, while<br>"
                             +"a lower temperature makes the output more deterministic and focused.</html>");
      
      // Keys are integer slider positions, and each position divided by 10 gives the temperature
      // shown in its label.
      Hashtable labelTable = new Hashtable();
      labelTable.put( 0, new JLabel("0.0") );
      labelTable.put( 5, new JLabel("0.5") );
      labelTable.put( 10, new JLabel("1.0") );     
      labelTable.put( 15, new JLabel("1.5") );
      labelTable.put( 20, new JLabel("2.0") );
    
      // A stored 0.7 becomes position 7, and the cast truncates, so 0.75 also becomes 7.
      int sliderValue = (int)(AppPreferences.chatGPTTemperature*10);
      sliderTemperature = new JSlider( 0, 20, sliderValue );
      sliderTemperature.setLabelTable( labelTable );
      sliderTemperature.setMinorTickSpacing( 1 );
      sliderTemperature.setOpaque( false );
      sliderTemperature.setPaintLabels( true );
      sliderTemperature.setPaintTicks( true );
      
        // The ten components fill the grid row by row in label/control pairs. The blank labels
        // occupy the first column of the info row and the last row, so both texts line up with the
        // control column.
        JPanel panel2 = new JPanel();
        panel2.setBorder(new EmptyBorder(10,20,0,5));
        panel2.setLayout(new SpringLayout());
        panel2.setOpaque(false);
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
        // Called with 5 and 2, which matches the ten components added above. Adding or removing a
        // component requires changing these counts.
        UITools.makeCompactGrid(panel2,5,2,0,0,10,10);
        JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel3.setBorder(new EmptyBorder(5,5,5,5));
        okButton = new JButton(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        cancelButton = new JButton(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        panel3.add(okButton);
        panel3.add(cancelButton);
        getContentPane().add(panel2, BorderLayout.CENTER);
        getContentPane().add(panel3, BorderLayout.SOUTH);
        
        // Enter and Esc go through `doClick` so the key path and the mouse path share the same
        // `actionPerformed` logic.
        panel3.getActionMap().put("ENTER", new AbstractAction("ENTER"){
            @Override
            public void actionPerformed(ActionEvent evt) {
                okButton.doClick();
            }
        });

        panel3.getActionMap().put("ESC", new AbstractAction("ESC"){
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButton.doClick();
            }
        });
    
        // `WHEN_IN_FOCUSED_WINDOW` makes these bindings active whichever component in the dialog
        // holds focus.
        panel3.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"ENTER");
        panel3.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "ESC");
          
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        // Closing from the window frame is handled as Cancel before the default processing runs.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
           cancel();
        }
        super.processWindowEvent(e);
    }
    /**
     * Processes cancel actions.
     */
    private void cancel()
    {
       dispose();
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
       if (e.getSource() == cancelButton) 
       {
         cancel();
       } 
       else
       if (e.getSource() == okButton) 
       {
            // Trimming removes stray spaces or line breaks picked up when the key is pasted.
            AppPreferences.chatGPTAPIKey=keyField.getText().trim();
            AppPreferences.chatGPTModel = (String)modelsBox.getSelectedItem();
            int sliderValue = sliderTemperature.getValue();
            // Slider position 13 is stored as 1.3.
            AppPreferences.chatGPTTemperature = sliderValue/10.0;
            // Choosing the last model entry also switches the assistant flag off. Other models
            // leave that flag unchanged.
            if(AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API"))
                AppPreferences.chatGPTAssistant = false;
            cancel();
        }
    }
}
