/*
 * Provides the editable target-text pane of a segment editor: a styled text pane inside a
 * borderless scroll pane, an optional status button on the east edge, and an undo handler that
 * groups typing into compound edits. The constructor builds the pane and two popup menus, and the
 * public methods then edit the one shared styled document in place. They insert machine or
 * externally dictated translations, numbered tag labels taken from the workflow's tag list, format
 * tags, surrounding characters and word transpositions. Several edits finish with
 * autoAdjustSpacing, which depends on insertLength recorded by the document listener, and
 * punctuation is aligned against the text of the parent view's source pane. Tag inserts set the
 * "notags" document property before inserting and clear it afterwards.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Locale;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import melbetix.text.ProtectedDocument;
import melbetix.text.SegmentEditorKit;
import melbetix.ui.GridPanel;
import melbetix.ui.HighlightCaret;
import melbetix.xliff.XLIFF;
import melbetix.xliff.XLIFFUnit;

/**
 * Extends GridPanel so the background can be a gridded, tinted or transparent colour chosen by
 * AppPreferences; all editing goes through the single textPane and its document.
 */
public class TargetView extends GridPanel {

	/**
	 * Receives every undoable edit of the document, programmatic inserts included; it is created
	 * in createTextPane and bound there to the Undo and Redo actions.
	 */
	private MyUndoListener undoHandler;
	/**
	 * Parent view, used to reach the source pane, the session's project, the workflow and the
	 * shared panel colours.
	 */
	private MainView topui;
	private JScrollPane jscroll;
	private JTextPane textPane;
	private JCheckBox autoNextBox;
	/**
	 * The styled document of textPane, read only after SegmentEditorKit is installed, because
	 * installing a kit replaces the pane's document.
	 */
	private StyledDocument document;
	/**
	 * Null unless target protection is on; trackChanges, protectTags and resetTagProtection do
	 * nothing while it is null.
	 */
	private ProtectedDocument protectedDoc;
	private JToolBar bar;
	private JToolBar segmentStatusBar;
	private JPopupMenu pop;
	/**
	 * Emptied whenever it closes or is cancelled, so its items must be added again before each
	 * show.
	 */
	private JPopupMenu toolPop;
	private String chara = "";
	/**
	 * Length of the latest insertion, written synchronously by the document listener;
	 * autoAdjustSpacing subtracts it from the caret to find where the inserted text began.
	 */
	private int insertLength;
	/**
	 * Set by any insert or remove, including those made by the methods of this class; only
	 * setEdited clears it.
	 */
	private boolean edited = false;
	/**
	 * Exists only while the segment status bar is shown; its component name carries the command
	 * string that its action listener interprets.
	 */
	private JButton currentTULabel;
	private JPanel toolBar; // the upper part of the segment area in the main
							// panel
	private JButton buttonPaste;

	/**
	 * Picks one of two background modes: when alpha is not -1 the panel is non-opaque, gridded and
	 * filled with the target background at that alpha; otherwise it is opaque, gridded only if
	 * backGrid is set, and coloured only when tbackground is nonzero. The text pane and both popup
	 * menus are then built.
	 */
	TargetView(MainView parent) {

		topui = parent;

		if (AppPreferences.alpha != -1) {
			setOpaque(false);
			setGrid(true);
			setTransparent(true);
			// new Color(int) ignores the top byte and is opaque, so the RGB parts are copied into
			// a new colour that carries the preference alpha.
			Color c = new Color(AppPreferences.tbackground);
			Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(),
					AppPreferences.alpha);
			setBackground(color);
		} else {
			setOpaque(true);
			setGrid(AppPreferences.backGrid);
			if (AppPreferences.tbackground != 0) {
				setBackground(new Color(AppPreferences.tbackground));
			}
		}

		setLayout(new BorderLayout());

		if (!AppPreferences.darkTheme) {
			setBorder(BorderFactory.createMatteBorder(1, 1, 0, 0, Color.LIGHT_GRAY));
		} else {
			setBorder(BorderFactory.createMatteBorder(1, 1, 0, 0, Color.DARK_GRAY));
		}

