package melbetix;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;

/**
 * Prompt auto-suggestion: while a word is typed in the Input pane, a popup lists the short prompts
 * (Options.getShortPrompts()) it begins; Up/Down choose, Enter or a click puts the full prompt in place
 * of the word, Escape closes. Empty prompts are not offered.
 */
public class Prompter {

    private MainView topui;
    private JTextPane pane;
    private JWindow popup;
    private JTable table;
    private final DefaultTableModel model = new DefaultTableModel(0, 1) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * Maps each table row to its index in the short and full prompt arrays; rebuilt on every
     * update.
     */
    private final List<Integer> shown = new ArrayList<>();
    private int wordStart;
    private int wordEnd;

    private final KeyListener keyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            if (!isPopUpVisible()) {
                return;
            }
            int row = table.getSelectedRow();
            switch (e.getKeyCode()) {
                case KeyEvent.VK_DOWN -> {
                    // Clamped to the last row, so Down on the last row stays there; Up below is
                    // clamped at row 0.
                    table.setRowSelectionInterval(Math.min(row + 1, model.getRowCount() - 1), Math.min(row + 1, model.getRowCount() - 1));
                    // Consuming the key keeps the caret from moving in the pane while a row is
                    // chosen.
                    e.consume();
                }
                case KeyEvent.VK_UP -> {
                    table.setRowSelectionInterval(Math.max(row - 1, 0), Math.max(row - 1, 0));
                    e.consume();
                }
                case KeyEvent.VK_ENTER -> {
                    accept(table.getSelectedRow());
                    // Consuming Enter keeps a newline from being inserted after the prompt.
                    e.consume();
                }
                case KeyEvent.VK_ESCAPE -> {
                    closePopUp();
                    e.consume();
                }
                default -> {
                }
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() != '\n' && e.getKeyChar() != KeyEvent.VK_ESCAPE) {
                // Runs after the typed character is in the document, so the word read includes it;
                // Enter and Escape are skipped so that accepting or closing does not reopen the
                // popup.
                SwingUtilities.invokeLater(() -> update());
            }
        }
    };

    public Prompter() {
        table = new JTable(model);
        table.setTableHeader(null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFocusable(false);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                accept(table.rowAtPoint(e.getPoint()));
            }
        });
    }

    public void setTopUI(MainView mv) {
        closePopUp();
        // The window is owned by the old view, so it is dropped and rebuilt for the new one on the
        // next update.
        popup = null;
        topui = mv;
    }

    public void setKeyListener() {
        JTextPane p = topui.getSourcePane();
        // Returning for the same pane keeps the listener from being added twice.
        if (p == pane) {
            return;
        }
        removeKeyListener();
        pane = p;
        pane.addKeyListener(keyListener);
    }

    public void removeKeyListener() {
        closePopUp();
        if (pane != null) {
            pane.removeKeyListener(keyListener);
            pane = null;
        }
    }

    public boolean isPopUpVisible() {
        return popup != null && popup.isVisible();
    }

    public void closePopUp() {
        if (popup != null) {
            popup.setVisible(false);
        }
    }

    public void setTableFont(Font font) {
        table.setFont(font);
        table.setRowHeight(table.getFontMetrics(font).getHeight() + 4);
    }

    private static String[] fullPrompts() {
        return new String[]{AppPreferences.chatGPTPromptM1, AppPreferences.chatGPTPromptM2, AppPreferences.chatGPTPromptM3,
            AppPreferences.chatGPTPromptM4, AppPreferences.chatGPTPromptM5, AppPreferences.chatGPTPromptM6,
            AppPreferences.chatGPTPromptM7, AppPreferences.chatGPTPromptM8, AppPreferences.chatGPTPromptM9,
            AppPreferences.chatGPTPromptM10, AppPreferences.chatGPTPromptM11, AppPreferences.chatGPTPromptM12};
    }

    /** Lists the short prompts the word before the caret begins (two letters at least). */
    private void update() {
        if (pane == null) {
            return;
        }
        int caret = pane.getCaretPosition();
        String text;
        try {
            text = pane.getDocument().getText(0, caret);
        } catch (BadLocationException ex) {
            return;
        }
        // Walks back to the last whitespace: for "say he" with the caret at 6, the word is "he"
        // from 4 to 6.
        int i = caret;
        while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        String word = text.substring(i).toLowerCase();
        wordStart = i;
        wordEnd = caret;
        model.setRowCount(0);
        shown.clear();
        if (word.length() >= 2) {
            String[] shorts = Options.getShortPrompts();
            String[] full = fullPrompts();
            // full is indexed by the same k, so there must be no more short prompts than the
            // twelve full ones.
            for (int k = 0; k < shorts.length; k++) {
                String s = shorts[k];
                // A word already equal to a short prompt is not offered again.
                if (full[k].length() > 0 && s.toLowerCase().startsWith(word) && !s.equalsIgnoreCase(word)) {
                    model.addRow(new Object[]{s});
                    shown.add(k);
                }
            }
        }
        if (shown.isEmpty()) {
            closePopUp();
            return;
        }
        if (popup == null) {
            popup = new JWindow(topui);
            // Together with the unfocusable table, this keeps keyboard focus in the pane, so its
            // key listener still receives Up, Down, Enter and Escape.
            popup.setFocusableWindowState(false);
            popup.add(new JScrollPane(table));
        }
        table.setRowSelectionInterval(0, 0);
        try {
            Rectangle2D r = pane.modelToView2D(caret);
            Point p = new Point((int) r.getX(), (int) (r.getY() + r.getHeight()));
            SwingUtilities.convertPointToScreen(p, pane);
            // At most eight rows are shown before scrolling: three rows of 20 pixels give 64.
            int h = Math.min(shown.size(), 8) * table.getRowHeight() + 4;
            popup.setBounds(new Rectangle(p.x, p.y, 260, h));
        } catch (BadLocationException ex) {
            return;
        }
        popup.setVisible(true);
    }

    /** Puts the chosen prompt in place of the typed word. */
    private void accept(int row) {
        if (row < 0 || row >= shown.size()) {
            return;
        }
        String prompt = fullPrompts()[shown.get(row)];
        closePopUp();
        pane.select(wordStart, wordEnd);
        pane.replaceSelection(prompt);
    }
}
