/*
 * Builds a modal editor for one glossary term. The constructor splits the term on the dictionary's
 * key/entry separator and shows each part in a labelled text field. When the header has more than
 * two columns and more columns than the term has parts, it adds empty fields for the remaining
 * columns. The OK and Clone buttons join the fields back into one entry with makeEntry and pass it
 * to the GlossaryResource, and Delete passes null to updateTerm. Every button, the Ctrl+Enter and
 * Esc keys and the window close box end in closeDialog, which saves the dialog width before
 * disposing it.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import melbetix.ui.GridPanel;
import melbetix.ui.UITools;

/**
 * Modal dialog for editing a single glossary entry.
 * 
 */
public class GlossaryEntryEditor extends JDialog implements ActionListener {

    private JPanel fieldPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JButton deleteButton;
    private JButton cloneButton;
    /**
     * Text fields in display order: term parts first, then any extra header columns. makeEntry
     * joins them in this order, and the focus actions treat index 0 and index 1 as the two fields
     * to toggle between.
     */
    private ArrayList fields;
    private MainView parent;
    private String[] entries;
    /**
     * Position of the edited term, passed unchanged to updateTerm for both OK and Delete.
     */
    private int index;
    private DictionaryResource dictionary;
    private boolean isNewTerm;
    /**
     * Term parts as split in the constructor; one field is created for each element.
     */
    private String[] termArray;
    private String term;

    public GlossaryEntryEditor(MainView ui, DictionaryResource dictionary,
            String[] entries, String term, int index, boolean isNewTerm) {

        super(ui,
                ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).
                getString("TERM EDITOR"),
                true);
        parent = ui;
        this.entries = entries;
        this.dictionary = dictionary;
        this.isNewTerm = isNewTerm;
        this.index = index;
        this.term = term;

        // LITERAL makes the separator match as plain text, so characters such as '|' or '.' are
        // not read as regex syntax. Pattern.split drops trailing empty strings, so "a|b||" with
        // separator "|" gives two parts, not four.
        Pattern pattern = Pattern.compile(dictionary.getKeyEntrySeparator(), Pattern.LITERAL);
        termArray = pattern.split(term);

        ArrayList header = dictionary.getHeader();

        fieldPanel = new JPanel();

