/*
 * Builds a modal settings dialog where the user opens each AI service's API settings, picks the
 * source and target languages and edits the main prompt, the document context and extra
 * instructions for the AI. The two language combo boxes are static and shared with the main
 * window's toolbar. The constructor takes them out of that toolbar, and closeDialog puts them back
 * at indices 0 and 2. Escape, the window close box and OK all go through closeDialog. Picking a
 * language writes its code into AppPreferences at once through item listeners, while OK copies the
 * text areas into AppPreferences, reapplies the language pair and closes. Static helpers also
 * derive short prompt titles and format keyboard shortcuts as text.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import melbetix.ai.AIService;
import melbetix.ai.chatgpt.ChatGPT;
import melbetix.ai.claude.Claude;
import melbetix.ai.deepl.DeepL;
import melbetix.ai.gemini.Gemini;
import melbetix.ui.UITools;

/**
 * Reset, OK and Help are handled by this class's own actionPerformed, which tells them apart by
 * event source; the API buttons and the swap button have their own anonymous listeners.
 */
public class Options extends JDialog implements ActionListener {
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButton3;
	private JButton jButton4;
	private JButton apiButton1;	
	private JButton apiButton2;	
	private JButton apiButton3;		
	private JButton apiButton4;							

	/**
	 * Owning main window; it supplies the toolbar holding the language combos, the current AI
	 * service, the document context and the preference reset.
	 */
	public MainView topui;
	/**
	 * Static so that setLanguages builds it only once and every dialog and the main toolbar share
	 * one instance; a Swing component has one parent at a time, so it moves between the toolbar
	 * and this dialog.
	 */
	public static JComboBox comboSL;
	public static JComboBox comboTL;
	private JButton langPairButton;
    private JTextPane assistantArea = null;
    private JTextPane contextArea = null;
    private JTextPane mainPromptArea = null;
    /**
     * Container whose buttons shortcutsToHTML turns into table rows.
     */
    private JPanel gridKeyMap;
    /**
     * Keyed by menu item text, filled by createKeyStrokeButton; two items with the same text leave
     * only the later button in the map.
     */
    private Map<String, JButton> buttonMap;

