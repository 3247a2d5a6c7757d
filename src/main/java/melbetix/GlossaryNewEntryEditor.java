/*
 * Modal dialog for adding a glossary entry, with a source and a target text pane, a side list of
 * writable glossaries, and New Term, OK and Cancel buttons. The constructor builds the layout and
 * binds the keyboard shortcuts. It gives each non-read-only glossary a checkbox that toggles its
 * blocked flag and a pencil button that saves to that glossary alone. Callers fill the panes
 * through setKey and setEntry. Every save goes through addNewTerm, which either hands the pair to
 * the resource view for all glossaries or writes to one glossary directly. The window's close box,
 * OK, Cancel and the glossary buttons all end in closeDialog.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import melbetix.text.SegmentEditorKit;
import melbetix.text.TargetStyleConstants;
import melbetix.ui.GridPanel;

/**
 * Acts as its own ActionListener for the three bottom buttons, dispatching in actionPerformed by
 * comparing the event source.
 */
public class GlossaryNewEntryEditor extends JDialog implements ActionListener {

	private JPanel termPanel;
	private JPanel jPanel3;
	private JButton okButton;
	private JButton cancelButton;
	private JButton newTermButton;
	private JTextPane sourceArea;
	private JTextPane targetArea;
	/**
	 * Text fields whose non-empty text addNewTerm collects into a map keyed by each field's
	 * component name.
	 */
	private List languageFields;
	/**
	 * Main window, used for the resource view, the target view's popup menu, and tracking which
	 * text component has focus.
	 */
	private MainView parent;