        fieldPanel.setOpaque(false);
        fieldPanel.setLayout(new SpringLayout());
        int rows = 0;
        fields = new ArrayList(termArray.length);
        int headerCount = 0;
        for (int i = 0; i < termArray.length; i++) {
            String string = termArray[i];
            String headerName = null;
            JLabel label;
            // Parts that have a header column get a label from that column's name. Later parts
            // fall through to a numbered label.
            if (header != null && i < header.size()) {
                headerName = (String) header.get(i);
                String labelTitle = LanguageCodes.getName(headerName);
                if (labelTitle != null) {
                    int parenIndex = labelTitle.indexOf('(');
                    if (parenIndex != -1) {
                        // Cuts the language name one character before its '(' to drop the
                        // parenthesised suffix and the space before it. For example, "Name (X)"
                        // has '(' at 5, and substring(0, 4) gives "Name".
                        labelTitle = labelTitle.substring(0, parenIndex - 1);
                    }
                    label = new JLabel(labelTitle + ":");
                } else {
                    label = new JLabel(headerName + ":");
                }
                // Counts the parts labelled from the header; the loop at 133 uses this count as
                // the first header column that still needs a field.
                headerCount++;
            } else {
                int number = i + 1;
                // Labels use a 1-based position, so the third part shows as "3.".
                label = new JLabel(number + ".");
            }
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(label.getFont().getStyle(),
                    label.getFont().getSize() + 2));
            JTextField field = new JTextField(string);
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    // Records this field in the main view so the TITLECASE and CYCLECASE actions
                    // act on the field that last had focus.
                    parent.setFocusedTextComponent((JTextComponent) e.getComponent());
                }
            });
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    // Clone stays disabled until a key is typed in any field. The listener reads
                    // cloneButton only when a key event fires, after the constructor has created
                    // the button.
                    cloneButton.setEnabled(true);
                }
            });
            // Places the caret at the start so a long value shows its beginning.
            field.setCaretPosition(0);
            Font font = field.getFont();
            field.setFont(new Font(font.getFamily(), AppPreferences.ntfontstyle,
                    AppPreferences.ntfontsize));
            field.setMargin(new Insets(0, 2, 0, 0));
            field.setPreferredSize(new Dimension(800, 34));
            fieldPanel.add(label);
            fieldPanel.add(field);
            fields.add(field);
            rows++;
        }
        // Adds blank fields only for header columns the term did not fill. For example, a
        // four-column header with a two-part term adds fields for columns 2 and 3, each labelled
        // with its raw header name.
        if (header != null && header.size() > 2 && header.size() > headerCount) {
            for (int i = headerCount; i < header.size(); i++) {
                String fname = header.get(i).toString();
                JTextField field = new JTextField();
                field.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        parent.setFocusedTextComponent((JTextComponent) e.getComponent());
                    }
                });
                field.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                        cloneButton.setEnabled(true);
                    }
                });

                field.setCaretPosition(0);
                Font font = field.getFont();
                field.setMargin(new Insets(0, 2, 0, 0));
                field.setPreferredSize(new Dimension(800, 34));
                field.setFont(new Font(font.getFamily(), AppPreferences.ntfontstyle,
                        AppPreferences.ntfontsize));

                JLabel label = new JLabel(fname + ":");
                label.setHorizontalAlignment(SwingConstants.RIGHT);
                label.setFont(label.getFont().deriveFont(font.getStyle(),
                        label.getFont().getSize() + 2));
                fieldPanel.add(label);
                fieldPanel.add(field);
                fields.add(field);
                rows++;
            }

        }

        okButton = new JButton();
        okButton.setText(ResourceBundle.getBundle("melbetix/Bundle",
                AppPreferences.getUserLocale()).getString("OK"));
        okButton.addActionListener(this);
        cancelButton = new JButton();
        cancelButton.setText(ResourceBundle.getBundle("melbetix/Bundle",
                AppPreferences.getUserLocale()).getString("CANCEL"));
        cancelButton.addActionListener(this);
        deleteButton = new JButton();
        deleteButton.setText(ResourceBundle.getBundle("melbetix/Bundle",
                AppPreferences.getUserLocale()).getString("DELETE"));
        deleteButton.addActionListener(this);
        cloneButton = new JButton();
        cloneButton.setEnabled(false);
        cloneButton.setText(ResourceBundle.getBundle("melbetix/Bundle",
                AppPreferences.getUserLocale()).getString("CLONE"));
        cloneButton.addActionListener(this);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
        // Zero rows with four columns puts the four buttons side by side at equal width.
        buttonPanel.setLayout(new GridLayout(0, 4, 10, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.add(okButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(cloneButton);
        buttonPanel.add(cancelButton);

        GridPanel con = new GridPanel();
        con.setLayout(new BorderLayout());
        setContentPane(con);
        con.setBorder(new EmptyBorder(new Insets(10, 10, 5, 10)));

        con.add(buttonPanel, BorderLayout.SOUTH);

        // Here rows equals fields.size(). makeCompactGrid arranges the SpringLayout as rows × 2
        // cells, with each label next to its field.
        if (rows > 0) {
            UITools.makeCompactGrid(fieldPanel, rows, 2, 6, 6, 12, 6);
            con.add(fieldPanel, BorderLayout.CENTER);
        }

        con.getActionMap().put("CYCLEFOCUS", new AbstractAction("CYCLEFOCUS") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Toggles focus between the second and first fields. It moves to the second field
                // unless that field already has focus, and it does nothing with fewer than two
                // fields.
                if (fields.size() > 1) {
                    JTextField targetfield = (JTextField) fields.get(1);
                    if (!targetfield.isFocusOwner()) {
                        targetfield.requestFocusInWindow();
                    } else {
                        JTextField sourcefield = (JTextField) fields.get(0);
                        sourcefield.requestFocusInWindow();
                    }
                }
            }
        });

        con.getActionMap().put("REQUESTFOCUS", new AbstractAction("REQUESTFOCUS") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (fields.size() > 1) {
                    JTextField targetfield = (JTextField) fields.get(1);
                    targetfield.requestFocusInWindow();
                }
            }
        });

        con.getActionMap().put("TITLECASE", new AbstractAction("TITLECASE") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Acts on the component recorded by the focus listeners, not on the current focus
                // owner. The second argument is the only difference from CYCLECASE.
                JTextComponent tc = parent.getFocusedTextComponent();
                parent.getResourceView().cycleCase(tc, 2);
            }
        });

        con.getActionMap().put("CYCLECASE", new AbstractAction("CYCLECASE") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                JTextComponent tc = parent.getFocusedTextComponent();
                parent.getResourceView().cycleCase(tc, 1);
            }
        });

        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // doClick routes Ctrl+Enter through actionPerformed, so it behaves exactly like
                // pressing OK.
                okButton.doClick();
            }
        });

        con.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButton.doClick();
            }
        });

        // Key strokes come from the user's key preferences by id. WHEN_IN_FOCUSED_WINDOW lets
        // these bindings fire whichever field has focus.
        KeyStroke ks = KeyPreferences.getKeyStroke("k38");
        con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(ks, "TITLECASE");

        ks = KeyPreferences.getKeyStroke("k39");
        con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(ks, "CYCLECASE");

        ks = KeyPreferences.getKeyStroke("k80");
        con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(ks, "CYCLEFOCUS");

        ks = KeyPreferences.getKeyStroke("k89");
        con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(ks, "REQUESTFOCUS");

        con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "ENTER");

        con.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
                                0), "ESC");

        // The window close box also goes through closeDialog, so the width is saved on every exit
        // path.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });
        // pack runs before the focus request, so the first field is laid out and can accept focus.
        pack();
        JComponent field = (JComponent) fields.get(0);
        field.requestFocusInWindow();
    }

    /**
     * Joins the trimmed text of every field with the separator, with no separator after the last
     * field. Empty fields still add their separator, so "cat", "", "" with separator "|" gives
     * "cat||".
     */
    private String makeEntry() {
        String sep = dictionary.getKeyEntrySeparator();
        StringBuilder sb = new StringBuilder();
        int i = 0, j = 0;
        boolean nontranslatable = false;
        String text;
        for (Iterator it = fields.iterator(); it.hasNext();) {
            Object object = it.next();
            if (object instanceof JComboBox) {
                JComboBox box = (JComboBox) object;
                Object selected = box.getSelectedItem();
                if (selected != null) {
                    text = selected.toString().trim();
                } else {
                    text = "";
                }
            } else {
                JTextField field = (JTextField) object;
                text = field.getText().trim();
            }
            // j counts the non-empty fields. nontranslatable becomes true if any non-empty field
            // starts with '!'.
            if (text.length() > 0) {
                j++;
                char first = text.charAt(0);
                if (first == '!') {
                    nontranslatable = true;
                }
            }
            sb.append(text);
            if (i < fields.size() - 1) {
                sb.append(sep);
            }
            i++;
        }
        String newTerm = sb.toString();

        // When the only non-empty field starts with '!', the whole string is trimmed. trim removes
        // only characters up to a space, so this drops trailing separators only when they are such
        // characters. For example, "!X\t\t" with a tab separator becomes "!X".
        if (j == 1 && nontranslatable) {
            newTerm = newTerm.trim();
        }
        return newTerm;
    }

    void closeDialog() {
        // Stores the current width in the shared preferences before the window is disposed.
        AppPreferences.glossaryDialogWidth = getWidth();
        setVisible(false);
        dispose();
    }

    /**
     * Chooses the action by comparing the event source with each button. Any other source does
     * nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String newEntry;
        if (e.getSource() == okButton) {

            newEntry = makeEntry();
            // Only a GlossaryResource is updated. For any other dictionary, OK just closes the
            // dialog without saving the entry.
            if (dictionary instanceof GlossaryResource) {
                GlossaryResource gloss = (GlossaryResource) dictionary;
                gloss.updateTerm(newEntry, index, isNewTerm);
                // When the glossary holds only nontranslatables, the workflow's source pane is
                // refreshed so it reflects the change. This is skipped when no workflow is open.
                if (gloss.nontranslatablesOnly) {
                    Workflow workflow = parent.getWorkflowView().getWorkflowManager().getWorkflow();
                    if (workflow != null) {
                        workflow.refreshSourcePane();
                    }
                }
            }
            closeDialog();

        } else if (e.getSource() == cloneButton) {
            newEntry = makeEntry();
            if (dictionary instanceof GlossaryResource) {
                GlossaryResource gloss = (GlossaryResource) dictionary;
                // cloneTerm is called on the dictionary reference, and addToSourceMap is called on
                // the same object after the clone.
                dictionary.cloneTerm(newEntry);
                gloss.addToSourceMap();
                if (gloss.nontranslatablesOnly) {
                    Workflow workflow = parent.getWorkflowView().getWorkflowManager().getWorkflow();
                    if (workflow != null) {
                        workflow.refreshSourcePane();
                    }
                }
            }

            closeDialog();

        } else if (e.getSource() == cancelButton) {
            closeDialog();
        } else if (e.getSource() == deleteButton) {

            if (dictionary instanceof GlossaryResource) {
                GlossaryResource gloss = (GlossaryResource) dictionary;
                // A null entry is passed to updateTerm for deletion, together with the same index
                // and isNewTerm flag that OK uses.
                gloss.updateTerm(null, index, isNewTerm);
                if (gloss.nontranslatablesOnly) {
                    Workflow workflow = parent.getWorkflowView().getWorkflowManager().getWorkflow();
                    if (workflow != null) {
                        workflow.refreshSourcePane();
                    }
                }
            }
            closeDialog();
        }
    }
}