	/** Creates the Options dialog */
	public Options(MainView owner, String title, int tab) {

		// Modal: while the dialog is shown, input to the owner is blocked until closeDialog hides
		// and disposes it.
		super(owner, title, true);

		topui = owner;

		setResizable(true);
		JPanel mainPanel = new JPanel();
		Border border = BorderFactory.createEmptyBorder(10, 20, 0, 20);
		mainPanel.setBorder(border);

		mainPanel.setLayout(new SpringLayout());

		Border baseBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
		TitledBorder titleBorder = BorderFactory.createTitledBorder(baseBorder, "<html>My API key</html>",
				TitledBorder.LEFT, TitledBorder.ABOVE_TOP);
		Border empty = new EmptyBorder(10, 0, 5, 0);
		border = BorderFactory.createCompoundBorder(empty, titleBorder);

		apiButton1 = new JButton("ChatGPT API settings");
		apiButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If the running service is already a ChatGPT, its settings are edited on that
				// live instance; otherwise a new ChatGPT object is created just for this call.
				AIService ai = topui.getResourceView().getAIService();
				ChatGPT chatGPT;
				if (ai == null || !(ai instanceof ChatGPT))
					chatGPT = new ChatGPT();
				else
					chatGPT = (ChatGPT) ai;
				chatGPT.setOptions(Options.this);
			}
		});

		apiButton2 = new JButton("Claude API settings");
		apiButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AIService ai = topui.getResourceView().getAIService();
				Claude claude;
				if (ai == null || !(ai instanceof Claude))
					claude = new Claude();
				else
					claude = (Claude) ai;
				claude.setOptions(Options.this);
			}
		});

		apiButton3 = new JButton("Gemini API settings");
		apiButton3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AIService ai = topui.getResourceView().getAIService();
				Gemini gemini;
				if (ai == null || !(ai instanceof Gemini))
					gemini = new Gemini();
				else
					gemini = (Gemini) ai;
				gemini.setOptions(Options.this);
			}
		});

		apiButton4 = new JButton("DeepL API settings");
		apiButton4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AIService ai = topui.getResourceView().getAIService();
				DeepL deepl;
				if (ai == null || !(ai instanceof DeepL))
					deepl = new DeepL();
				else
					deepl = (DeepL) ai;
				// Records whether the DeepL key was empty before the settings dialog, so the
				// toolbar change below happens only when setOptions has stored a key where there
				// was none.
				boolean uiChange = false;
				if (AppPreferences.deepLAPIKey == null || AppPreferences.deepLAPIKey.length() == 0)
					uiChange = true;

				deepl.setOptions(Options.this);

				// a DeepL key was entered for the first time: show the services toolbar
				if (uiChange) {	
					if (AppPreferences.deepLAPIKey != null && AppPreferences.deepLAPIKey.length() > 0) {
						// Leaving compact view is handed to setCompactView; otherwise the services
						// toolbar is set directly and the frame revalidated and repainted so it
						// shows at once.
						if (AppPreferences.compactView) {
							AppPreferences.compactView = false;	
							topui.setCompactView(AppPreferences.compactView);
						} else {
							topui.setServicesToolBar();
							topui.revalidate();
							topui.repaint();
						}
					}
				}
			}
		});

		JPanel servicesPanel = new JPanel();
		// Two rows by two columns with 5 px gaps, filled in the order the four buttons are added.
		servicesPanel.setLayout(new GridLayout(2, 2, 5, 5));
		servicesPanel.add(apiButton1);
		servicesPanel.add(apiButton2);
		servicesPanel.add(apiButton3);
		servicesPanel.add(apiButton4);

		mainPanel.add(servicesPanel);

		JPanel languagesGrid = new JPanel();
		languagesGrid.setLayout(new SpringLayout());

		JPanel languagesPanel = new JPanel();
		titleBorder = BorderFactory.createTitledBorder(baseBorder, "<html>Source and target languages</html>",
				TitledBorder.LEFT, TitledBorder.ABOVE_TOP);
		empty = new EmptyBorder(20, 0, 0, 0);
		border = BorderFactory.createCompoundBorder(empty, titleBorder);
		languagesPanel.setBorder(border);
		languagesPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		languagesPanel.add(languagesGrid);

		langPairButton = new JButton("\u21C4");

		Font font = langPairButton.getFont();
		// Enlarges the swap button's glyph by 2 points, e.g. a 12 pt default font becomes 14 pt.
		float fsize = font.getSize2D() + 2;
		font = font.deriveFont(fsize);
		langPairButton.setFont(font);
		langPairButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				String src = (String) comboSL.getSelectedItem();
				String trg = (String) comboTL.getSelectedItem();
				// Both combos must have a selection to swap. Each setSelectedItem fires that
				// combo's item listener, so the preference codes are updated at once: first the
				// source takes the old target, then the target takes the old source.
				if (src != null && trg != null) {
					comboSL.setSelectedItem(trg);
					comboTL.setSelectedItem(src);

				}
			}
		});

		langPairButton.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
				.getString("CLICK HERE TO SWITCH LANGUAGES"));
		// Creates the combos only on the first call; later dialogs reuse the same combos with
		// their current selection.
		setLanguages();
		// the language combos are borrowed from the main toolbar while the dialog is open
		JToolBar bar = topui.getToolBar();
		// closeDialog adds these two back at toolbar indices 0 and 2, so the toolbar must still
		// hold them when the dialog is closed.
		bar.remove(comboSL);
		bar.remove(comboTL);
		languagesGrid.add(comboSL);
		languagesGrid.add(langPairButton);
		languagesGrid.add(comboTL);
		// One row of three cells: source combo, swap button and target combo, with a 5 px
		// horizontal gap.
		UITools.makeCompactGrid(languagesGrid, 1, 3, 0, 0, 5, 0);
		mainPanel.add(languagesPanel);

		mainPromptArea = new JTextPane();
		// Edits prompt slot M1; OK writes the trimmed text back to that same slot.
		mainPromptArea.setText(AppPreferences.chatGPTPromptM1);
		mainPromptArea.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
		mainPromptArea.setMargin(new Insets(3, 3, 3, 3));
		JScrollPane jScrollPane = new JScrollPane(mainPromptArea);
		jScrollPane.setPreferredSize(new Dimension(600, 100));

		jScrollPane.setOpaque(false);
		titleBorder = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0),
				"<html>Main prompt</html>", TitledBorder.LEFT, TitledBorder.ABOVE_TOP);
		empty = new EmptyBorder(10, 0, 0, 0);
		border = BorderFactory.createCompoundBorder(empty, titleBorder);
		jScrollPane.setBorder(border);

		// applyComponentOrientation also reaches the components inside the scroll pane, so the
		// text pane is laid out right to left as well.
		if (AppPreferences.RTLSource) {
			jScrollPane.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}

		mainPanel.add(jScrollPane);

		// A non-empty context from the open document replaces the stored system prompt before the
		// area is filled, so the area shows the document's own context.
		String sf = topui.getDocumentContext();
		if (sf.length() > 0) {
			AppPreferences.chatGPTPromptSystem = sf;
		}
		contextArea = new JTextPane();
		contextArea.setText(AppPreferences.chatGPTPromptSystem);
		contextArea.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));

		contextArea.setMargin(new Insets(3, 3, 3, 3));
		jScrollPane = new JScrollPane(contextArea);
		jScrollPane.setPreferredSize(new Dimension(600, 125));

		jScrollPane.setOpaque(false);
		titleBorder = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0),
				"<html>Context of the document to be translated</html>", TitledBorder.LEFT, TitledBorder.ABOVE_TOP);
		empty = new EmptyBorder(20, 0, 0, 0);
		border = BorderFactory.createCompoundBorder(empty, titleBorder);
		jScrollPane.setBorder(border);

		if (AppPreferences.RTLSource) {
			jScrollPane.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}
		mainPanel.add(jScrollPane);

		JLabel systemLabel = new JLabel();
		font = systemLabel.getFont();
		font = font.deriveFont(Font.ITALIC);
		systemLabel.setFont(font);
		systemLabel.setText(
				" (e.g. 'A news article', 'A patent in electronics', 'A scientific publication in biology')");
		mainPanel.add(systemLabel);

		assistantArea = new JTextPane();
		assistantArea.setPreferredSize(new Dimension(800, 80));
		assistantArea.setText(AppPreferences.chatGPTPromptAssistant);
		assistantArea.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));

		assistantArea.setMargin(new Insets(3, 3, 3, 3));
		JLabel assistantLabel = new JLabel();

		font = assistantLabel.getFont();
		font = font.deriveFont(Font.ITALIC);
		assistantLabel.setFont(font);
		assistantLabel.setText(
				" (e.g. 'Use a formal style', 'Write out any numerals', 'Include only the translation and nothing else')");

		JScrollPane jScrollPane2 = new JScrollPane(assistantArea);
		jScrollPane2.setPreferredSize(new Dimension(600, 125));

		jScrollPane2.setOpaque(false);

		titleBorder = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0),
				"<html>Additional instructions to AI</html>", TitledBorder.LEFT, TitledBorder.ABOVE_TOP);
		empty = new EmptyBorder(20, 0, 0, 0);
		border = BorderFactory.createCompoundBorder(empty, titleBorder);
		jScrollPane2.setBorder(border);

		if (AppPreferences.RTLSource) {
			jScrollPane2.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}

		mainPanel.add(jScrollPane2);
		mainPanel.add(assistantLabel);

		jButton2 = new JButton();
		jButton2.setText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("RESET"));
		jButton2.addActionListener(this);

		jButton3 = new JButton();
		jButton3.setText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK"));
		jButton3.addActionListener(this);

		jButton4 = new JButton();
		jButton4.setText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("HELP"));
		jButton4.addActionListener(this);

		JPanel buttonsPanel = new JPanel();

		buttonsPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

		buttonsPanel.add(jButton3);
		buttonsPanel.add(jButton4);
		buttonsPanel.add(jButton2);

		// Seven rows in one column, one per child of mainPanel in order: services, languages, main
		// prompt, context, its example label, instructions, its example label. Adding a child to
		// mainPanel means raising this row count too.
		UITools.makeCompactGrid(mainPanel, 7, 1, 0, 0, 0, 0);

		JPanel con = (JPanel) getContentPane();

		con.add(mainPanel, BorderLayout.NORTH);
		con.add(buttonsPanel, BorderLayout.SOUTH);

		// Bound on the content pane for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the focused
		// component's own bindings win: Enter inside a text pane still inserts a newline, and
		// elsewhere it clicks OK.
		con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
			public void actionPerformed(ActionEvent evt) {
				jButton3.doClick();
			}
		});
		con.getActionMap().put("ESC", new AbstractAction("ESC") {
			public void actionPerformed(ActionEvent evt) {
				closeDialog();
			}
		});
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
		con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

		// Routes the close box through closeDialog, so the combos go back to the toolbar and the
		// size is saved.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});

	}

	/**
	 * Builds both combos lazily, guarded by the null check, so later calls change nothing. Working
	 * languages are stored pipe-separated: "English|French" gives two names, each inserted at
	 * index 0, so the list starts French, English, then an empty separator at index 2, then every
	 * name from LanguageCodes.
	 */
	public static void setLanguages() {

		if (comboSL == null || comboTL == null) {

			String[] wlangs = null;
			if (AppPreferences.workingLanguages != null && AppPreferences.workingLanguages.length() > 0) {
				wlangs = AppPreferences.workingLanguages.split("\\|");
				LanguageCodes.updateCurrentLangNames(wlangs);
			}

			String[] langs = LanguageCodes.getNames();

			comboSL = new JComboBox(langs);

			// working languages go on top, followed by an empty separator entry
			if (wlangs != null && wlangs.length > 0) {
				for (int i = 0; i < wlangs.length; i++) {
					String lang = wlangs[i];
					comboSL.insertItemAt(lang, 0);
				}
				comboSL.insertItemAt("", wlangs.length);
			}

			// The stored language code is turned into its display name; if no name is found, the
			// selection is left as the model set it.
			if (AppPreferences.fileSLang != null && AppPreferences.fileSLang.length() > 0) {
				String s = LanguageCodes.getName(AppPreferences.fileSLang);
				if (s != null)
					comboSL.setSelectedItem(s);
			}

			// Attached after the initial selection, so preselecting the saved language does not
			// write back to the preferences or call LanguagePairSetup.
			comboSL.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// A change fires a DESELECTED and a SELECTED event; only the second is
					// handled. The empty separator skips the code update but still runs the rest,
					// handing "" to DeepL as the source name.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						String src = (String) comboSL.getSelectedItem();
						if (src != null) {
							if (src.length() > 0) {
								String s = LanguageCodes.getCode(src);
								if (!s.equals(AppPreferences.fileSLang)) {
									AppPreferences.fileSLang = s;
								}
							}
							AppPreferences.workingLanguages = LanguageCodes.currentLangNamesToString();
							LanguagePairSetup.setSourceLanguage();
							// DeepL is given the display names, not the language codes stored in
							// fileSLang.
							AppPreferences.deepLSourceLanguage = src;
							if (ResourceView.deepL != null)
								ResourceView.deepL.setLanguagePair(AppPreferences.deepLSourceLanguage,
										AppPreferences.deepLTargetLanguage);
						}
					}
				}
			});

			// Built from the same name array with the same working-language ordering and separator
			// as the source combo.
			comboTL = new JComboBox(langs);

			if (wlangs != null && wlangs.length > 0) {
				for (int i = 0; i < wlangs.length; i++) {
					String lang = wlangs[i];
					comboTL.insertItemAt(lang, 0);
				}
				comboTL.insertItemAt("", wlangs.length);
			}

			if (AppPreferences.fileTLang != null && AppPreferences.fileTLang.length() > 0) {
				String s = LanguageCodes.getName(AppPreferences.fileTLang);
				if (s != null)
					comboTL.setSelectedItem(s);
			}

			comboTL.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Mirrors the source listener: updates fileTLang, working languages, the pair
					// setup and DeepL's target name.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						String trg = (String) comboTL.getSelectedItem();
						if (trg != null) {
							if (trg.length() > 0) {
								String s = LanguageCodes.getCode(trg);
								if (!s.equals(AppPreferences.fileTLang)) {
									AppPreferences.fileTLang = s;
								}
							}
							AppPreferences.workingLanguages = LanguageCodes.currentLangNamesToString();
							LanguagePairSetup.setTargetLanguage();
							AppPreferences.deepLTargetLanguage = trg;
							if (ResourceView.deepL != null)
								ResourceView.deepL.setLanguagePair(AppPreferences.deepLSourceLanguage,
										AppPreferences.deepLTargetLanguage);
						}
					}
				}
			});

		}

	}

	/**
	 * One title per stored prompt slot M1 to M12, in slot order; "Prompt n" is the fallback for
	 * slot n when its prompt gives no title.
	 */
	public static String[] getShortPrompts() {

		String[] defaultMessages = new String[] {

				getPromptTitle(AppPreferences.chatGPTPromptM1, "Prompt 1"),
				getPromptTitle(AppPreferences.chatGPTPromptM2, "Prompt 2"),
				getPromptTitle(AppPreferences.chatGPTPromptM3, "Prompt 3"),
				getPromptTitle(AppPreferences.chatGPTPromptM4, "Prompt 4"),
				getPromptTitle(AppPreferences.chatGPTPromptM5, "Prompt 5"),
				getPromptTitle(AppPreferences.chatGPTPromptM6, "Prompt 6"),
				getPromptTitle(AppPreferences.chatGPTPromptM7, "Prompt 7"),
				getPromptTitle(AppPreferences.chatGPTPromptM8, "Prompt 8"),
				getPromptTitle(AppPreferences.chatGPTPromptM9, "Prompt 9"),
				getPromptTitle(AppPreferences.chatGPTPromptM10, "Prompt 10"),
				getPromptTitle(AppPreferences.chatGPTPromptM11, "Prompt 11"),
				getPromptTitle(AppPreferences.chatGPTPromptM12, "Prompt 12")

		};

		return defaultMessages;
	}

	/** Title from the *starred* parts of a prompt, else its first word, else the default. */
	private static String getPromptTitle(String s, String def) {

		// j holds the start just after an opening star, or -1 when no starred part is open. A
		// closing star appends s[j,k) and resets j. For "Translate *legal* text *now*", the stars
		// at 10 and 16 append "legal" and those at 23 and 27 append "now", giving "legalnow". A
		// final unmatched star is ignored, and "**" adds nothing.
		int j = -1;
		int k = s.indexOf("*");
		StringBuilder sb = new StringBuilder();
		while (k != -1) {
			if (k > 0 && j != -1) {
				String t = s.substring(j, k);
				sb.append(t);
				j = -1;
			} else
				j = k + 1;
			k = s.indexOf("*", k + 1);
		}

		String t;
		// Without starred text the title is the text before the first space, e.g. "Translate the
		// text" gives "Translate"; a text with no space is used whole, and only an empty prompt
		// falls back to the default.
		if (sb.length() == 0) {
			int i = s.indexOf(" ");
			if (i != -1)
				t = s.substring(0, i);
			else if (s.length() > 0)
				t = s;
			else
				t = def;
		} else {
			// Only a title built from starred parts has its first letter capitalised, so
			// "legalnow" becomes "Legalnow".
			char lower = sb.charAt(0);
			if (Character.isLowerCase(lower)) {
				char upper = Character.toUpperCase(lower);
				sb.setCharAt(0, upper);
			}
			t = sb.toString();
		}
		return t;
	}

	/**
	 * Stores the prompt only when the default slot index is 0, i.e. slot M1; other indices leave
	 * every slot unchanged.
	 */
	public static void setDefaultPrompt(String s) {
		if (AppPreferences.chatGPTDefaultPromptIndex == 0)
			AppPreferences.chatGPTPromptM1 = s;
	}

	private String getDefaultPrompt() {
		String[] defaultMessages = new String[] {

				AppPreferences.chatGPTPromptM1,

		};

		// A null or empty prompt in the chosen slot falls back to M1.
		String s = defaultMessages[AppPreferences.chatGPTDefaultPromptIndex];
		if (s == null || s.length() == 0)
			s = AppPreferences.chatGPTPromptM1;
		return s;
	}

	/**
	 * The one exit path for Escape, the close box and OK. comboSL is inserted first, so index 2
	 * for comboTL already counts it.
	 */
	void closeDialog() {
		// give the language combos back to the main toolbar
		JToolBar bar = topui.getToolBar();
		bar.add(comboSL, 0);
		bar.add(comboTL, 2);
		bar.revalidate();
		bar.repaint();

		// The dialog's current size is kept in preferences when it closes.
		AppPreferences.prefWidth = getWidth();
		AppPreferences.prefHeigth = getHeight();

		setVisible(false);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == jButton1) {
			closeDialog();

		} else if (e.getSource() == jButton2) {
			// Only a YES answer resets the preferences; the dialog stays open in either case.
			int i = topui.showMelbetixConfirmDialog(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
					.getString("RESET SETTINGS"), "Melbetix Message");
			if (i == JOptionPane.YES_OPTION)
				topui.resetPreferences();
		} else if (e.getSource() == jButton3) {
			// The trimmed context is both saved and pushed back to the document, mirroring the
			// constructor, which read it from there.
			AppPreferences.chatGPTPromptSystem = contextArea.getText().trim();
			topui.setDocumentContext(AppPreferences.chatGPTPromptSystem);

			AppPreferences.chatGPTPromptAssistant = assistantArea.getText().trim();

			boolean updateLangs = false;
			// The empty separator entry has length 0, so it leaves the stored source code
			// unchanged.
			String lan = comboSL.getSelectedItem().toString();
			if (lan.length() > 0) {
				String s = LanguageCodes.getCode(lan);
				if (!s.equals(AppPreferences.fileSLang)) {
					AppPreferences.fileSLang = s;
					updateLangs = true;
				}
			}

			lan = comboTL.getSelectedItem().toString();
			if (lan.length() > 0) {
				String t = LanguageCodes.getCode(lan);
				if (!t.equals(AppPreferences.fileTLang)) {
					AppPreferences.fileTLang = t;
					updateLangs = true;
				}
			}

			// Working languages are rewritten only when one of the two codes really changed.
			if (updateLangs)
				AppPreferences.workingLanguages = LanguageCodes.currentLangNamesToString();

			// The language pair is reapplied on every OK, even if neither code changed.
			LanguagePairSetup.setSourceLanguage();
			LanguagePairSetup.setTargetLanguage();

			AppPreferences.chatGPTPromptM1 = mainPromptArea.getText().trim();
			
			AIService aIService = topui.getResourceView().getAIService();
			// Runs after the context, instructions and main prompt are saved to AppPreferences,
			// and only when the assistant option is on and the live service is a ChatGPT.
			if(AppPreferences.chatGPTAssistant && aIService != null && aIService instanceof ChatGPT) {
				ChatGPT chatGPT = (ChatGPT)aIService;
				chatGPT.modifyAssistant();
			}
			
			closeDialog();

		} else if (e.getSource() == jButton4) {
			// Help opens the online getting-started page through ResourceView.browse; a malformed
			// URI is only logged.
			try {
				URI uri = new URI("https://help-site.example/getting-started/");				

				ResourceView.browse(uri);
			} catch (URISyntaxException ex) {
				Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	public MainView getMainView() {
		return topui;
	}

	/**
	 * With JavaFX ready, the JavaFX FileChooser has to run on the FX thread, so it is started with
	 * Platform.runLater. The export and any error dialog then go back to the Swing event thread
	 * with invokeLater. Otherwise a Swing chooser opens in the user's home directory with the same
	 * default file name.
	 */
	private void exportPreferences() {

		if (AppPreferences.isJavaFXReady()) {
			Platform.runLater(new Runnable() {
				public void run() {
					try {
						FileChooser fileChooser = new FileChooser();
						fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
						fileChooser.setInitialFileName("CTEPreferences.xml");
						File file = fileChooser.showSaveDialog(null);
						if (file != null) {

							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									AppPreferences.exportPreferences(file);
								}
							});
						}

					} catch (Exception ex) {

						String s = ex.getMessage();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(Options.this, s);
							}
						});
					}

				}
			});
		} else {
			JFileChooser jFileChooser = new JFileChooser();
			jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			String dir = System.getProperty("user.home");
			File file = new File(dir);
			jFileChooser.setSelectedFile(new File("CTEPreferences.xml"));
			jFileChooser.setCurrentDirectory(file);
			int r = jFileChooser.showSaveDialog(topui);
			if (JFileChooser.APPROVE_OPTION == r) {
				file = jFileChooser.getSelectedFile();
				if (file != null) {
					AppPreferences.exportPreferences(file);
				}
			}
		}
	}

	private void importPreferences() {

		// Same threading as exportPreferences. After the user confirms, the file is imported and
		// the application ends with System.exit(0); if the import throws, its message is shown and
		// the application keeps running.
		if (AppPreferences.isJavaFXReady()) {
			Platform.runLater(new Runnable() {
				public void run() {
					try {
						FileChooser fileChooser = new FileChooser();
						fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
						fileChooser.setInitialFileName("CTEPreferences.xml");
						File file = fileChooser.showOpenDialog(null);
						if (file != null) {

							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									int i = JOptionPane.showConfirmDialog(Options.this,
											ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
													.getString("IMPORT SETTINGS"),
											"", JOptionPane.OK_CANCEL_OPTION);
									if (i == JOptionPane.OK_OPTION) {
										try {
											AppPreferences.importPreferences(file);
											System.exit(0);
										} catch (Exception ex) {
											JOptionPane.showMessageDialog(Options.this, ex.getMessage());
										}
									}
								}
							});
						}

					} catch (Exception ex) {

						String s = ex.getMessage();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(Options.this, s);
							}
						});
					}

				}
			});
		} else {
			JFileChooser jFileChooser = new JFileChooser();
			jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			String dir = System.getProperty("user.home");
			File file = new File(dir);
			jFileChooser.setSelectedFile(new File("CTEPreferences.xml"));
			jFileChooser.setCurrentDirectory(file);
			int r = jFileChooser.showOpenDialog(topui);
			if (JFileChooser.APPROVE_OPTION == r) {
				file = jFileChooser.getSelectedFile();
				if (file != null) {
					int i = JOptionPane.showConfirmDialog(this,
							ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
									.getString("IMPORT SETTINGS"),
							"", JOptionPane.OK_CANCEL_OPTION);
					if (i == JOptionPane.OK_OPTION) {
						try {
							AppPreferences.importPreferences(file);
							System.exit(0);
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(this, ex.getMessage());
						}
					}
				}
			}
		}
	}

	private void setKeyMapPanel() {}

	private void key_actionPerformed(ActionEvent e, JComponent comp) {

		// The event's action command is the keystroke key set by createKeyStrokeButton.
		KeyPreferences dlg = new KeyPreferences(topui,
				ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
						.getString("KEYBOARD SHORTCUTS"),
				e.getActionCommand(), comp);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocationOnScreen();
		// Centres the shortcut dialog over this one: a 600x400 dialog at (100,50) with a 300x200
		// child gives (600-300)/2+100 = 250 and (400-200)/2+50 = 150.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / (2) + loc.y);
		dlg.setVisible(true);

	}

	/**
	 * Builds "modifiers+key" from the stored keystroke, e.g. Ctrl with S gives "Ctrl+S" in an
	 * English locale; the key alone when there is no modifier, and "" when no keystroke is stored.
	 */
	public static String getShortcutComboString(String keyCode) {

		StringBuilder sb = new StringBuilder();

		KeyStroke ks = KeyPreferences.getKeyStroke(keyCode);
		if (ks != null) {
			int k = ks.getKeyCode();
			int m = ks.getModifiers();
			String mods = KeyEvent.getKeyModifiersText(m);
			if (mods != null && mods.length() > 0) {
				sb.append(mods);
				sb.append('+');
			}
			sb.append(KeyEvent.getKeyText(k));
		}
		return sb.toString();
	}

	private void setKeyStrokeTextForButton(String s, JButton comp) {

		// HTML label with a 10 px left margin: the command text, then the shortcut in bold after a
		// non-breaking space.
		StringBuilder sb = new StringBuilder("<html><body style=\"margin:0px 0px 0px 10px;\">");
		sb.append(s);

		KeyStroke ks = KeyPreferences.getKeyStroke(comp.getActionCommand());
		if (ks != null) {
			sb.append(" &nbsp;<b>");
			int k = ks.getKeyCode();
			int m = ks.getModifiers();

			String mods = KeyEvent.getKeyModifiersText(m);
			if (mods != null && mods.length() > 0) {
				sb.append(mods);
				sb.append('+');
			}

			sb.append(KeyEvent.getKeyText(k));
			sb.append("</b>");
		}
		sb.append("</body></html>");
		comp.setText(sb.toString());
		// The button's name keeps the plain command text without markup, which shortcutsToHTML
		// writes into its table.
		comp.setName(s);
	}

	private void createKeyStrokeButton(String keystrokeString, JMenuItem mitem) {

		JButton keyButton = new JButton();
		keyButton.setHorizontalAlignment(SwingConstants.LEFT);
		// The action command is the keystroke key, and the menu item is kept as the "item" client
		// property so the shared listener can recover both from the event source.
		keyButton.setActionCommand(keystrokeString);
		keyButton.putClientProperty("item", mitem);

		keyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton button = (JButton) e.getSource();
				JMenuItem menu = (JMenuItem) button.getClientProperty("item");
				key_actionPerformed(e, menu);

				// Runs after key_actionPerformed returns, so the label picks up whatever keystroke
				// is stored by then.
				setKeyStrokeTextForButton(menu.getText(), button);
			}
		});

		setKeyStrokeTextForButton(mitem.getText(), keyButton);
		// The button is registered under the menu item's text.
		buttonMap.put(mitem.getText(), keyButton);
	}

	private void shortcutsToHTML() {

		StringBuilder sb = new StringBuilder(
				"<html><head><meta charset=\"UTF-8\"></head><body><table border=1 cellpadding=4 cellspacing=4>");

		sb.append("<tr>");
		sb.append("<td align=center><b>");
		sb.append("Command");
		sb.append("</b></td>");
		sb.append("<td align=center><b>");
		sb.append("Shortcut");
		sb.append("</b></td>");
		sb.append("</tr>");

		// The first component of the grid is skipped, and only buttons produce rows; a command
		// with no stored keystroke gets a row with just its name cell.
		Component[] comps = gridKeyMap.getComponents();
		for (int i = 0; i < comps.length; i++) {
			Component comp = comps[i];
			if (i > 0 && comp instanceof JButton) {

				sb.append("<tr>");
				sb.append("<td>");

				JButton button = (JButton) comp;
				sb.append(button.getName());

				sb.append("</td>");

				KeyStroke ks = KeyPreferences.getKeyStroke(button.getActionCommand());
				if (ks != null) {
					sb.append("<td>");
					int k = ks.getKeyCode();
					int m = ks.getModifiers();

					String mods = KeyEvent.getKeyModifiersText(m);
					if (mods != null && mods.length() > 0) {
						sb.append(mods);
						sb.append('+');
					}

					sb.append(KeyEvent.getKeyText(k));
					sb.append("</td>");
				}

				sb.append("</tr>");

			}
		}

		sb.append("</body></table></html>");

		File f = null;
		FileOutputStream fos = null;
		try {
			// The temporary file is kept for the browser and removed only when the JVM exits.
			f = File.createTempFile("tmp", ".html");

			f.deleteOnExit();

			Charset charset = Charset.forName("UTF-8");
			CharsetEncoder encoder = charset.newEncoder();
			// REPLACE makes the encoder substitute replacement bytes for unmappable or malformed
			// characters instead of throwing, so one bad character cannot stop the export.
			encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			encoder.onMalformedInput(CodingErrorAction.REPLACE);
			fos = new FileOutputStream(f);
			FileChannel fc = fos.getChannel();
			CharBuffer cb = CharBuffer.wrap(sb);
			ByteBuffer bb = encoder.encode(cb);

			fc.write(bb);
			fos.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// The finished page opens in the browser through its file URI.
		ResourceView.browse(f.toURI());

	}

}
