/*
 * Lets the user choose a keyboard shortcut for one named action, and keeps the shortcut of every
 * action in a static map shared by all dialogs. setKeyPreferences loads strings of the form
 * "keycode modifiers" from the preferences store into that map, getKeyStroke reads from it, and
 * saveKeyPreferences writes it back in the same format. setKeyPreferences must run first, since
 * saving does nothing until it has set the store. Each dialog instance edits one map entry: it
 * shows the current stroke as a modifier choice plus a key field, and on OK it builds a new
 * KeyStroke, rejects it if another action already uses it, and then updates the menu accelerator
 * and the copy or speak settings in AppPreferences.
 */
package melbetix;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for editing a keyboard shortcut and its options.
 */

public final class KeyPreferences extends JDialog implements ActionListener {
    private JCheckBox speechActiveBox;
    private JCheckBox autoPasteBox;
    private JCheckBox pressedTwiceBox;
    private JTextField field;
    /**
     * The index order of modbox's entries is significant, because actionPerformed turns the
     * selected index straight into modifier masks.
     */
    private JComboBox modbox, modbox2;
    private JButton jb1, jb2;
    /**
     * Map key of the entry this dialog edits; "k1" also drives the copy settings and "k2" the
     * speak settings, while any other key gets only the modifier box and key field.
     */
    private String key;
    /**
     * Stroke held for this key when the dialog opened; actionPerformed puts it back if the newly
     * chosen stroke clashes with another entry.
     */
    private KeyStroke keystroke;
    /**
     * Shared by every dialog and by the static load, save and lookup methods, with at most one
     * KeyStroke per key string.
     */
    private static Map keyStrokesMap = new HashMap();
    private JComponent component;
    /**
     * Stays null until setKeyPreferences runs, and saveKeyPreferences checks that before writing
     * anything.
     */
    private static Preferences kprefs;
    private static int menuShortcutMask = AppPreferences.getMenuShortcutKeyMask();
    private MainView topui;


    /**
     * Builds a modal dialog owned by topui; component, when it is a JMenuItem, receives the new
     * accelerator on OK.
     */
    KeyPreferences(MainView topui, String title, String key, JComponent component) {
        super(topui, title, true);
        // Window events must be enabled so that processWindowEvent sees the close request and
        // routes it through cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        this.key = key;
        this.component = component;
        this.topui = topui;
        // An exception from building the layout is only printed, so the dialog can still be
        // returned partly built.
        try {
            init();
            pack();
            field.requestFocusInWindow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the option checkboxes for the key, the key field and the modifier box, prefills them
     * from the stored stroke, and lays them out above the OK and Cancel buttons.
     */
    private void init() throws Exception {
        if (key.equals("k1")) {
            autoPasteBox = new JCheckBox("Paste automatically");
            autoPasteBox.setSelected(AppPreferences.autoPaste);
            pressedTwiceBox = new JCheckBox("Double press");
            if (AppPreferences.copyAction == 2) {
                pressedTwiceBox.setSelected(true);
            }
        } else if (key.equals("k2")) {
            speechActiveBox = new JCheckBox("Active");
            speechActiveBox.setSelected(AppPreferences.speakShortcutActive);
            pressedTwiceBox = new JCheckBox("Double press");
            if (AppPreferences.speakAction == 2) {
                pressedTwiceBox.setSelected(true);
            }
        } 
        field = new JTextField();
        Font font = field.getFont();
        font = font.deriveFont(Font.BOLD);
        field.setFont(font);
        field.setPreferredSize(new Dimension(100, field.getPreferredSize().height));
        // The key is captured on release, and the code and its display text are stored as client
        // properties, which actionPerformed later reads instead of the field's text.
        field.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    int keyCode = e.getKeyCode();
                    // Bare modifier releases are ignored, so letting go of Shift after typing a
                    // key does not replace the chosen key.
                    if (keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT || keyCode == KeyEvent.VK_META) {
                        return;
                    }
                    String keyString;
                    // Backspace shows an empty field but still stores VK_BACK_SPACE as the key
                    // code, so the stroke built on OK uses that code.
                    if (keyCode == KeyEvent.VK_BACK_SPACE) {
                        keyString = "";
                    } else {
                        keyString = KeyEvent.getKeyText(keyCode);
                    }
                    field.setText(keyString);
                    field.putClientProperty("keycode", keyCode);
                    field.putClientProperty("keychar", keyString);
                }
            });
        