	public GlossaryNewEntryEditor(MainView ui) {
		super(ui, ResourceBundle.getBundle("melbetix/Bundle",
				AppPreferences.getUserLocale()).getString("NEW TERM"), true);
		setResizable(false);
		parent = ui;
		// Initial capacity only; the list starts empty.
		languageFields = new ArrayList(8);

		JPanel sidePanel = new JPanel();
		sidePanel.setOpaque(false);
		sidePanel.setLayout(new BorderLayout());
		sidePanel.setBorder(new EmptyBorder(new Insets(5, 0, 5, 5)));

		JPanel glossariesPanel = new JPanel();
		glossariesPanel.setBorder(new CompoundBorder(new TitledBorder(
				ResourceBundle.getBundle("melbetix/Bundle",
						AppPreferences.getUserLocale()).getString("GLOSSARIES")),
				new EmptyBorder(new Insets(3, 3, 3, 3))));
		glossariesPanel.setOpaque(false);
		glossariesPanel.setLayout(new GridLayout(0, 2, 4, 4));
		sidePanel.add(glossariesPanel, BorderLayout.NORTH);

		ResourceView rview = parent.getResourceView();
		// Glossaries are listed from a sorted copy, so the resource view's own list keeps its
		// order.
		java.util.List li = rview.getGlossaries();

		int n = 0;

		if (li != null) {
			List glist = new ArrayList(li);
			// The override compares names with compareToIgnoreCase, so "alpha" sorts before
			// "Beta".
			Collections.sort(glist, new NaturalOrderComparator() {
				public int compare(Object o1, Object o2) {
					GlossaryResource g1 = (GlossaryResource) o1;
					GlossaryResource g2 = (GlossaryResource) o2;
					String s1 = g1.getName();
					String s2 = g2.getName();
					return s1.compareToIgnoreCase(s2);
				}
			});
			Iterator it = glist.iterator();
			while (it.hasNext()) {
				GlossaryResource g = (GlossaryResource) it.next();
				if (g == null)
					continue;
				// disallow read-only
				boolean ro = g.isReadOnly();
				if (ro)
					continue;
				String name = g.getName();
				if (name != null) {
					// Counts only glossaries that get a row, so skipped null, read-only or unnamed
					// ones do not consume a button number.
					n++;
					JCheckBox item;
					// Long names are cut to 20 characters: a 25-character name keeps its first 17
					// and gains "...". The full name stays available as the pencil button's
					// tooltip.
					if (name.length() > 20) {
						item = new JCheckBox(name.substring(0, 17) + "...");
					} else {
						item = new JCheckBox(name);
					}
					item.setOpaque(false);
					Font font = item.getFont().deriveFont(Font.BOLD);
					item.setFont(font);
					item.putClientProperty("glossary", g);
					// The checkbox starts checked exactly when the glossary is not blocked.
					if (g.isBlocked())
						item.setSelected(false);
					else
						item.setSelected(true);
					// Unchecking or checking writes the blocked flag on the shared glossary object
					// at once, not when OK is pressed, so Cancel does not undo it.
					item.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							JCheckBox item = (JCheckBox) e.getItem();
							GlossaryResource g = (GlossaryResource) item
									.getClientProperty("glossary");
							if (e.getStateChange() == ItemEvent.SELECTED) {
								g.setBlocked(false);
							} else {
								g.setBlocked(true);
							}
						}
					});
					glossariesPanel.add(item);

					JButton glossaryButton = new JButton();
					glossaryButton.setToolTipText(name);
					glossaryButton.putClientProperty("resource", g);
					FontIcon ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, glossaryButton
							.getFont().getSize(), glossaryButton.getForeground());
					glossaryButton.setIcon(ficon);
					// A pencil button adds the term to its own glossary only, whatever the
					// checkboxes say, and then closes the dialog.
					glossaryButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							JButton button = (JButton) e.getSource();
							Resource g = (Resource) button.getClientProperty("resource");
							GlossaryNewEntryEditor.this.addNewTerm(g);
							GlossaryNewEntryEditor.this.closeDialog();
						}
					});
					// Only the first four buttons get a digit label and an Alt-digit mnemonic;
					// from the fifth on, a button shows just the pencil icon.
					if (n == 1) {
						glossaryButton.setMnemonic('1');
						glossaryButton.setText(Integer.toString(n));
					} else if (n == 2) {
						glossaryButton.setMnemonic('2');
						glossaryButton.setText(Integer.toString(n));
					} else if (n == 3) {
						glossaryButton.setMnemonic('3');
						glossaryButton.setText(Integer.toString(n));
					} else if (n == 4) {
						glossaryButton.setMnemonic('4');
						glossaryButton.setText(Integer.toString(n));
					}
					glossariesPanel.add(glossaryButton);
				}
			}
		}

		// the main glossary entry fields
		termPanel = new JPanel();
		termPanel.setOpaque(false);
		termPanel.setLayout(new GridLayout(2, 1, 10, 3));
		termPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

		jPanel3 = new JPanel();
		jPanel3.setOpaque(false);
		jPanel3.setLayout(new SpringLayout());

		sourceArea = new JTextPane();
		sourceArea.setEditorKit(new SegmentEditorKit());
		// Keeps the main window's record of the focused text component pointing at this pane, so
		// the case-changing shortcuts act on it.
		sourceArea.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				parent.setFocusedTextComponent((JTextComponent) e.getComponent());
			}
		});
		// Under GTK only the caret colour is matched to the text colour; elsewhere a non-zero
		// background preference replaces the pane's background, text and caret colours.
		if (AppPreferences.linuxGTK)
			sourceArea.setCaretColor(sourceArea.getForeground());
		else if (AppPreferences.background != 0) {
			Color background = new Color(AppPreferences.background);
			Color foreground = new Color(AppPreferences.foreground);
			sourceArea.setCaretColor(foreground);
			sourceArea.setBackground(background);
			sourceArea.setForeground(foreground);
		}

		sourceArea.setFont(new Font(AppPreferences.ntfontname,
				AppPreferences.ntfontstyle, AppPreferences.ntfontsize));

		sourceArea.setMargin(new Insets(3, 3, 3, 3));

		JScrollPane sourceScrollPane = new JScrollPane(sourceArea);
		if (AppPreferences.RTLSource)
			sourceScrollPane.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		// An empty language preference falls back to the localized "SOURCE LANGUAGE" label.
		String title = AppPreferences.fileSLang;
		if (title.length() == 0)
			title = ResourceBundle.getBundle("melbetix/Bundle",
					AppPreferences.getUserLocale()).getString("SOURCE LANGUAGE");
		else {
			String s = LanguageCodes.getName(title);
			if (s != null) {
				title = s;
				// Cuts the name before the parenthesis and the character ahead of it: for "French
				// (France)" b is 7 and the title becomes "French".
				int b = title.indexOf('(');
				if (b != -1)
					title = title.substring(0, b - 1);
			}
		}
		sourceScrollPane.setBorder(new CompoundBorder(new TitledBorder(title),
				new EmptyBorder(new Insets(3, 3, 3, 3))));
		sourceScrollPane.setPreferredSize(new Dimension(600, 150));

		targetArea = new JTextPane();
		targetArea.setEditorKit(new SegmentEditorKit());
		targetArea.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				// The popup trigger is tested on both press and release because platforms differ
				// in which of the two events reports it.
				if (evt.isPopupTrigger())
					parent.getTargetView().showToolsPopup(evt.getComponent(),
							evt.getX(), evt.getY(), false);
			}

			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger())
					parent.getTargetView().showToolsPopup(evt.getComponent(),
							evt.getX(), evt.getY(), false);
			}
		});

		targetArea.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				parent.setFocusedTextComponent((JTextComponent) e.getComponent());
			}
		});

		if (AppPreferences.linuxGTK)
			targetArea.setCaretColor(targetArea.getForeground());
		else if (AppPreferences.background != 0) {
			Color background = new Color(AppPreferences.background);
			Color foreground = new Color(AppPreferences.foreground);
			targetArea.setCaretColor(foreground);
			targetArea.setBackground(background);
			targetArea.setForeground(foreground);
		}

		targetArea.setFont(new Font(AppPreferences.ntfontname,
				AppPreferences.ntfontstyle, AppPreferences.ntfontsize));

		targetArea.setMargin(new Insets(3, 3, 3, 3));

		JScrollPane targetScrollPane = new JScrollPane(targetArea);
		if (AppPreferences.RTLTarget)
			targetScrollPane.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		title = AppPreferences.fileTLang;
		if (title.length() == 0)
			title = ResourceBundle.getBundle("melbetix/Bundle",
					AppPreferences.getUserLocale()).getString("TARGET LANGUAGE");
		else {
			String s = LanguageCodes.getName(title);
			if (s != null) {
				title = s;
				int b = title.indexOf('(');
				if (b != -1)
					title = title.substring(0, b - 1);
			}
		}

		targetScrollPane.setBorder(new CompoundBorder(new TitledBorder(title),
				new EmptyBorder(new Insets(3, 3, 3, 3))));
		targetScrollPane.setPreferredSize(new Dimension(600, 150));

		StyledDocument sdoc = sourceArea.getStyledDocument();
		StyledDocument tdoc = targetArea.getStyledDocument();
		// Named styles are registered on the target document only; the source document gets none.
		tdoc.addStyle("", null);
		Style style = tdoc.addStyle("Normal", null);
		StyleConstants.setForeground(style, targetArea.getForeground());
		style = tdoc.addStyle("SpaceNB", null);
		StyleConstants.setBackground(style, Color.LIGHT_GRAY);
		style = tdoc.addStyle("Spellcheck", null);
		TargetStyleConstants.setColorUnderline(style, true);
		// Putting null on a Swing AbstractDocument removes the property rather than storing a null
		// value.
		if (AppPreferences.invisibles) {
			sdoc.putProperty("invisibles", true);
			tdoc.putProperty("invisibles", true);
		} else {
			sdoc.putProperty("invisibles", null);
			tdoc.putProperty("invisibles", null);
		}

		okButton = new JButton();
		okButton.setText(ResourceBundle.getBundle("melbetix/Bundle",
				AppPreferences.getUserLocale()).getString("OK"));
		okButton.addActionListener(this);

		cancelButton = new JButton();
		cancelButton.setText(ResourceBundle.getBundle("melbetix/Bundle",
				AppPreferences.getUserLocale()).getString("CANCEL"));
		cancelButton.addActionListener(this);

		newTermButton = new JButton();
		newTermButton.setText(ResourceBundle.getBundle("melbetix/Bundle",
				AppPreferences.getUserLocale()).getString("NEW TERM"));
		newTermButton.addActionListener(this);

		// add the source and target fields
		termPanel.add(sourceScrollPane);
		termPanel.add(targetScrollPane);

		// and now add the buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		buttonPanel.setLayout(new GridLayout(0, 3, 10, 0));
		buttonPanel.setOpaque(false);
		buttonPanel.add(newTermButton);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		GridPanel centralPanel = new GridPanel();
		centralPanel.setLayout(new BorderLayout());
		centralPanel.add(termPanel, BorderLayout.CENTER);

		GridPanel con = new GridPanel();
		con.setLayout(new BorderLayout());
		setContentPane(con);

		con.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		con.add(centralPanel, BorderLayout.CENTER);
		con.add(buttonPanel, BorderLayout.SOUTH);
		con.add(sidePanel, BorderLayout.WEST);

		// Both case actions work on whichever text component the main window last recorded as
		// focused, passing mode 2 for title case and 1 for cycling.
		con.getActionMap().put("TITLECASE", new AbstractAction("TITLECASE") {
			public void actionPerformed(ActionEvent evt) {
				JTextComponent tc = parent.getFocusedTextComponent();
				parent.getResourceView().cycleCase(tc, 2);
			}
		});

		con.getActionMap().put("CYCLECASE", new AbstractAction("CYCLECASE") {
			public void actionPerformed(ActionEvent evt) {
				JTextComponent tc = parent.getFocusedTextComponent();
				parent.getResourceView().cycleCase(tc, 1);
			}
		});

		con.getActionMap().put("CYCLEFOCUS", new AbstractAction("CYCLEFOCUS") {
			public void actionPerformed(ActionEvent evt) {
				// Moves focus to the target unless it already has it, in which case focus goes
				// back to the source.
				if (!targetArea.isFocusOwner())
					targetArea.requestFocusInWindow();
				else
					sourceArea.requestFocusInWindow();
			}
		});

		con.getActionMap().put("REQUESTFOCUS", new AbstractAction("REQUESTFOCUS") {
			public void actionPerformed(ActionEvent evt) {
				targetArea.requestFocusInWindow();
			}
		});

		con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
			public void actionPerformed(ActionEvent evt) {
				// doClick routes the shortcut through the same actionPerformed path as a mouse
				// click.
				okButton.doClick();
			}
		});

		con.getActionMap().put("ESC", new AbstractAction("ESC") {
			public void actionPerformed(ActionEvent evt) {
				cancelButton.doClick();
			}
		});

		// Shortcut keys come from user key preferences by id. WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
		// makes them fire while any child of the content pane has focus.
		KeyStroke ks = KeyPreferences.getKeyStroke("k38");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks,
				"TITLECASE");
		ks = KeyPreferences.getKeyStroke("k39");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks,
				"CYCLECASE");
		ks = KeyPreferences.getKeyStroke("k80");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks,
				"CYCLEFOCUS");
		ks = KeyPreferences.getKeyStroke("k89");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks,
				"REQUESTFOCUS");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK),
				"ENTER");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

		// Tab is made to switch between the two panes only when that preference is on.
		if (AppPreferences.cycleFocusTabKey)
			parent.setTabAsFocusTraversalKey(sourceArea, targetArea,
					AppPreferences.cycleFocusTabKey);

		// listen for window closing
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});

		// Packing sizes the dialog from the panes' 600 by 150 preferred sizes before focus is
		// chosen.
		pack();
		String t = sourceArea.getText();
		// Chooses the first focus: the target when the source already has text, otherwise the
		// source.
		if (t != null && t.length() > 0)
			targetArea.requestFocusInWindow();
		else
			sourceArea.requestFocusInWindow();
	}

	public void setKey(String key) {
		// The text is run through XMLHelper.parseTags first, and the result replaces the whole
		// source pane.
		key = XMLHelper.parseTags(key);
		sourceArea.setText(key);
	}

	public void setEntry(String entry) {
		// Same handling as setKey, applied to the target pane.
		entry = XMLHelper.parseTags(entry);
		targetArea.setText(entry);
	}

	void closeDialog() {
		// Hides first, then dispose releases the window's native resources; the dialog is not
		// meant to be shown again afterwards.
		setVisible(false);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			// A null resource means the term goes to all glossaries through the resource view.
			addNewTerm(null);
			closeDialog();
		} else if (e.getSource() == cancelButton) {
			closeDialog();
		} else if (e.getSource() == newTermButton) {
			addNewTerm(null);
			// With Ctrl held, New Term saves but leaves both panes as they are. Otherwise it
			// clears them and returns focus to the source so the next entry can be typed without
			// reopening the dialog.
			int mod = e.getModifiers();
			if ((mod & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK)
				return;
			sourceArea.setText("");
			targetArea.setText("");
			sourceArea.requestFocusInWindow();
		}
	}

	/**
	 * Reads the full text of both panes plus any selection in each and saves a main pair, and
	 * possibly a second pair built from the selections. Example: source "red apple" with "apple"
	 * selected and target "pomme rouge" with nothing selected saves ("red apple", "pomme rouge")
	 * and then ("apple", "pomme rouge").
	 */
	private void addNewTerm(Resource resource) {
		Document sdoc = sourceArea.getDocument();
		Document tdoc = targetArea.getDocument();

		try {
			String key = sdoc.getText(0, sdoc.getLength());
			String value = tdoc.getText(0, tdoc.getLength());
			String key1 = sourceArea.getSelectedText();
			String value1 = targetArea.getSelectedText();

			// LinkedHashMap keeps the extra-language entries in field order; the same map is
			// passed for every pair saved.
			Map map = new LinkedHashMap(4);
			Iterator iterator = languageFields.iterator();
			while (iterator.hasNext()) {
				JTextField next = (JTextField) iterator.next();
				String s = next.getText();
				if (s.length() > 0) {
					String name = next.getName();
					map.put(name, s);
					// Sets a static flag on DictionaryResource as soon as any language field has
					// text.
					DictionaryResource.multilingualTermAddition = true;
				}
			}

			if (resource == null) {
				// add to all present glossaries
				parent.getResourceView().addTermToGlossaries(key, value, map);

				// A source selection pairs with the target selection, or with the whole target
				// text if none. A target selection alone pairs with the whole source text.
				if (key1 != null) {
					if (value1 == null)
						value1 = value;
					parent.getResourceView().addTermToGlossaries(key1, value1, map);
				} else if (value1 != null) {
					if (key1 == null)
						key1 = key;
					parent.getResourceView().addTermToGlossaries(key1, value1, map);
				}
			} else if (resource instanceof GlossaryResource) {
				GlossaryResource dic = (GlossaryResource) resource;
				// disallow read-only
				boolean ro = dic.isReadOnly();
				// Nothing is written to a read-only glossary, and the dialog still closes normally
				// afterwards.
				if (ro)
					;
				else {
					// add to selected glossary
					dic.updateDictionary(key, value, map);
					// addToSourceMap follows every updateDictionary call, once for the main pair
					// and once for any selection pair.
					dic.addToSourceMap();

					if (key1 != null) {
						if (value1 == null)
							value1 = value;
						dic.updateDictionary(key1, value1, map);
						dic.addToSourceMap();
					} else if (value1 != null) {
						if (key1 == null)
							key1 = key;
						dic.updateDictionary(key1, value1, map);
						dic.addToSourceMap();
					}

					// For a glossary of nontranslatables only, the current workflow's source pane
					// is refreshed if a workflow is open.
					if (dic.nontranslatablesOnly) {
						Workflow w = parent.getWorkflowView().getWorkflowManager()
								.getWorkflow();
						if (w != null)
							w.refreshSourcePane();
					}
					// Saves to disk once the glossary's new-entry count reaches the autosave
					// threshold, for example on the tenth entry when gautosave is 10.
					if (dic.newEntryIndex >= AppPreferences.gautosave) {
						dic.saveResource();
					}
				}
			}
		} catch (Exception ex) {
			// Any failure is printed and swallowed, so callers still go on to close or clear the
			// dialog.
			ex.printStackTrace();
		}
	}

}