		createTextPane();
		setPopup();
		setToolPopup();

	}

	/**
	 * Only the pane's base font changes; character attributes already stored in the document keep
	 * their sizes, unlike plusFont and minusFont.
	 */
	public void setTextSize(int size) {
		Font font = textPane.getFont();
		float s = size;
		font = font.deriveFont(s);
		textPane.setFont(font);
	}

	/**
	 * Builds the header strip placed on the north edge: one bold, borderless button whose HTML
	 * text names the paste shortcut from the preferences, drawn on the parent's panel colour with
	 * a shaded bottom line.
	 */
	private void setToolBar() {

		toolBar = new JPanel();
		toolBar.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0,0, 1, 0, topui.getMainPanelBackgroundColorShade()),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
		toolBar.setOpaque(true);
		
		Color col = topui.getMainPanelBackgroundColor();
		toolBar.setBackground(col);
		
		buttonPaste = new JButton("");
		// Not focusable, so clicking the button leaves keyboard focus in the text pane.
		buttonPaste.setFocusable(false);
		buttonPaste.setBorderPainted(false);
		Color foreground = new Color(AppPreferences.toolBarsForeground);
		// toHexString of an ARGB int gives eight digits when the alpha byte is at least 0x10;
		// dropping the first two leaves the six RGB digits for the HTML colour, e.g. ff336699
		// becomes 336699.
		String foregroundHTML = "#"+Integer.toHexString(AppPreferences.toolBarsForeground).substring(2);
		buttonPaste.setForeground(foreground);
		if (AppPreferences.tbackground2 != 0) {
			buttonPaste.setBackground(topui.getMainPanelBackgroundColor());
		}
		
		Font font = buttonPaste.getFont();
		Font nfont = font.deriveFont(Font.BOLD);
		buttonPaste.setFont(nfont);
		buttonPaste.setOpaque(false);
		buttonPaste.setBorder(BorderFactory.createEmptyBorder(
				AppPreferences.borderSize, AppPreferences.borderSize,
				AppPreferences.borderSize, AppPreferences.borderSize));

		buttonPaste.setText("<html><body ALIGN=center color="+foregroundHTML +">OUTPUT<br><i>Use "+AppPreferences.pasteShortcutDefault+" " +"to paste the translation</i></body></html>");
		
		toolBar.add(buttonPaste);
		
		add(toolBar, BorderLayout.NORTH);

	}

	public JButton getButtonPaste() {
		return buttonPaste;
	}
	
	/**
	 * Replaces the whole document with text; the style name "italics" adds an italic style under
	 * that name, and any other name inserts the text with no style. style must not be null because
	 * equals is called on it.
	 */
	public void setText(String text, String style) {

		StyledDocument doc = textPane.getStyledDocument();
		Style nstyle = null;
		if (style.equals("italics")) {
			nstyle = textPane.addStyle(style, null);
			StyleConstants.setItalic(nstyle, true); 
		}
		try {
			int len = doc.getLength();
			if (len > 0) {
				doc.remove(0, len);
			}
			doc.insertString(0, text, nstyle);
		} catch (BadLocationException ex) {
			Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	public void setEdited(boolean e) {
		edited = e;
	}

	public boolean isEdited() {
		return edited;
	}

	/**
	 * Shows or hides a vertical toolbar on the east edge holding currentTULabel. Showing it again
	 * while it exists changes nothing; hiding drops both references, so the next show builds them
	 * afresh.
	 */
	public void setSegmentStatusBar(boolean set) {

		if (set) {
			if (segmentStatusBar == null) {
				// Toolbar
				segmentStatusBar = new JToolBar(JToolBar.VERTICAL);
				// Under GTK the basic toolbar UI and a vertical BoxLayout are set so the bar
				// stacks its items top to bottom.
				if (AppPreferences.linuxGTK) {
					segmentStatusBar.setUI(new BasicToolBarUI());
					segmentStatusBar.setLayout(new BoxLayout(segmentStatusBar, BoxLayout.Y_AXIS));
				}
				segmentStatusBar.setFloatable(false);
				segmentStatusBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

				// The bar is opaque only with no alpha and a background image; with the grid on,
				// its colour is the panel colour darkened by the factor 0.92.
				if (AppPreferences.alpha == -1 && AppPreferences.tBackgroundIm.length() > 0) {
					segmentStatusBar.setOpaque(true);
					if (!AppPreferences.backGrid) {
						segmentStatusBar.setBackground(topui.getMainPanelBackgroundColor());
					} else {
						segmentStatusBar.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
					}
				} else {
					segmentStatusBar.setOpaque(false);
				}

				currentTULabel = new JButton("");
				currentTULabel.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize,
						AppPreferences.borderSize, AppPreferences.borderSize));
				currentTULabel.setOpaque(false);
				float fsize = AppPreferences.pfontsize;
				currentTULabel.setFont(currentTULabel.getFont().deriveFont(Font.BOLD, fsize));
				Color pbackground = null;
				// With no project colour and no project image the label uses the toolbar
				// foreground; otherwise it takes the pbackground and pforeground preferences.
				if (AppPreferences.pbackground == 0 && AppPreferences.pBackgroundIm.length() <= 0) {
					currentTULabel.setForeground(new Color(AppPreferences.toolBarsForeground));
				} else {
					pbackground = new Color(AppPreferences.pbackground);
					Color pforeground = new Color(AppPreferences.pforeground);
					currentTULabel.setBackground(pbackground);
					currentTULabel.setForeground(pforeground);
				}

				// The button name, set through setCurrentTUStatus, chooses the action: a name
				// starting with # opens that unit for editing, or with Ctrl held searches
				// duplicates of the current unit; a name starting with $ is a unit index, e.g.
				// "$12" moves to index 12 ignoring any filter. Names without either prefix, and a
				// missing project, do nothing.
				currentTULabel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Read before invokeLater, so the deferred task sees the modifiers of this
						// click.
						int mod = e.getModifiers();
						JButton button = (JButton) e.getSource();
						final String s = button.getName();
						if (s != null) {
							if (s.startsWith("#")) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										final Project project = topui.getSessionView().getProject();
										if (project != null) {
											if ((mod & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
												topui.getSessionView().searchCurrentDuplicates();
											} else {
												project.edit(s);
											}
										}
									}
								});
							} else if (s.startsWith("$")) {
								String ss = s.substring(1);
								// parseInt throws NumberFormatException if the text after $ is not
								// a number.
								int k = Integer.parseInt(ss);
								final Project project = topui.getSessionView().getProject();
								if (project != null) {
									project.setCurrentTUIndexNoFilter(k);
								}
							}
						}
					}
				});

				segmentStatusBar.add(Box.createVerticalGlue());
				segmentStatusBar.add(currentTULabel);

				add(segmentStatusBar, BorderLayout.EAST);
				// validate lays the container out again at once so the new bar takes its place.
				validate();

			}
		} else {
			if (segmentStatusBar != null) {
				remove(segmentStatusBar);
				validate();
			}
			currentTULabel = null;
			segmentStatusBar = null;
		}
	}

	/**
	 * Does nothing while the status bar is hidden; uid becomes the button name that its action
	 * listener reads.
	 */
	public void setCurrentTUStatus(String html, String uid) {
		if (currentTULabel != null) {
			currentTULabel.setText(html);
			currentTULabel.setName(uid);
		}
	}

	public JScrollPane getScrollPane() {
		return jscroll;
	}

	public JTextPane getTextPane() {
		return textPane;
	}

	public String getTargetPaneText() {
		return textPane.getText();
	}

	/**
	 * Replaces all text with s in no style, through the document's own remove and insert, so the
	 * listeners mark the pane edited and the undo handler records both steps.
	 */
	public void setTargetPaneText(String s) {
		try {
			int len = document.getLength();
			if (len > 0) {
				document.remove(0, len);
			}
			document.insertString(0, s, null);
		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	public void setTextForAddButton(String s) {
	}

	public JPanel getToolBar() {
		return toolBar;
	}

	/**
	 * Builds the styled pane with SegmentEditorKit, its colours, fonts and named styles, the
	 * listeners that feed the undo handler and the edited flag, and the Undo and Redo key
	 * bindings, then wraps it in a borderless scroll pane in the centre of the panel.
	 */
	private void createTextPane() {

		textPane = new JTextPane();
		textPane.setEditable(false);

		// Installed before document is read further down, since setting a kit gives the pane a new
		// document.
		textPane.setEditorKit(new SegmentEditorKit());

		textPane.setDragEnabled(AppPreferences.draganddrop);

		textPane.putClientProperty("type", "langview");
		// getGraphics returns null while the pane is not yet displayable, so the anti-aliasing
		// hint is applied only when a Graphics2D is already available.
		Graphics g = textPane.getGraphics();

		// Turn on anti-aliasing
		Graphics2D g2d = null;
		if (g instanceof Graphics2D) {
			g2d = (Graphics2D) g;
			g2d.addRenderingHints(new RenderingHints(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
		}

		// With neither a target colour nor a background image, only GTK needs the caret set to the
		// text colour; otherwise the preference colours replace the look-and-feel defaults.
		if (AppPreferences.tbackground == 0 && AppPreferences.tBackgroundIm.length() <= 0) {
			if (AppPreferences.linuxGTK) {
				textPane.setCaretColor(textPane.getForeground());
			}
		} else {
			Color tbackground = new Color(AppPreferences.tbackground);
			Color tforeground = new Color(AppPreferences.tforeground);
			// wee need to add alpha
			Color selection = new Color(AppPreferences.selection);
			// Over a grid or image the selection colour gets alpha 127, about half opaque, so the
			// background shows through it.
			if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
				selection = topui.toAlphaColor(selection, 127);
			}
			textPane.setSelectionColor(selection);
			textPane.setCaretColor(tbackground);
			textPane.setBackground(tbackground);
			textPane.setForeground(tforeground);
			textPane.setSelectedTextColor(tforeground);
		}

		if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
			textPane.setCaret(new HighlightCaret());
		}

		textPane.setFont(new Font(AppPreferences.tfontname,
				AppPreferences.tfontstyle, AppPreferences.tfontsize));
		textPane.setMargin(new Insets(12, 16, 12, 16));

		// The "highlight" style applied by highlightWord uses the match colours, made half
		// transparent over a grid or image.
		Color termcolor = new Color(AppPreferences.matchColor);
		Color termcolorfont = new Color(AppPreferences.matchColorFont);
		if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
			termcolor = topui.toAlphaColor(termcolor, 127);
		}
		Style sstyle = textPane.addStyle("highlight", null);
		StyleConstants.setBackground(sstyle, termcolor);
		StyleConstants.setForeground(sstyle, termcolorfont);

		// The listener accepts each drop with the actions the drag source offers and reports it
		// complete.
		DropTarget dt = textPane.getDropTarget();
		dt.setActive(true);
		try {
			dt.addDropTargetListener(new DropTargetAdapter() {
				public void drop(DropTargetDropEvent dtde) {
					dtde.acceptDrop(dtde.getSourceActions());
					dtde.dropComplete(true);
					textPane.setCaretPosition(textPane.getCaretPosition());
				}
			});
		} catch (TooManyListenersException ex) {
			// addDropTargetListener throws when the target already has a listener; the error is
			// logged and construction goes on without this one.
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		textPane.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Tells the parent which text component last gained focus, so shared commands act
				// on it.
				topui.setFocusedTextComponent((JTextComponent) e.getComponent());
			}

			public void focusLost(FocusEvent e) {
			}
		});

		// Scrolling after a caret move is deferred to the event queue. If the caret line lies
		// within 40 pixels of the visible bottom, the view is scrolled so it begins at that line;
		// if the caret is within 40 pixels of the document top, the view goes to the top.
		textPane.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				final int dot = e.getDot();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							Rectangle r = textPane.getVisibleRect();
							Rectangle2D r0 = textPane.modelToView2D(dot);
							if (r != null && r0 != null) {
								int w = (int) r.getWidth();
								int h = (int) r.getHeight();
								int x = (int) r.getX();
								int y = (int) r.getY();
								int y0 = (int) r0.getY();
								// E.g. visible y 100 and height 300 with the caret at y0 370: 270
								// + 40 is at least 300, so a rectangle starting at y 370 is
								// scrolled into view.
								if ((y0 - y) + 40 >= h) {
									r = new Rectangle(x, y0, w, h);
									textPane.scrollRectToVisible(r);
								} else if (y0 < 40) {
									r = new Rectangle(0, 0, w, h);
									textPane.scrollRectToVisible(r);
								}
							}
						} catch (BadLocationException e) {
						}
					}
				});
			}
		});

		textPane.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
			}

			// Each typed character reports a boundary to the undo handler: a space calls
			// compoundEditBreak, other characters call compoundEditEnd, passing true only when the
			// target language has no spaces between words, since no space will mark its word ends.
			public void keyTyped(KeyEvent e) {

				char c = e.getKeyChar();

				boolean space = Character.isSpaceChar(c);

				if (space) {
					undoHandler.compoundEditBreak(true);
				} else if (!AppPreferences.noWordSeparatorTargetLanguage) {
					undoHandler.compoundEditEnd(false);
				} else {
					// words are not separated by space
					undoHandler.compoundEditEnd(true);
				}
			}

			public void keyReleased(KeyEvent e) {
			}

		});

		// Inserts and removes set edited, and inserts also record their length for
		// autoAdjustSpacing; attribute changes end the current compound undo edit.
		document = textPane.getStyledDocument();
		document.addDocumentListener(new DocumentListener() {

			public void changedUpdate(DocumentEvent e) {
				undoHandler.compoundEditEnd(false);
			}

			public void insertUpdate(DocumentEvent e) {
				edited = true;

				insertLength = e.getLength();
			}

			public void removeUpdate(DocumentEvent e) {
				edited = true;
			}

		});

		// The "invisibles" property is set only when enabled and is not cleared here.
		if (AppPreferences.invisibles) {
			document.putProperty("invisibles", true);
		}

		// The bold "user" style is blue when tforeground equals that exact value and yellow for
		// every other foreground.
		Style style = document.addStyle("user", null);
		if (AppPreferences.tforeground == -16777216) {
			StyleConstants.setForeground(style, Color.BLUE);
		} else {
			StyleConstants.setForeground(style, Color.YELLOW);
		}
		StyleConstants.setBold(style, true);

		undoHandler = new MyUndoListener();
		undoHandler.setLimit(100);
		// At most 100 undoable edits are kept; every edit, including the programmatic inserts made
		// below, reaches this handler.
		document.addUndoableEditListener(undoHandler);

		textPane.getActionMap().put("Undo", new AbstractAction("Undo") {
			public void actionPerformed(ActionEvent evt) {
				undoHandler.undoAction();
			}
		});

		textPane.getActionMap().put("Redo", new AbstractAction("Redo") {
			public void actionPerformed(ActionEvent evt) {
				undoHandler.redoAction();
			}
		});
		// An operatingSystem value of 1 binds Meta-Z and Meta-Y; any other value binds Ctrl-Z and
		// Ctrl-Y, both to the actions just put in the action map.
		if (AppPreferences.operatingSystem == 1) {
			textPane.getInputMap()
			.put(
					KeyStroke.getKeyStroke(KeyEvent.VK_Z,
							InputEvent.META_DOWN_MASK), "Undo");
			textPane.getInputMap().put(
					KeyStroke.getKeyStroke(KeyEvent.VK_Y,
							InputEvent.META_DOWN_MASK), "Redo");
		} else {
			textPane.getInputMap()
			.put(
					KeyStroke.getKeyStroke(KeyEvent.VK_Z,
							InputEvent.CTRL_DOWN_MASK), "Undo");
			textPane.getInputMap().put(
					KeyStroke.getKeyStroke(KeyEvent.VK_Y,
							InputEvent.CTRL_DOWN_MASK), "Redo");
		}

		jscroll = new JScrollPane(textPane);
		jscroll.setBorder(new EmptyBorder(0, 0, 0, 0));

		// With the grid on, the viewport and the pane are made transparent so the GridPanel
		// painting shows behind the text.
		if (AppPreferences.backGrid) {
			jscroll.getViewport().setOpaque(false);
			textPane.setBackground(new Color(0, 0, 0, 0));
			textPane.setOpaque(false);
		}
		add(jscroll, BorderLayout.CENTER);

	}

	/**
	 * False whenever autoNextBox is null.
	 */
	public boolean isAutoNextOn() {

		if (autoNextBox != null) {
			if (autoNextBox.isSelected()) {
				return true;
			}
		}
		return false;
	}

	public int getTUState() {

		return 0;
	}

	public void setTUState(int state) {

	}

	/**
	 * Inserts text taken from elsewhere at the caret, replacing the selection if there is one,
	 * then moves focus into the pane. Nothing happens when the pane is not showing or the text is
	 * shorter than three characters.
	 */
	public void grabSelection(String selection) {

		if (!textPane.isShowing() || selection.length() < 3) {
			return;
		}
		String sel = textPane.getSelectedText();
		Document doc = textPane.getDocument();
		int pos = textPane.getCaretPosition();
		try {
			if (sel != null) {
				pos = textPane.getSelectionStart();
				// The selected text's length gives the span removed from the selection start.
				doc.remove(pos, sel.length());
			}
			doc.insertString(pos, selection, null);
			if (AppPreferences.adjustWordSpacing) {
				// The insert has just set insertLength, so autoAdjustSpacing can find both ends of
				// the new text.
				autoAdjustSpacing();
			}
		} catch (Exception e) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, e);
		}
		if (!textPane.isFocusOwner()) {
			textPane.requestFocusInWindow();
		}
	}

	/**
	 * Resets edited for the unit under check, removes its previous match and records a new one
	 * with the arguments -1 and 4; whether the match is stored follows the XLIFF object's flag.
	 * Nothing happens when there is no XLIFF or no unit under check.
	 */
	private void setMatchStatus() {
		XLIFF xliff = topui.getSessionView().getProject().getXLIFF();
		if (xliff != null) {
			XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
			if (tu != null) {

				topui.getTargetView().setEdited(false);
				tu.removeMatch(false);
				boolean storeMatch = false;
				if (xliff.isCafeTranXLIFF) {
					storeMatch = true;
				}
				tu.setMatch(-1, 4, storeMatch);
			}
		}
	}

	/**
	 * Replaces the target with the trimmed translation, restoring tags from pipe marks with the
	 * help of the source text, and makes its final punctuation agree with the source. The caret
	 * then goes to the start and the unit's match status is reset through setMatchStatus.
	 */
	public void setWebMachineTranslation(String translation) {
		// remove possible white spaces
		translation = translation.trim();

		try {
			StyledDocument sdoc = (StyledDocument) topui.getSourcePane()
					.getDocument();
			int slen = sdoc.getLength();
			Document tdoc = textPane.getDocument();
			int tlen = tdoc.getLength();
			if (tlen > 0) {
				tdoc.remove(0, tlen);
			}
			// With an empty source the translation is inserted as it is, without tag restoration
			// or punctuation checks.
			if (slen > 0) {
				String sText = sdoc.getText(0, slen);
				translation = XMLHelper.replacePipesWithTags(sText, translation);

				// If the source ends in . ? or ! and the translation ends differently, that mark
				// is appended, or for languages without word separators an ideographic full stop
				// unless one is already there; e.g. source "Ready?" and translation "Prêt" give
				// "Prêt?". If the source ends in an ideographic full stop, a full stop is appended
				// unless the translation already ends in . ! or ?, and for unseparated languages
				// the ideographic stop is appended.
				if (translation.length() > 0) {
					char p1 = sText.charAt(slen - 1);
					if (p1 == '.' || p1 == '?' || p1 == '!') {
						char p2 = translation.charAt(translation.length() - 1);
						if (p1 != p2) {
							if (!AppPreferences.noWordSeparatorTargetLanguage) {
								translation = translation + p1;
							} else if (p2 != '\u3002') {
								translation = translation + "\u3002";
							}
						}
					} else if (p1 == '\u3002') { // Japanese
						char p2 = translation.charAt(translation.length() - 1);
						if (p1 != p2) {
							if (!AppPreferences.noWordSeparatorTargetLanguage) {
								if (p2 != '.' && p2 != '!' && p2 != '?') {
									translation = translation + ".";
								}
							} else {
								translation = translation + "\u3002";
							}
						}
					}
				}
			}

			tdoc.insertString(0, translation.trim(), null);
			if (AppPreferences.adjustWordSpacing) {
				autoAdjustSpacing();
			}
			textPane.setCaretPosition(0);
			setMatchStatus();
		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,
					null, ex);
		}

	}

	/**
	 * Uses the same tag restoration and punctuation rules as setWebMachineTranslation, after
	 * stripping a trailing spoken command word ("stop", "computer" or "segment", any case). Unlike
	 * that method it leaves the caret and the match status alone.
	 */
	public void setExternalEditorTranslation(String translation) {
		// remove possible white spaces
		translation = translation.trim();
		// The checks use this lowercased copy of the original, which can end with only one of the
		// words, so at most one word is removed: "Bonjour Computer" loses its last 8 characters
		// and becomes "Bonjour".
		String s = translation.toLowerCase();
		if (s.endsWith("stop")) {
			translation = translation.substring(0, translation.length() - 4).trim();
		}
		if (s.endsWith("computer")) {
			translation = translation.substring(0, translation.length() - 8).trim();
		} else if (s.endsWith("segment")) {
			translation = translation.substring(0, translation.length() - 7).trim();
		}
		try {
			StyledDocument sdoc = (StyledDocument) topui.getSourcePane().getDocument();
			int slen = sdoc.getLength();
			Document tdoc = textPane.getDocument();
			int tlen = tdoc.getLength();
			if (tlen > 0) {
				tdoc.remove(0, tlen);
			}
			if (slen > 0) {
				String sText = sdoc.getText(0, slen);
				translation = XMLHelper.replacePipesWithTags(sText, translation);

				if (translation.length() > 0) {
					char p1 = sText.charAt(slen - 1);
					if (p1 == '.' || p1 == '?' || p1 == '!') {
						char p2 = translation.charAt(translation.length() - 1);
						if (p1 != p2) {
							if (!AppPreferences.noWordSeparatorTargetLanguage) {
								translation = translation + p1;
							} else if (p2 != '\u3002') {
								translation = translation + "\u3002";
							}
						}
					} else if (p1 == '\u3002') { // Japanese
						char p2 = translation.charAt(translation.length() - 1);
						if (p1 != p2) {
							if (!AppPreferences.noWordSeparatorTargetLanguage) {
								if (p2 != '.' && p2 != '!' && p2 != '?') {
									translation = translation + ".";
								}
							} else {
								translation = translation + "\u3002";
							}
						}
					}
				}
			}

			tdoc.insertString(0, translation.trim(), null);
			if (AppPreferences.adjustWordSpacing) {
				autoAdjustSpacing();
			}

		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,
					null, ex);
		}

	}

	MyUndoListener getUndoHandler() {
		return undoHandler;
	}

	/**
	 * Deferred to the event queue; marks every case-insensitive, literal occurrence of word with
	 * the "highlight" style, merged into the existing attributes. Nothing is marked unless the
	 * text is longer than the word, so a target equal to the word stays plain.
	 */
	public void highlightWord(String word) {
		final String w = word;
		SwingUtilities.invokeLater( 
				new Runnable() {
					public void run() {
						try {
							StyledDocument sdoc = textPane.getStyledDocument();
							String text = sdoc.getText(0, sdoc.getLength());
							if (text.length() > w.length()) {
								// LITERAL makes regex characters in word match only themselves.
								Pattern p = Pattern.compile(w, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
								Matcher ma = p.matcher(text);

								while (ma.find()) {
									int s = ma.start();
									int e = ma.end();
									sdoc.setCharacterAttributes(s, e - s, 
											textPane.getStyle("highlight"), 
											false);
								}
							}

						} catch (Exception e) {
							Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, e);
						}
					}
				});
	}

	public JPopupMenu getToolPopup() {
		return toolPop;
	}

	/**
	 * Creates the tools popup with no border; because it is emptied on close or cancel, its items
	 * must be supplied before every show.
	 */
	private void setToolPopup() {

		toolPop = new JPopupMenu();
		toolPop.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		toolPop.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				toolPop.removeAll();

			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				toolPop.removeAll();

			}

		});
	}

	/**
	 * Opens the tools popup 20 pixels below the given point or, when xx and yy are both -1, below
	 * the caret's view position. comp must be a JTextPane, since it is cast to one. The selection,
	 * or the nearest word at or left of the position, is looked up first.
	 */
	public void showToolsPopup(Component comp, int xx, int yy,
			boolean contextBar) {
		JTextPane textPane = (JTextPane) comp;
		int pos = textPane.getCaretPosition();

		int x = comp.getX();
		int y = comp.getY();
		// A given point also moves pos to the model offset under that point.
		if (xx != -1 && yy != -1) {
			x = xx;
			y = yy;
			Point p = new Point(x, y);
			pos = textPane.viewToModel2D(p);
		} else {
			try {
				Rectangle2D rec = textPane.modelToView2D(pos);
				x = (int) rec.getX();
				y = (int) rec.getY();
			} catch (BadLocationException ex) {
				Logger.getLogger(TargetView.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		}

		int ws;
		String word;
		String sel = textPane.getSelectedText();
		if (sel != null) {
			word = sel;
			ws = textPane.getSelectionStart();
		} else {
			int wss = -1;
			String wword = null;
			Document doc = textPane.getStyledDocument();
			// At offset 0 with text present the search starts at 1, because the loop below runs
			// only while pos is above 0.
			if (pos == 0 && doc.getLength() > 0) {
				pos = 1;
			}
			try {
				// Steps left one offset at a time until the word around pos has visible
				// characters, so a position in spaces finds the word before it.
				for (; pos > 0; pos--) {
					wss = Utilities.getWordStart(textPane, pos);
					int wee = Utilities.getWordEnd(textPane, pos);
					wword = doc.getText(wss, wee - wss);
					if (wword.trim().length() > 0) break;
				}
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
			word = wword;
			ws = wss;
		}
		toolPop.show(comp, x, y + 20);
	}

	/**
	 * While the context popup is visible the text pane is made unfocusable; when it closes or is
	 * cancelled the menu is emptied and the pane becomes focusable and takes focus again. Both
	 * focus changes are deferred to the event queue.
	 */
	private void setPopup() {

		pop = new JPopupMenu();

		pop.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textPane.setFocusable(false);
					}
				});

			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				pop.removeAll();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textPane.setFocusable(true);
						if (!textPane.isFocusOwner()) {
							textPane.requestFocusInWindow();
						}
					}
				});

			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				pop.removeAll();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textPane.setFocusable(true);
						if (!textPane.isFocusOwner()) {
							textPane.requestFocusInWindow();
						}
					}
				});

			}

		});

	}

	/**
	 * Returns the offset of a tag start left open at the end of text, or -1. The last '<' counts
	 * only if it is followed by x, /, b, i, u, s, r or m and no '>' follows it. While the
	 * character before it is '>', the start steps back over earlier tags that begin with x or /.
	 * E.g. "a<x1/><x2" gives 1: the text is cut before the '>' at 5, "<x1/" then has no '>', so
	 * the start moves to 1.
	 */
	private int startTagPosition(String text) {

		int i = text.lastIndexOf("<");
		// No '<', or a '<' that is the last character, means there is no tag start.
		if (i == -1 || i >= (text.length() - 1)) {
			return -1;
		}
		char j = text.charAt(i + 1);
		if (!(j == 'x' || j == '/' || j == 'b' || j == 'i' || j == 'u'
				|| j == 's' || j == 'r' || j == 'm')) {
			return -1;
		}
		if (i > 0) {
			String s = text.substring(i);
			if (s.indexOf('>') != -1) {
				return -1;
			}
			char c = text.charAt(i - 1);
			while (c == '>') {
				// Cutting at i - 1 drops the '>' just checked, so the earlier tag is tested
				// without its own closing bracket.
				text = text.substring(0, i - 1);
				int k = text.lastIndexOf("<");
				if (k == -1 || k >= (text.length() - 1)) {
					return i;
				}
				j = text.charAt(k + 1);
				if (!(j == 'x' || j == '/')) {
					return i;
				}
				// there might be a start tag
				s = text.substring(k);
				if (s.indexOf('>') != -1) {
					return i;
				}

				i = k;
				if (i <= 0) {
					return i;
				}
				c = text.charAt(i - 1);
			}
		}
		return i;
	}

	/**
	 * Returns the index of the first '>' at or after off, extended over tags that follow directly:
	 * while the next character is '<' it jumps to the next '>'. It returns -1 when there is none,
	 * and returns at once when the '>' is the last character. E.g. off 0 in "a<b><i>c" gives 6,
	 * the '>' of <i>.
	 */
	private int endTagPostion(int off, String text) {

		int i = text.indexOf(">", off);
		if (i == -1 || i >= (text.length() - 1)) {
			return i;
		}
		char c = text.charAt(i + 1);
		while (c == '<') {
			int k = i + 1;
			k = text.indexOf(">", k);
			if (k == -1) {
				return i;
			}
			i = k;
			if (i >= (text.length() - 1)) {
				return i;
			}
			c = text.charAt(i + 1);
		}
		return i;
	}

	/**
	 * Turning protection on wraps the pane once and keeps that wrapper; turning it off removes the
	 * protection and discards the wrapper, so the next call builds a new one.
	 */
	public void setTargetProtection(boolean protect) {

		if (protect) {
			if (protectedDoc == null) {
				protectedDoc = new ProtectedDocument(textPane);
			}
		} else {
			if (protectedDoc != null) {
				protectedDoc.removeProtection();
			}
			protectedDoc = null;
		}
	}

	/**
	 * Passed on only while protection is on, as are protectTags and resetTagProtection below.
	 */
	public void trackChanges(boolean tc) {

		if (protectedDoc != null) {
			protectedDoc.trackChanges(tc);
		}
	}

	public void protectTags(int from, int to) {

		if (protectedDoc != null) {
			protectedDoc.protect(from, to);
		}
	}

	public void resetTagProtection() {

		if (protectedDoc != null) {
			protectedDoc.reset();
		}
	}

	/**
	 * Deletes from the caret to the end of the document but keeps one final punctuation mark; e.g.
	 * "Hello there." with the caret at 5 becomes "Hello.". With the caret already at the end
	 * nothing is removed.
	 */
	public void deleteToSegmentEnd() {

		int pos = textPane.getCaretPosition();
		if (pos == -1) {
			return;
		}
		try {
			Document doc = textPane.getDocument();
			int len = doc.getLength();
			if (len > 0) {
				String text = doc.getText(pos, len - pos);
				int delLen = text.length();
				if (delLen > 0) {
					char c = text.charAt(delLen - 1);
					if (isPunctuation(c)) {
						len--;
					}
					doc.remove(pos, len - pos);
				}
			}
		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	/**
	 * Wraps the selection in a tag pair chosen by ch: b, i and u, s for sub, r for sup and m for
	 * mark; any other character is ignored. Each tag string is inserted with the "Tags" style
	 * whose component is a label showing ch in the tag colour, bold for the opening tag and bold
	 * italic for the closing one. The "notags" property is set during the inserts and cleared
	 * afterwards, also when an insert fails.
	 */
	public void formatSelectedText(char ch) {

		if (!(ch == 'b' || ch == 'i' || ch == 'u' || ch == 's' || ch == 'r' || ch == 'm')) {
			return;
		}
		StyledDocument doc = textPane.getStyledDocument();
		Font font = textPane.getFont();
		Font f = font.deriveFont(Font.BOLD, (float) AppPreferences.tagsfontsize);
		Style nstyle = doc.getStyle("Tags");
		JLabel label = new JLabel(Character.toString(ch));
		label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
		label.setHorizontalTextPosition(JLabel.CENTER);
		label.setOpaque(false);
		label.setFont(f);
		label.setForeground(new Color(AppPreferences.tagColor));
		// One "Tags" style serves both inserts, with its component swapped to a second label in
		// between.
		StyleConstants.setComponent(nstyle, label);
		String sel = textPane.getSelectedText();
		int end = 0;
		try {
			doc.putProperty("notags", true);
			if (ch == 'b') {
				int start = textPane.getSelectionStart();
				doc.insertString(start, "<b>", nstyle);
				end = textPane.getSelectionEnd();
				JLabel label2 = new JLabel(Character.toString(ch));
				label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
				label2.setHorizontalTextPosition(JLabel.CENTER);
				label2.setOpaque(false);
				f = font.deriveFont(Font.ITALIC | Font.BOLD,
						(float) AppPreferences.tagsfontsize);
				label2.setFont(f);
				label2.setForeground(new Color(AppPreferences.tagColor));
				StyleConstants.setComponent(nstyle, label2);

				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					Logger.getLogger(TargetView.class.getName()).log(
							Level.SEVERE, null, ex);
				}

				doc.insertString(end, "</b>", nstyle);
			} else if (ch == 'i') {
				int start = textPane.getSelectionStart();
				doc.insertString(start, "<i>", nstyle);
				end = textPane.getSelectionEnd();
				JLabel label2 = new JLabel(Character.toString(ch));
				label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
				label2.setHorizontalTextPosition(JLabel.CENTER);
				label2.setOpaque(false);
				f = font.deriveFont(Font.ITALIC | Font.BOLD,
						(float) AppPreferences.tagsfontsize);
				label2.setFont(f);
				label2.setForeground(new Color(AppPreferences.tagColor));
				StyleConstants.setComponent(nstyle, label2);

				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					Logger.getLogger(TargetView.class.getName()).log(
							Level.SEVERE, null, ex);
				}

				doc.insertString(end, "</i>", nstyle);
			} else if (ch == 'u') {
				int start = textPane.getSelectionStart();
				doc.insertString(start, "<u>", nstyle);
				end = textPane.getSelectionEnd();
				JLabel label2 = new JLabel(Character.toString(ch));
				label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
				label2.setHorizontalTextPosition(JLabel.CENTER);
				label2.setOpaque(false);
				f = font.deriveFont(Font.ITALIC | Font.BOLD,
						(float) AppPreferences.tagsfontsize);
				label2.setFont(f);
				label2.setForeground(new Color(AppPreferences.tagColor));
				StyleConstants.setComponent(nstyle, label2);

				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					Logger.getLogger(TargetView.class.getName()).log(
							Level.SEVERE, null, ex);
				}

				doc.insertString(end, "</u>", nstyle);

			} else if (ch == 's') {
				int start = textPane.getSelectionStart();
				doc.insertString(start, "<sub>", nstyle);
				end = textPane.getSelectionEnd();
				JLabel label2 = new JLabel(Character.toString(ch));
				label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
				label2.setHorizontalTextPosition(JLabel.CENTER);
				label2.setOpaque(false);
				f = font.deriveFont(Font.ITALIC | Font.BOLD,
						(float) AppPreferences.tagsfontsize);
				label2.setFont(f);
				label2.setForeground(new Color(AppPreferences.tagColor));
				StyleConstants.setComponent(nstyle, label2);
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					Logger.getLogger(TargetView.class.getName()).log(
							Level.SEVERE, null, ex);
				}
				doc.insertString(end, "</sub>", nstyle);
			} else if (ch == 'r') {
				int start = textPane.getSelectionStart();
				doc.insertString(start, "<sup>", nstyle);
				end = textPane.getSelectionEnd();
				JLabel label2 = new JLabel(Character.toString(ch));
				label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
				label2.setHorizontalTextPosition(JLabel.CENTER);
				label2.setOpaque(false);
				f = font.deriveFont(Font.ITALIC | Font.BOLD,
						(float) AppPreferences.tagsfontsize);
				label2.setFont(f);
				label2.setForeground(new Color(AppPreferences.tagColor));
				StyleConstants.setComponent(nstyle, label2);
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					Logger.getLogger(TargetView.class.getName()).log(
							Level.SEVERE, null, ex);
				}
				doc.insertString(end, "</sup>", nstyle);
			} else if (ch == 'm') {
				int start = textPane.getSelectionStart();
				doc.insertString(start, "<mark>", nstyle);
				end = textPane.getSelectionEnd();
				JLabel label2 = new JLabel(Character.toString(ch));
				label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
				label2.setHorizontalTextPosition(JLabel.CENTER);
				label2.setOpaque(false);
				f = font.deriveFont(Font.ITALIC | Font.BOLD,
						(float) AppPreferences.tagsfontsize);
				label2.setFont(f);
				label2.setForeground(new Color(AppPreferences.tagColor));
				StyleConstants.setComponent(nstyle, label2);
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					Logger.getLogger(TargetView.class.getName()).log(
							Level.SEVERE, null, ex);
				}
				doc.insertString(end, "</mark>", nstyle);
			}
			// With nothing selected the caret goes to the offset where the closing tag was
			// inserted; otherwise it is set to its current position.
			if (sel == null) {
				textPane.setCaretPosition(end);
			} else {
				textPane.setCaretPosition(textPane.getCaretPosition());
			}
			doc.putProperty("notags", null);
		} catch (BadLocationException ex) {
			ex.printStackTrace();
			doc.putProperty("notags", null);
		}
	}

	/**
	 * Inserts the next source tag at the caret. It counts the tags, or the merged tag groups, in
	 * the text before the caret and takes the workflow entry numbered one higher; e.g. two tags
	 * before the caret select tag 3. With a selection the work passes to mouseTagPlacement
	 * instead, and nothing happens when the list is empty or holds no such number.
	 */
	public void transferCurrentTag() {
		// Find the current tag position in the list
		String sel = textPane.getSelectedText();
		if (sel != null && sel.length() > 0) {
			mouseTagPlacement(sel);
			return;
		}
		Workflow flow = topui.getWorkflowView().getWorkflowManager()
				.getWorkflow();
		if (flow != null) {
			// Each entry is an Object[] holding the tag number as an Integer at index 0 and the
			// tag text at index 1; a used entry is moved to the end of the list when the list has
			// more than one.
			List plist = flow.getTags();
			if (plist == null || plist.size() == 0) {
				return;
			}
			StyledDocument doc = textPane.getStyledDocument();
			int cpos = textPane.getCaretPosition();
			int count = 0;
			try {
				String t = doc.getText(0, cpos);
				if (AppPreferences.mergeNeighboringTags) {
					count = XMLHelper.countTagGroups(t);
				} else {
					count = XMLHelper.countTags(t);
				}
			} catch (BadLocationException ex) {
				Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,
						null, ex);
			}
			Object[] o = null;
			for (int i = 0; i < plist.size(); i++) {
				Object[] object = (Object[]) plist.get(i);
				Integer integ = (Integer) object[0];
				if (count + 1 == integ.intValue()) {
					o = object;
					break;
				}
			}
			if (o == null)
				return;
			try {
				if (plist.size() > 1) {
					plist.remove(o);
					plist.add(o);
				}
				Integer integ = (Integer) o[0];
				String tagNo = Integer.toString(integ.intValue());
				String key = o[1].toString();
				doc.putProperty("notags", true);
				Style style = doc.getStyle("Tags");
				if (tagNo != null) {
					// Unless tag details are hidden, the label shows the number, a space and the
					// text the project gives for key, whenever that text is not empty.
					if (!AppPreferences.hideTagDetails) {
						Project project = topui.getSessionView().getProject();
						String n = project.getTagsXML(key, true);
						if (n != null && n.length() > 0) {
							tagNo = tagNo + " " + n;
						}
					}
					JLabel label = new JLabel(tagNo);
					label.setHorizontalTextPosition(JLabel.CENTER);
					label.setOpaque(false);
					Font font = textPane.getFont();
					font = font.deriveFont(Font.BOLD,
							(float) AppPreferences.tagsfontsize);
					label.setFont(font);
					// Keys containing "xntr" take the placeables colour, all others the tag
					// colour.
					if (key.indexOf("xntr") != -1) {
						label.setForeground(new Color(
								AppPreferences.placeablesColor));
					} else {
						label.setForeground(new Color(AppPreferences.tagColor));
					}
					StyleConstants.setComponent(style, label);
				}
				// The key goes in as real document text; the pane shows the style's component
				// label for it.
				doc.insertString(cpos, key, style);
				doc.putProperty("notags", null);
				if (!textPane.isFocusOwner()) {
					textPane.requestFocusInWindow();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Places tags using the same numbering as transferCurrentTag. With a selection, the next tag
	 * goes at the selection start and, when the list has more than one entry, the tag numbered one
	 * higher goes at the selection end, enclosing the selection in a pair. With sel null one tag
	 * goes at the caret.
	 */
	public void mouseTagPlacement(String sel) {
		// Find the current tag position in the list
		Workflow flow = topui.getWorkflowView().getWorkflowManager()
				.getWorkflow();
		if (flow != null) {
			List tlist = flow.getTags();
			if (tlist == null || tlist.isEmpty()) {
				return;
			}
			int cpos2 = -1;
			int cpos = -1;
			if (sel != null) {
				cpos = textPane.getSelectionStart();
				cpos2 = textPane.getSelectionEnd();
			} else {
				cpos = textPane.getCaretPosition();
			}
			
			Document doc = textPane.getDocument();
			int count = 0;
			try {
				String t = doc.getText(0, cpos);
				if (AppPreferences.mergeNeighboringTags) {
					count = XMLHelper.countTagGroups(t);
				} else {
					count = XMLHelper.countTags(t);
				}
			} catch (BadLocationException ex) {
				Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,null, ex);
			}
			Object[] o = null;
			for (int i = 0; i < tlist.size(); i++) {
				Object[] object = (Object[]) tlist.get(i);
				Integer integ = (Integer) object[0];
				if (count + 1 == integ.intValue()) {
					o = object;
					break;
				}
			}
			if (o == null) {
				return;
			}
			if (tlist.size() > 1) {
				tlist.remove(o);
				tlist.add(o);
			}
			Integer integ = (Integer) o[0];
			String tagNo = Integer.toString(integ.intValue());
			String key = o[1].toString();
			document.putProperty("notags", true);
			Style style = document.getStyle("Tags");
			// The label font is derived from the parent's target pane font at the tag font size,
			// bold.
			Font font = topui.getTargetPane().getFont();
			font = font.deriveFont(Font.BOLD, (float) AppPreferences.tagsfontsize);
			Color color;
			if (key != null && key.indexOf("xntr") != -1) {
				color = new Color(AppPreferences.placeablesColor);
			} else {
				color = new Color(AppPreferences.tagColor);
			}
			if (tagNo != null) {
				String sid = tagNo;
				if (!AppPreferences.hideTagDetails) {
					Project project = topui.getSessionView().getProject();
					String n = project.getTagsXML(key, true);
					if (n != null && n.length() > 0) {
						sid = sid + " " + n;
					}
				}
				JLabel label = new JLabel(sid);
				label.setHorizontalTextPosition(JLabel.CENTER);
				label.setOpaque(false);
				label.setFont(font);
				label.setForeground(color);
				StyleConstants.setComponent(style, label);
			}
			try {
				document.insertString(cpos, key, style);
			} catch (BadLocationException ex) {
				Logger.getLogger(TargetView.class.getName()).log(
						Level.SEVERE, null, ex);
			}			
			
			// Holds only for a selection whose end is above offset 0.
			if (cpos2 > 0) {
				if (tlist.size() > 1) {
					o = null;
					for (int i = 0; i < tlist.size(); i++) {
						Object[] object = (Object[]) tlist.get(i);
						integ = (Integer) object[0];
						if (count + 2 == integ.intValue()) {
							o = object;
							break;
						}
					}
					if (o != null) {
						tlist.remove(o);
						tlist.add(o);
						integ = (Integer) o[0];
						tagNo = Integer.toString(integ.intValue());
						key = o[1].toString();
						if (tagNo != null) {
							String sid = tagNo;
							if (!AppPreferences.hideTagDetails) {
								Project project = topui.getSessionView().getProject();
								String n = project.getTagsXML(key, true);
								if (n != null && n.length() > 0) {
									sid = sid + " " + n;
								}
							}
							JLabel label = new JLabel(sid);
							label.setHorizontalTextPosition(JLabel.CENTER);
							label.setOpaque(false);
							label.setFont(font);
							label.setForeground(color);
							StyleConstants.setComponent(style, label);
						}

						// The selection end is read again after the first insert instead of
						// reusing cpos2, and the caret moves there before the second tag is
						// inserted.
						cpos2 = textPane.getSelectionEnd();
						textPane.setCaretPosition(cpos2);
						try {
							document.insertString(cpos2, key, style);
						} catch (BadLocationException ex) {
							Logger.getLogger(TargetView.class.getName()).log(
									Level.SEVERE, null, ex);
						}
					}
				}
			}
			document.putProperty("notags", null);
			if (!textPane.isFocusOwner()) {
				textPane.requestFocusInWindow();
			}
		}
	}

	/**
	 * Moves a word one place left past the previous word in textcomp's document, skipping over
	 * spaces, punctuation and whole tags. With right set, the caret first advances to the next
	 * word, so the word after it is moved left past the current one, which moves the current word
	 * right. With a left-moving selection the selection is the word moved; moving right, the
	 * selected word is the one passed over and stays selected. Any failed check returns without
	 * changing the text.
	 */
	public synchronized void transposeWords(boolean right, JTextComponent textcomp) {

		try {
			Document doc = textcomp.getDocument();
			String segment = doc.getText(0, doc.getLength());
			int spos1 = -1;
			int epos1 = -1;
			int spos2 = -1;

			boolean selection = false;
			int selectionLength = -1;
			String word1 = textcomp.getSelectedText();
			if (word1 != null) {
				selection = true;
			}

			int caret;

			if (!right && selection) {
				// word to move
				spos1 = textcomp.getSelectionStart();
				epos1 = textcomp.getSelectionEnd();
				caret = spos1;
			} else if (selection) {
				// move word to the right
				caret = textcomp.getSelectionEnd();
				spos2 = textcomp.getSelectionStart();
				word1 = null;
				// One more than the selected span, counting the space that will follow the moved
				// word, so the reselected range below covers exactly the original word.
				selectionLength = caret - spos2 + 1;
			} else {
				caret = textcomp.getCaretPosition();
			}

			if (caret < segment.length()) {
				char cc = segment.charAt(caret);
				// A caret on a '<' steps back off the tag; when moving a selection right, the
				// method stops if a '>' follows, since the next item is a tag.
				if (cc == '<') {
					if (!right || !selection) {
						caret--;
					} else {
						int ccc = segment.indexOf('>', caret);
						if (ccc != -1) {
							return;
						}
					}
				}
			}

			// avoid punctuation
			if (right) {
				// If there is no next word the caret becomes the text length, which ends a move to
				// the right just below.
				try {
					caret = Utilities.getNextWord(textcomp, caret);
					char cc = segment.charAt(caret);
					if (isPunctuation(cc)) {
						caret = Utilities.getNextWord(textcomp, caret);
					}
				} catch (BadLocationException ex) {
					caret = segment.length();
				}
			}
			if (caret == segment.length()) {
				if (right) {
					return;
				}
				caret--;
			}
			if (caret < 0) {
				return;
			}

			// the caret could not be on a tag at start, go to first word start
			int sseg = Utilities.getWordStart(textcomp, caret);
			// Steps back before the word: while the character there is '>', it jumps before the
			// matching '<'. Reaching offset 0 this way means only tags precede the word, and
			// nothing is moved.
			if (sseg != 0) {
				sseg -= 1;
				char c = segment.charAt(sseg);
				while (c == '>') {
					int orgcaret = sseg - 2;
					while (orgcaret >= 0) {
						if (segment.charAt(orgcaret) == '<') {
							break;
						}
						orgcaret--;
					}
					if (orgcaret <= 0) {
						sseg = 0;
						break;
					}
					sseg = orgcaret - 1;
					c = segment.charAt(sseg);
				}
				if (sseg == 0) {
					return;
				}
			} else {
				// A word starting at offset 0 has nothing before it, so the caret moves on and the
				// following word is the one moved left.
				caret = Utilities.getNextWord(textcomp, caret);
			}

			if (caret < 0) {
				return;
			}

			char c = '\0';
			// Walks left off spaces, punctuation and '<' to the last letter of the word to move; a
			// '>' there is a tag, so the move is abandoned.
			while (caret != -1) {
				c = segment.charAt(caret);
				if (!Character.isSpaceChar(c) && !isPunctuation(c) && c != '<') {
					break;
				}
				caret--;
			}
			if (c == '>') {
				return;
			}
			if (caret < 0) {
				return;
			}
			if (caret > 0) {
				c = segment.charAt(caret - 1);
				if (c == '>') {
					return;
				}
			}

			// Without a left-moving selection, the word to move is the one around caret.
			if (spos1 == -1 || epos1 == -1) {
				spos1 = Utilities.getWordStart(textcomp, caret);
				epos1 = Utilities.getWordEnd(textcomp, caret);
			}
			// From just before the word to move, skips spaces, punctuation and whole tags
			// leftwards to the word it will be placed before; spos2 becomes that word's start.
			caret = spos1 - 1;
			if (caret < 0) {
				return;
			}
			while (caret != -1) {
				c = segment.charAt(caret);
				if (!Character.isSpaceChar(c) && !isPunctuation(c) && c != '<') {
					break;
				}
				caret--;
			}
			if (caret < 0) {
				return;
			}
			c = segment.charAt(caret);
			while (c == '>') {
				int orgcaret = caret - 2;
				while (orgcaret >= 0) {
					if (segment.charAt(orgcaret) == '<') {
						break;
					}
					orgcaret--;
				}
				if (orgcaret <= 0) {
					caret = 0;
					break;
				}
				caret = orgcaret - 1;
				c = segment.charAt(caret);
			}
			if (caret < 0) {
				return;
			}
			while (caret != -1) {
				c = segment.charAt(caret);
				if (!Character.isSpaceChar(c) && !isPunctuation(c) && c != '<') {
					break;
				}
				caret--;
			}
			if (caret < 0) {
				return;
			}
			if (spos2 == -1) {
				spos2 = Utilities.getWordStart(textcomp, caret);
			}
			if (word1 == null) {
				word1 = doc.getText(spos1, epos1 - spos1);
			}

			// A space before the moved word is removed with it so no double space is left. E.g.
			// "one two" with the caret in "two": "two" and its leading space go, leaving "one",
			// and "two " is inserted at 0 to give "two one".
			if (spos1 > 0) {
				c = segment.charAt(spos1 - 1);
				if (Character.isSpaceChar(c)) {
					doc.remove(spos1 - 1, epos1 - spos1 + 1);
				} else {
					doc.remove(spos1, epos1 - spos1);
				}
			} else {
				doc.remove(spos1, epos1 - spos1);
			}
			if (spos2 == 0) {
				c = segment.charAt(0);
				char c2 = word1.charAt(0);
				if (Character.isUpperCase(c)) {
					// upper case adjustment
					word1 = word1.substring(0, 1).toUpperCase()
							+ word1.substring(1);
					if (Character.isLowerCase(c2)) {
						c = Character.toLowerCase(c);
						doc.remove(spos2, 1);
						doc.insertString(spos2, Character.toString(c), null);
					}
				}
			}
			// spos2 lies before the removed span, so it is still a valid offset after the removal.
			doc.insertString(spos2, word1 + " ", null);
			// A left move reselects the moved word at its new place; a right move reselects the
			// word that was passed over, now after the inserted word and its space.
			if (selection) {
				if (!right) {
					textcomp.setSelectionStart(spos2);
					textcomp.setSelectionEnd(spos2 + word1.length());
				} else {
					textcomp.setSelectionStart(spos2 + word1.length() + 1);
					textcomp.setSelectionEnd(spos2 + word1.length()
							+ selectionLength);
				}
			} else {
				if (!right) {
					textcomp.setCaretPosition(spos2 + word1.length());
				}
			}
		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,
					null, ex);
		}

	}

	/**
	 * Inserts s at the source pane's caret when that pane owns focus, otherwise at the target
	 * caret.
	 */
	public void insertUnicodeCharacters(String s) {
		StyledDocument sdoc;
		int cp;
		if (topui.getSourcePane().isFocusOwner()) {
			sdoc = topui.getSourcePane().getStyledDocument();
			cp = topui.getSourcePane().getCaretPosition();
		} else {
			sdoc = textPane.getStyledDocument();
			cp = textPane.getCaretPosition();
		}

		try {
			sdoc.insertString(cp, s, null);
		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,
					null, ex);
		}

	}

	/**
	 * surroundChars is a template in which the first 'S' stands for the text: what precedes it
	 * becomes the prefix and what follows it the suffix, e.g. "«S»" wraps the selection, or the
	 * word at the caret, in « and ». Without an 'S' nothing is inserted.
	 */
	public void surroundWithCharacters(String surroundChars) {
		String prefix = null;
		String suffix = null;
		if (surroundChars.length() > 0) {
			int i = surroundChars.indexOf('S');
			if (i != -1) {
				prefix = surroundChars.substring(0, i);
				suffix = surroundChars.substring(i + 1);
			}
		}

		try {
			int spos = -1;
			int epos = -1;
			String s = textPane.getSelectedText();
			if (s != null) {
				spos = textPane.getSelectionStart();
				epos = textPane.getSelectionEnd();
			} else {
				int cp = textPane.getCaretPosition();
				if (cp != -1) {
					spos = Utilities.getWordStart(textPane, cp);
					epos = Utilities.getWordEnd(textPane, cp);
				}
			}
			StyledDocument doc = textPane.getStyledDocument();
			if (spos != -1 && prefix != null) {
				doc.insertString(spos, prefix, null);
				// The prefix shifts the word's end by its own length, so the suffix still lands
				// after the word.
				epos = epos + prefix.length();
			}
			if (epos != -1 && suffix != null) {
				doc.insertString(epos, suffix, null);
				final int caretPosition = epos + suffix.length();
				// Deferred to the event queue, leaving the caret just after the suffix.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textPane.setCaretPosition(caretPosition);
					}
				});
			}

		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,null, ex);
		}
	}

	/**
	 * Normalises spacing around the text just inserted, which is taken to end at the caret and to
	 * be insertLength characters long. A space is added before it when a letter or digit touches
	 * its start and after it when one touches its end. Then spaces are dropped at offset 0 when
	 * the source does not start with one, and before another space, punctuation other than '"', or
	 * a closing bracket, and one trailing space is cut. The document is rewritten only if
	 * something changed, with the caret kept among the same characters.
	 */
	public void autoAdjustSpacing() {
		try {
			int cpos = textPane.getCaretPosition();
			// E.g. "Helloworld" just after inserting "world" (5 characters) with the caret at 10
			// gives insOff 5; 'o' precedes it, so a space goes in, the caret becomes 11 and the
			// text "Hello world".
			int insOff = cpos - insertLength;
			boolean adjust = false;
			int docLen = document.getLength();
			StringBuilder text = new StringBuilder(document.getText(0, docLen));
			if (insOff > 0) {
				char c = text.charAt(insOff - 1);
				if (Character.isLetterOrDigit(c)) {
					text.insert(insOff, ' ');
					insOff++;
					adjust = true;
					cpos ++;
				}
			}
			// endOff indexes the builder, which already holds any space added before the
			// insertion.
			int endOff = insOff + insertLength;
			if (docLen > endOff) {
				char c = text.charAt(endOff);
				if (Character.isLetterOrDigit(c)) {
					text.insert(endOff, ' ');
					adjust = true;
				}
			}

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);

				if (c == ' ') {
					if (i == 0) {
						// Only offset 0 consults the source, which must then hold at least one
						// character, or getText throws and the whole adjustment is abandoned and
						// logged.
						String firstSourceChar = topui.getSourcePane().getDocument().getText(0, 1);
						if (firstSourceChar.charAt(0) != ' ') {
							if (i < cpos) {
								cpos--;
							}
							adjust = true;
							continue;
						}
					}

					int j = i + 1;
					if (j < text.length()) {
						char cc = text.charAt(j);
						// Each dropped space before the caret moves the caret one left; e.g. "Hi ,
						// there" becomes "Hi, there".
						if (cc == ' ' || isPunctuation(cc) || (cc == ')' || cc == ']' || cc == '}')) {
							if (cc != '"') {
								adjust = true;
								if (i < cpos) {
									cpos--;
								}
								continue;
							}
						}
					}
				}
				sb.append(c); 
			}

			if (adjust) {
				// Only one trailing space is removed.
				if (sb.charAt(sb.length() - 1) == ' ') {
					sb.deleteCharAt(sb.length() - 1);
				}
				final int caretPosition = cpos;
				undoHandler.compoundEditEnd(false);
				document.remove(0, docLen);
				undoHandler.compoundEditEnd(false);
				document.insertString(0, sb.toString(), null);

				// The caret is clamped to the new document length, deferred to the event queue.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						int len = document.getLength();
						if (caretPosition < len) {
							textPane.setCaretPosition(caretPosition);
						} else {
							textPane.setCaretPosition(len);
						}
					}
				});

			}
		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
		}
	}


	/**
	 * Makes the target begin with the same run of non-word characters as the source, matched with
	 * \A\W+ in Unicode mode, so letters and digits of any script end the run and spaces belong to
	 * it. E.g. source "¿Qué?" and target "What?" give "¿What?". If the source has no leading run,
	 * any leading run in the target is removed.
	 */
	public void adjustStartPunctuation() {
		try {
			Pattern p = Pattern.compile("\\A\\W+", Pattern.UNICODE_CHARACTER_CLASS);
			Document sdoc = topui.getSourcePane().getDocument();
			Document tdoc = textPane.getStyledDocument();

			String source = sdoc.getText(0, sdoc.getLength());
			String target = tdoc.getText(0, tdoc.getLength());

			Matcher m = p.matcher(source);
			if (m.find()) {
				String f = m.group();
				String ff = "";
				m = p.matcher(target);
				if (m.find()) {
					ff = m.group();
				}

				if (!f.equals(ff)) {
					if (ff.length() > 0) {
						tdoc.remove(0, ff.length());
					}
					tdoc.insertString(0, f, null);
				}
			} else {
				m = p.matcher(target);
				if (m.find()) {
					String f = m.group();
					tdoc.remove(0, f.length());
				}
			}

		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	/**
	 * Makes the target end with the source's trailing punctuation. Each text's trailing \W+ run is
	 * cut to what follows its last '>', '"', ')', ']' or '}', so closing tags, quotes and brackets
	 * stay in place and only the marks after them are compared. E.g. source "Stop!" and target
	 * "Halt." give "!" and ".", so the "." is replaced by "!". Without a trailing run in the
	 * source, the target's cut run is removed.
	 */
	public void adjustEndPunctuation() {
		Document sdoc = topui.getSourcePane().getDocument();
		Document tdoc = textPane.getStyledDocument();

		try {
			String source = sdoc.getText(0, sdoc.getLength());
			String target = tdoc.getText(0, tdoc.getLength());

			Pattern p = Pattern.compile("\\W+\\z", Pattern.UNICODE_CHARACTER_CLASS);
			Matcher m = p.matcher(source);
			if (m.find()) {
				String f = m.group();
				char[] ch = f.toCharArray();
				// Scans from the end for the last closing character; e.g. the run ")." is cut to
				// ".".
				for (int i = ch.length - 1; i >= 0; i--) {
					char c = ch[i];
					if (c == '>' || c == '"' || c == ')' || c == ']' || c == '}') {
						f = f.substring(i + 1);
						break;
					}
				}
				String ff = "";
				m = p.matcher(target);
				if (m.find()) {
					ff = m.group();
					ch = ff.toCharArray();
					for (int i = ch.length - 1; i >= 0; i--) {
						char c = ch[i];
						if (c == '>' || c == '"' || c == ')' ||  c == ']'|| c =='}'){
							ff = ff.substring(i + 1);
							break;
						}
					}
				}

				if (!f.equals(ff)) {
					if (ff.length() > 0) {
						tdoc.remove(tdoc.getLength() - ff.length(), ff.length());
					}
					tdoc.insertString(tdoc.getLength(), f, null);
					return;
				}
			}
			else {
				m = p.matcher(target);
				if (m.find()) {
					String f = m.group();
					
					char[] ch = f.toCharArray();
					for (int i = ch.length - 1; i >= 0; i--) {
						char c = ch[i];
						if (c == '>' || c == '"' || c == ')' || c == ']' || c == '}') {
							f = f.substring(i + 1);
							break;
						}
					}

					if (f.length() > 0) {
						tdoc.remove(tdoc.getLength() - f.length(), f.length());
					}
					return;
				}

				
			}
		} catch (BadLocationException ex) {
			Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
		}
	}



	/**
	 * Comma, full stop, !, ?, colon, semicolon, double quote and the ideographic full stop;
	 * brackets and apostrophes do not count.
	 */
	private boolean isPunctuation(char c) {

		return (c == ',' || c == '.' || c == '!' || c == '?' || c == ':'
				|| c == ';' || c == '"' || c == '\u3002');
	}

	/**
	 * Grows the pane font by one point, e.g. 14 to 15, stores the size in the preferences, and
	 * merges the family and size into every character of the document through the input attributes
	 * so styled runs resize too.
	 */
	public void plusFont() {
		if (textPane != null) {
			Font font = textPane.getFont();
			float size = (float) (font.getSize() + 1.0);
			font = font.deriveFont(size);
			textPane.setFont(font);
			AppPreferences.tfontsize = (int)size;

			MutableAttributeSet attr = textPane.getInputAttributes();
			StyleConstants.setFontFamily(attr, font.getFamily());
			StyleConstants.setFontSize(attr, font.getSize());
			StyledDocument doc = textPane.getStyledDocument();
			doc.setCharacterAttributes(0, doc.getLength(), attr, false);
		}
	}

	/**
	 * Same as plusFont but one point smaller; nothing here holds the size at a minimum.
	 */
	public void minusFont() {
		if (textPane != null) {
			Font font = textPane.getFont();
			float size = (float) (font.getSize() - 1.0);
			font = font.deriveFont(size);
			textPane.setFont(font);
			AppPreferences.tfontsize = (int)size;
			MutableAttributeSet attr = textPane.getInputAttributes();
			StyleConstants.setFontFamily(attr, font.getFamily());
			StyleConstants.setFontSize(attr, font.getSize());
			StyledDocument doc = textPane.getStyledDocument();
			doc.setCharacterAttributes(0, doc.getLength(), attr, false);
		}
	}

	/**
	 * Acts only when the locale's direction differs from the pane's, recording right-to-left in
	 * the preferences. The orientation is applied to the pane's grandparent, the scroll pane, so
	 * the viewport and scroll bars follow.
	 */
	public void setTextComponentOrientation(Locale loc) {
		if (textPane != null) {
			ComponentOrientation o = ComponentOrientation.getOrientation(loc);
			ComponentOrientation co = textPane.getComponentOrientation();
			if (o.isLeftToRight() != co.isLeftToRight()) {
				AppPreferences.RTLTarget = !o.isLeftToRight();
				textPane.getParent().getParent().applyComponentOrientation(o);
				revalidate();
				repaint();
			}
		}
	}

	/**
	 * Replaces every match of p in the target with r and rewrites the document only if there was
	 * at least one match. r goes through appendReplacement, so $ and backslash in it act as group
	 * references and escapes.
	 */
	public void replaceText(Pattern p, String r) {

		int len = document.getLength();
		if (len > 0) {
			try {
				String t = document.getText(0, len);
				Matcher ma = p.matcher(t);
				StringBuffer sb = new StringBuffer();
				boolean found = false;
				while (ma.find()) {
					// With case preservation on, XMLHelper.adaptCase shapes the replacement after
					// the case of the matched text.
					if (AppPreferences.preserveCaseWithReplacement) {
						String key = ma.group();
						String f = XMLHelper.adaptCase(key, r);
						if (!f.equals(r)) {
							ma.appendReplacement(sb, f);
						} else {
							ma.appendReplacement(sb, r);
						}
					} else {
						ma.appendReplacement(sb, r);
					}
					found = true;
				}
				if (found) {
					ma.appendTail(sb);
					String s = sb.toString();
					document.remove(0, len);
					document.insertString(0, s, null);
				}
			} catch (BadLocationException ex) {
				Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE,null,ex);
			}

		}
	}

}