        // Index 0 means no modifier, and indexes 1 to 4 are Shift, Ctrl, Meta and Alt, which is
        // the order the branches in actionPerformed rely on.
        String keys[] = {"",
                            KeyEvent.getKeyModifiersText(InputEvent.SHIFT_MASK),
                            KeyEvent.getKeyModifiersText(InputEvent.CTRL_MASK),
                            KeyEvent.getKeyModifiersText(InputEvent.META_MASK),
                            KeyEvent.getKeyModifiersText(InputEvent.ALT_MASK)
                          };
        modbox = new JComboBox(keys);
        font = modbox.getFont();
        font = font.deriveFont(Font.BOLD);
        modbox.setFont(font);
        // Prefill runs only when the map already holds a stroke for this key; otherwise the field
        // stays empty and the first modifier entry stays selected.
        keystroke = (KeyStroke)keyStrokesMap.get(key);
        if (keystroke != null) {
            int k = keystroke.getKeyCode();
            int m = keystroke.getModifiers();
            field.putClientProperty("keycode", k);
            if (k != KeyEvent.VK_BACK_SPACE) {
                field.putClientProperty("keychar", KeyEvent.getKeyText(k));
                field.setText(KeyEvent.getKeyText(k));
            } else {
                field.putClientProperty("keychar", "");
                field.setText("");
            }
            String mods = KeyEvent.getKeyModifiersText(m);
            if (mods == null || mods.length() == 0) {
                modbox.setSelectedIndex(0);
                if (modbox2 != null) {
                    modbox2.setSelectedIndex(0);
                }
            } else {
                if (mods != null) {
                    // For a combined modifier text, the part before the first "+" selects the
                    // first box and the rest goes to the second box when it exists; a name missing
                    // from the list leaves the selection unchanged.
                    int plus = mods.indexOf("+");
                    if (plus == -1) {
                            modbox.setSelectedItem(mods);
                            if (modbox2 != null) {
                                    modbox2.setSelectedIndex(0);
                            }
                    } else {
                            String m1 = mods.substring(0, plus);
                            String m2 = mods.substring(plus + 1);
                            modbox.setSelectedItem(m1);
                            if (modbox2 != null) {
                                    modbox2.setSelectedItem(m2);
                            }
                    }
                }
            }
        }
        
        // Button captions come from the melbetix/Bundle resource bundle in the user's locale, so
        // the "OK" and "CANCEL" keys must exist there.
        jb1 = new JButton(ResourceBundle.getBundle("melbetix/Bundle",AppPreferences.getUserLocale()).getString("OK"));
        jb2 = new JButton(ResourceBundle.getBundle("melbetix/Bundle",AppPreferences.getUserLocale()).getString("CANCEL"));

        jb1.addActionListener(this);
        jb2.addActionListener(this);

        JPanel content =(JPanel)getContentPane();
        content.setBorder(new EmptyBorder(new Insets(10, 10, 5, 10)));

        JPanel panel1 = new JPanel();
        setResizable(false);
        
        panel1.add(modbox);
        panel1.add(new JLabel("+"));
        if (modbox2 != null) {
            panel1.add(modbox2);
            panel1.add(new JLabel("+"));
        }
        panel1.add(field);
        // Only the checkboxes created for "k1" or "k2" are added to the row; for other keys they
        // are null and left out.
        if (pressedTwiceBox != null) {
            panel1.add(pressedTwiceBox);
        }
        if (autoPasteBox != null) {
            panel1.add(autoPasteBox);
        }
        if (speechActiveBox != null) {
            panel1.add(speechActiveBox);
        }
        JPanel panel2 = new JPanel();
        panel2.setBorder(new EmptyBorder(new Insets(10, 0, 0, 0)));
        panel2.setLayout(new FlowLayout());
        panel2.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel2.add(jb1);
        panel2.add(jb2);
        content.add(panel1, BorderLayout.CENTER);
        content.add(panel2, BorderLayout.SOUTH);
    }


    /**
     * Fills the map for "k1", "k2" and "k3" from stored preference strings, and falls back to
     * built-in defaults when a key has no stored value.
     */
    static void setKeyPreferences() {
        kprefs = AppPreferences.getPreferences();
        // The default is C, key code 67, with the system modifier, which keyString turns into "67
        // " followed by that modifier value.
        String k = kprefs.get("k1", keyString(KeyEvent.VK_C, AppPreferences.modifierKeySystem));
        makeKeyStroke("k1", k);
        // The speak default is empty here, so the check below can pick a default that depends on
        // AppPreferences.operatingSystem.
        k = kprefs.get("k2", "");
        if (k.length() == 0) {
            // default speak shortcut depends on the operating system
            if (AppPreferences.operatingSystem == 1) {
                k = "8 130";
            } else {
                k = "77 130";
            }
        }
        makeKeyStroke("k2", k);
        k = kprefs.get("k3", keyString(KeyEvent.VK_I, AppPreferences.modifierKeySystem));
        makeKeyStroke("k3", k);
    }

    /**
     * Writes every entry of the map to the store, including keys that the user never edited.
     */
    static void saveKeyPreferences() {
        if (kprefs != null) {
            Set set = keyStrokesMap.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                String s = (String)it.next();
                KeyStroke ks = (KeyStroke)keyStrokesMap.get(s);
                int kcode = ks.getKeyCode();
                int mcode = ks.getModifiers();
                // A stroke with key code 73 and modifier value m is written as "73 m", which is
                // the format makeKeyStroke splits again on the next load.
                kprefs.put(s, Integer.toString(kcode) + " " + Integer.toString(mcode));
            }
        }
    }

    /**
     * A value that does not split into exactly two parts, such as an empty string, adds no entry;
     * a part that is not a number makes parseInt throw NumberFormatException.
     */
    private static void makeKeyStroke(String key, String value) {
        String arr[] = value.split(" ");
        if (arr.length == 2) {
            int k = Integer.parseInt(arr[0]);
            int m = Integer.parseInt(arr[1]);
            KeyStroke ks = KeyStroke.getKeyStroke(k, m);
            keyStrokesMap.put(key, ks);
        }	
    }


    /**
     * Joins the key code and modifier value with one space, for example 67 and m give "67 m".
     */
    private static String keyString(int key, int mod) {
        String s = Integer.toString(key) + " " + Integer.toString(mod);
        return s;
    }

    /**
     * Returns null when no stroke has been loaded or chosen for k.
     */
    public static KeyStroke getKeyStroke(String k) {
        KeyStroke s = (KeyStroke)keyStrokesMap.get(k);
        if (s == null) {
            return null;
        }
        return s;
    }

    /**
     * Closing the window is treated like Cancel: the dialog is disposed and nothing is stored.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }

    private void cancel() {
        dispose();
    }




    /**
     * Cancel only disposes the dialog. OK turns the selected modifiers and the captured key into a
     * KeyStroke, stores it if no other key uses it, and then updates the action-specific settings
     * before closing.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb2) {
            cancel();
        } else if (e.getSource() == jb1) {
            int mod1 = modbox.getSelectedIndex();
            int mod2;
            if (modbox2 != null) {
                mod2 = modbox2.getSelectedIndex();
            } else {
                // When there is no second modifier box, mod2 is -1, which falls into each branch's
                // single-modifier case.
                mod2 = -1;
            }
            Integer keycode = (Integer)field.getClientProperty("keycode");
            // If no key was ever captured or prefilled, nothing is stored and the dialog just
            // closes.
            if (keycode != null) {
                int k = keycode.intValue();
                // Stays 0 when the first box is on index 0; for example, index 2 with mod2 of -1
                // gives CTRL_DOWN_MASK alone, and index 1 with mod2 of 4 gives Shift plus Alt.
                int modcode = 0;
                // the third modifier entry maps to the meta mask, the fourth to the alt mask
                if (mod1 == 1) {
                    if (mod2 == 2) {
                            modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.CTRL_DOWN_MASK;
                    } else if (mod2 == 3) {
                            modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.META_DOWN_MASK;
                    } else if (mod2 == 4) {
                            modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    } else {
                            modcode = InputEvent.SHIFT_DOWN_MASK;
                    }
                } else if (mod1 == 2) {
                    if (mod2 == 1) {
                            modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.CTRL_DOWN_MASK;
                    } else if (mod2 == 3) {
                            modcode = InputEvent.CTRL_DOWN_MASK + InputEvent.META_DOWN_MASK;
                    } else if (mod2 == 4) {
                            modcode = InputEvent.CTRL_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    } else {
                            modcode = InputEvent.CTRL_DOWN_MASK;
                    }
                } else if (mod1 == 3) {
                    if (mod2 == 1) {
                            modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.META_DOWN_MASK;
                    } else if (mod2 == 2) {
                            modcode = InputEvent.CTRL_DOWN_MASK + InputEvent.META_DOWN_MASK;
                    } else if (mod2 == 4) {
                            modcode = InputEvent.META_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    } else {
                            modcode = InputEvent.META_DOWN_MASK;
                    }
                } else if (mod1 == 4) {
                    if (mod2 == 1) {
                            modcode = InputEvent.SHIFT_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    } else if (mod2 == 2) {
                            modcode = InputEvent.CTRL_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    } else if (mod2 == 3) {
                            modcode = InputEvent.META_DOWN_MASK + InputEvent.ALT_DOWN_MASK;
                    } else {
                            modcode = InputEvent.ALT_DOWN_MASK;
                    }
                }
                KeyStroke ks = KeyStroke.getKeyStroke(k, modcode);
                // The entry is removed before the clash check so that keeping the same stroke does
                // not count as a conflict with itself.
                keyStrokesMap.remove(key);
                
                if (keyStrokesMap.containsValue(ks)) {
                    // put the original key back.
                    if (keystroke != null) {
                        keyStrokesMap.put(key, keystroke);
                    }
                    JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("melbetix/Bundle",AppPreferences.getUserLocale()).getString("KEYBOARD SHORTCUT IN USE"));
                    // Returning here skips cancel, so the dialog stays open for another choice.
                    return;
                }
                
                keyStrokesMap.put(key, ks);  
                if (component != null && component instanceof JMenuItem) {
                    JMenuItem item = (JMenuItem)component;
                    item.setAccelerator(ks);
                }
                // True only when the sole modifier is Meta with operatingSystem 1, or Ctrl on any
                // other system.
                boolean systemModifier = false;
                if (AppPreferences.operatingSystem == 1 && modcode == InputEvent.META_DOWN_MASK) {
                        systemModifier = true;
                } else if (AppPreferences.operatingSystem != 1 && modcode == InputEvent.CTRL_DOWN_MASK) {
                        systemModifier = true;
                }
                if (key.equals("k1")) {
                    if (autoPasteBox != null) {
                        AppPreferences.autoPaste = autoPasteBox.isSelected();
                    }
                    if (speechActiveBox != null) {
                        AppPreferences.speakShortcutActive = speechActiveBox.isSelected();
                    }
                    // A selected double-press box sets the action value to 2, and anything else
                    // sets it to 1.
                    if (pressedTwiceBox != null && pressedTwiceBox.isSelected()) {
                        AppPreferences.copyAction = 2;
                    } else {
                        AppPreferences.copyAction = 1;
                    }
                    String keychar = (String)field.getClientProperty("keychar");
               
                    if (keychar != null) {
                        // A single press of C with only the system modifier clears copyShortcut
                        // and skips setCopyActionKey.
                        if (keychar.equals("C") && systemModifier && AppPreferences.copyAction < 2) {
                            AppPreferences.copyShortcut = "";
                        } else {
                            AppPreferences.copyShortcut = keychar;
                            // The suffix encodes a single modifier as 1 for Shift, 2 for Ctrl, 4
                            // for Meta or 8 for Alt; no modifier or a pair of modifiers gives 0,
                            // so Alt+X becomes "X 8".
                            if (modcode == InputEvent.SHIFT_DOWN_MASK) {
                                    AppPreferences.copyShortcut += " 1";
                            } else if (modcode == InputEvent.CTRL_DOWN_MASK) {
                                    AppPreferences.copyShortcut += " 2";
                            } else if (modcode == InputEvent.META_DOWN_MASK) {
                                    AppPreferences.copyShortcut += " 4";
                            } else if (modcode == InputEvent.ALT_DOWN_MASK) {
                                    AppPreferences.copyShortcut += " 8";
                            } else {
                                    AppPreferences.copyShortcut += " 0";
                            }
                            // Runs after copyShortcut is fully built, so the clipboard handler
                            // sees the new value.
                            topui.getResourceView().getClipboardHandler().setCopyActionKey();
                        }
                    }
                } else if (key.equals("k2")) {
                
                    if (speechActiveBox != null) {
                        AppPreferences.speakShortcutActive = speechActiveBox.isSelected();
                    }
                    if (pressedTwiceBox != null && pressedTwiceBox.isSelected()) {
                        AppPreferences.speakAction = 2;
                    } else {
                        AppPreferences.speakAction = 1;
                    }
                    String keychar = (String)field.getClientProperty("keychar");
                    if (keychar != null) {
                        // Built the same way as the copy shortcut, without the C exception; for
                        // example Ctrl+M becomes "M 2".
                        AppPreferences.speakShortcut = keychar;
                        if (modcode == InputEvent.SHIFT_DOWN_MASK) {
                                AppPreferences.speakShortcut += " 1";
                        } else if (modcode == InputEvent.CTRL_DOWN_MASK) {
                                AppPreferences.speakShortcut += " 2";
                        } else if (modcode == InputEvent.META_DOWN_MASK) {
                                AppPreferences.speakShortcut += " 4";
                        } else if (modcode == InputEvent.ALT_DOWN_MASK) {
                                AppPreferences.speakShortcut += " 8";
                        } else {
                                AppPreferences.speakShortcut += " 0";
                        }
                        topui.getResourceView().getClipboardHandler().setSpeakActionKey();
                    }				 
                } 				
            }
            // Reached on success and when no key code was captured, but not after a clash.
            cancel();
        }
    }
}
