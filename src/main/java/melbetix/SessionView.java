/*
 * Runs the session panel of the main window. It holds the current Project, a read-only project
 * pane in its centre, an optional second grid pane shown as a tab, the Session menu and the
 * language swap controls on the toolbar. To open a project, the user picks a file or folder in a
 * JavaFX or Swing chooser; prepareProject loads it on a background worker and then places the
 * workflow on the event thread. closeProject undoes that state and resets shared static counters.
 * The project field is null between closeProject and the next createProject or prepareProject
 * call; next, previous, searchCurrentDuplicates, showProjectMessage and '$' links expect a session
 * to be open.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import melbetix.ai.AIService;
import melbetix.html.CTHTMLEditorKit;
import melbetix.ui.GridPanel;
import melbetix.xliff.FileBody;
import melbetix.xliff.XLIFF;
import melbetix.xliff.XLIFFUnit;
import melbetix.xliff.XliffFile;

public class SessionView extends GridPanel {

	/**
	 * Current session. It is null before the first createProject or prepareProject and after
	 * closeProject, and each of those calls replaces it with a new instance.
	 */
	private Project project;
	/**
	 * Owning main window, through which every pane, view, workflow manager, toolbar and status
	 * label is reached.
	 */
	private MainView topui;
	/**
	 * Primary read-only pane, placed in this panel's BorderLayout centre; it is built once in the
	 * constructor, so later methods can use it without a null check.
	 */
	private JTextPane projectTextPane;
	/**
	 * Exists only while split grid is on: setSplitGrid(true) builds it once and
	 * setSplitGrid(false) sets it back to null.
	 */
	private JTextPane projectTextPane2;
	/**
	 * Opaque wrapper around the second pane's scroll pane, built only when alpha is -1; with alpha
	 * set, the scroll pane goes into the tab directly.
	 */
	private GridPanel secondGrid;
	private JMenu sessionMenu;
	private JProgressBar progressBar;
	private JMenuItem menuItemExit;
	/**
	 * Built lazily and kept, so the same instance that was added to the scroll bar can later be
	 * removed from it.
	 */
	private AdjustmentListener gridOneAdjustmentListener;
	/**
	 * true leaves the primary scroll bar free; false makes the listener force it to its maximum on
	 * every adjustment.
	 */
	private boolean adjustmentType = true;

	/**
	 * With alpha set, the panel is translucent and its background is the project colour at that
	 * alpha. Otherwise it is opaque and follows the grid preference. The builders run only after
	 * the layout is set, because they add components to this BorderLayout.
	 */
	public SessionView(MainView parent) {
		topui = parent;
		if (AppPreferences.alpha != -1) {
			this.setOpaque(false);
			this.setGrid(true);
			setTransparent(true);
			// Worked example: pbackground 0x336699 with alpha 128 gives RGBA(51, 102, 153, 128).
			Color c = new Color(AppPreferences.pbackground);
			Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
			this.setBackground(color);
		} else {
			this.setOpaque(true);
			this.setGrid(AppPreferences.backGrid);
			if (AppPreferences.pbackground != 0) {
				// A non-zero project background darkens the main panel colour by one step;
				// pbackground itself is not used here.
				setBackground(topui.getMainPanelBackgroundColor().darker());
			}
		}
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.setLayout(new BorderLayout());
		// The order matters: createProjectTextPane puts the scroll pane into this panel, and
		// createProjectBar creates progressBar, which closeProject reads later.
		createProjectTextPane();
		createProjectBar();
		createSessionMenu();
	}

	/**
	 * Rewrites the target pane with the full chat history. It clears the document, then takes each
	 * question and answer pair in insertion order, adding the question in the document's "user"
	 * style and the answer in the default style. Focus moves to the source pane even when there is
	 * nothing to show.
	 */
	public void showChatHistory() {
		JTextPane spane = topui.getSourcePane();
		spane.requestFocusInWindow();
		LinkedHashMap<String, String> chat = project.getChatHistory();
		// With an empty history the method returns before touching the target pane, so that pane
		// keeps its current text.
		if (chat.isEmpty()) {
			return;
		}
		JTextPane tpane = topui.getTargetPane();
		StyledDocument tdoc = (StyledDocument) tpane.getDocument();
		int len = tdoc.getLength();
		Style userStyle = tdoc.getStyle("user");
		if (len > 0) {
			try {
				tdoc.remove(0, len);
			} catch (BadLocationException ex) {
				Logger.getLogger(SessionView.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		for (Map.Entry<String, String> entry : chat.entrySet()) {
			// Each pair has its own try block, so a failed insert is logged and the rest of the
			// pairs are still written.
			try {
				String q = entry.getKey();
				String a = entry.getValue();
				// The length is read again before every insert because each insert grows the
				// document. Only the first question has no blank-line prefix; two pairs give Q1,
				// \n\nA1, \n\nQ2, \n\nA2.
				len = tdoc.getLength();
				if (len > 0) {
					q = "\n\n" + q;
				}
				tdoc.insertString(len, q, userStyle);
				len = tdoc.getLength();
				tdoc.insertString(len, "\n\n" + a, null);
			} catch (BadLocationException ex) {
				Logger.getLogger(SessionView.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Turns the second grid tab on or off. Turning it on builds the second pane the first time and
	 * revalidates the window; turning it off removes the "Grid" tab and drops the pane. Both paths
	 * then attach or detach the scroll listener and toggle the segment status bar.
	 */
	public void setSplitGrid(boolean set) {
		if (set) {
			if (projectTextPane2 == null) {
				createProjectTextPane2();
				topui.validate();
			}
		} else {
			topui.getTabView().removeTab("Grid");
			projectTextPane2 = null;
		}
		adjustVerticalScrollBar(set);
		topui.getTargetView().setSegmentStatusBar(set);
	}

	/**
	 * The scroll listener reads this flag on every event, so a change takes effect without
	 * registering the listener again.
	 */
	public void setAdjustmentType(boolean multiple) {
		adjustmentType = multiple;
	}

	/**
	 * The scroll pane is found through the parent chain pane, viewport, scroll pane that
	 * createProjectTextPane builds. Turning the split off removes the listener only if it was ever
	 * created.
	 */
	private void adjustVerticalScrollBar(boolean adjust) {
		JScrollPane sourceScroll = ((JScrollPane) projectTextPane.getParent().getParent());
		if (adjust) {
			if (gridOneAdjustmentListener == null) {
				gridOneAdjustmentListener = new AdjustmentListener() {
					@Override
					public void adjustmentValueChanged(AdjustmentEvent e) {
						// When the flag is false, every scroll change is replaced by a jump to the
						// maximum, which keeps the view at the end of the text.
						if (!adjustmentType) {
							e.getAdjustable().setValue(e.getAdjustable().getMaximum());
						}
					}
				};
			}
			sourceScroll.getVerticalScrollBar().addAdjustmentListener(gridOneAdjustmentListener);
		} else if (gridOneAdjustmentListener != null) {
			sourceScroll.getVerticalScrollBar().removeAdjustmentListener(gridOneAdjustmentListener);
		}
	}

	public JProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * Starts from an empty in-memory project and passes control to the workflow manager; no file
	 * is loaded or created here.
	 */
	public void startSession() {
		createProject();
		topui.getWorkflowView().getWorkflowManager().start();
	}

	/**
	 * Reopens AppPreferences.currentProject if it still exists, setting projectDirectory to its
	 * parent for a file or to the path itself for a directory. Otherwise it picks a directory for
	 * a new project file and creates that file.
	 */
	public void startSessionOld() {
		boolean createFile = true;
		createProject();
		if (AppPreferences.currentProject != null && AppPreferences.currentProject.length() > 0) {
			File file = new File(AppPreferences.currentProject);
			if (file.exists()) {
				if (!file.isDirectory()) {
					AppPreferences.projectDirectory = file.getParent();
				} else {
					AppPreferences.projectDirectory = file.getPath();
				}
				// The workflow starts before prepareProject, which replaces project with one built
				// from the path and loads it on a worker.
				topui.getWorkflowView().getWorkflowManager().start();
				prepareProject(AppPreferences.currentProject);
				createFile = false;
			}
		}
		if (createFile) {
			if (AppPreferences.projectLocationDir.length() > 0) {
				AppPreferences.projectDirectory = AppPreferences.projectLocationDir;
			} else {
				// By default the project folder is under the user's home. When operatingSystem is
				// 0 and a Documents folder exists under home, it goes under Documents instead.
				String loc = System.getProperty("user.home") + AppPreferences.fs + "Melbetix";
				if (AppPreferences.operatingSystem == 0) {
					String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
					File f = new File(wloc);
					if (f.exists()) {
						loc = wloc + AppPreferences.fs + "Melbetix";
					}
				}
				AppPreferences.projectDirectory = loc;
			}
			project.createFile();
		}
	}

	/**
	 * Closes the session in a fixed order. It marks the project closed, clears the autosave status
	 * and pauses unless already paused. It then stops the workflows, empties every loaded XLIFF
	 * file, removes the matching translatables and clears the loader lists. Last it resets the
	 * panes, progress bar and status, sets project to null and zeroes the static counters. It does
	 * nothing when no project is open.
	 */
	public void closeProject() {
		if (project != null) {
			project.setClosed(true);
			topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);
			// pauseSession is called only when chatGPTPause is false, so a session that is already
			// paused is left as it is.
			if (!AppPreferences.chatGPTPause) {
				topui.pauseSession();
			}
			topui.setTitle(AppPreferences.CTTitle);
			project.removeWorkflow();
			project.cancelGluedWorkflows();
			XLIFF xliff = project.getXLIFF();
			if (xliff != null) {
				// A glued project keeps several XLIFF objects in getProjects(), and each of them
				// is emptied; without that list only the single XLIFF is processed.
				List projects = project.getProjects();
				if (projects != null) {
					Iterator it = projects.iterator();
					while (it.hasNext()) {
						Object object = it.next();
						// Entries in the list that are not XLIFF are skipped.
						if (object instanceof XLIFF x) {
							List files = x.getFiles();
							Iterator itt = files.iterator();
							while (itt.hasNext()) {
								XliffFile file = (XliffFile) itt.next();
								FileBody body = file.getBody();
								if (body != null) {
									// Trans units are cleared before the file is detached, so the
									// body holds no unit data afterwards.
									body.getTransUnits().clear();
								}
								x.removeChild(file);
								// Only files that came from a translatable source have this path;
								// their Translatable entry is dropped from the resource view.
								String opath = file.getTranslatablePath();
								if (opath != null) {
									Translatable tr = topui.getResourceView().getTranslatable(opath);
									if (tr != null) {
										topui.getResourceView().removeTranslatable(tr);
									}
								}
							}
						}
					}
					// Clearing the list drops the references to every glued XLIFF once all of them
					// are emptied.
					projects.clear();
				} else {
					List files = xliff.getFiles();
					Iterator it = files.iterator();
					while (it.hasNext()) {
						XliffFile file = (XliffFile) it.next();
						FileBody body = file.getBody();
						if (body != null) {
							body.getTransUnits().clear();
						}
						xliff.removeChild(file);
						String opath = file.getTranslatablePath();
						if (opath != null) {
							Translatable tr = topui.getResourceView().getTranslatable(opath);
							if (tr != null) {
								topui.getResourceView().removeTranslatable(tr);
							}
						}
					}
				}
			}
			topui.getResourceLoader().getResourceLoaderList().clear();
			topui.getResourceLoader().getDocumentLoaderList().clear();
			topui.getResourceView().closeOOResource();
			Project.userProjectName = null;
			resetProjectTextPane();
			// The view mode is applied again after the panes are reset to plain text.
			project.updateViewMode(AppPreferences.gridView);
			WorkflowManager.workflowStarted = false;
			// An indeterminate (busy) bar is stopped, and its string is set to null so it shows
			// the default percentage text again.
			if (progressBar.isIndeterminate()) {
				progressBar.setIndeterminate(false);
				progressBar.setString(null);
			}
			topui.getStatusLabel().setText("");
			project = null;
			// These static counters are shared by all XLIFF and glossary loads, so they are zeroed
			// here and the next session starts from zero.
			XLIFF.unitCounter = 0;
			XLIFF.fileCounter = 0;
			GlossaryResource.totalEntriesLoaded = 0;
			GlossaryResource.trialMessageDisplayed = false;
		}
	}

	/**
	 * Records the current resources as the last session's list before the project is replaced,
	 * then writes a new project file through createFile.
	 */
	public void newProject() {
		topui.getResourceLoader().createLastSessionResourcesList();
		createProject();
		project.createFile();
	}

	/**
	 * Lets the user pick a project file or folder and opens it. i picks the start directory and,
	 * in the Swing chooser, the preselected filter; i == 2 starts in memoryDirectory and updates
	 * it instead of projectDirectory. folder switches the JavaFX path to a directory chooser,
	 * while the Swing chooser always allows both files and directories.
	 */
	public void openProject(int i, boolean folder) {
		String dir;
		if (i == 2 && AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
			dir = AppPreferences.memoryDirectory;
		} else if (AppPreferences.projectLocationDir != null && AppPreferences.projectLocationDir.length() > 0) {
			dir = AppPreferences.projectLocationDir;
		} else {
			dir = System.getProperty("user.home");
		}
		// When JavaFX is ready, the dialog runs on the FX thread, and the chosen file is passed
		// back to the Swing event thread before any project state changes.
		if (AppPreferences.isJavaFXReady()) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try {
						File file;
						if (!folder) {
							FileChooser fileChooser = new FileChooser();
							// The initial directory is set only for a readable directory, so a
							// stale preference leaves the chooser at its own default.
							if (dir.length() > 0) {
								File f = new File(dir);
								if (f.isDirectory() && f.canRead()) {
									fileChooser.setInitialDirectory(f);
								}
							}
							file = fileChooser.showOpenDialog(null);
						} else {
							DirectoryChooser fileChooser = new DirectoryChooser();
							if (dir.length() > 0) {
								File f = new File(dir);
								if (f.isDirectory() && f.canRead()) {
									fileChooser.setInitialDirectory(f);
								}
							}
							file = fileChooser.showDialog(null);
						}
						if (file != null) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									String name = file.getName().toLowerCase();
									// Only directories and names with one of these extensions are
									// accepted, compared in lower case; any other choice is
									// ignored without a message.
									if (file.isDirectory() || name.endsWith(".xlf") || name.endsWith(".ttx")
											|| name.endsWith(".tmx") || name.endsWith(".xliff")
											|| name.endsWith(".sdlxliff") || name.endsWith(".ctp")
											|| name.endsWith(".sdlppx") || name.endsWith(".mqxlz")
											|| name.endsWith(".mxliff") || name.endsWith(".mqxliff")
											|| name.endsWith(".txml") || name.endsWith(".txlf")) {
										String path = file.getPath();
										if (i == 2) {
											AppPreferences.memoryDirectory = file.getParent();
										} else if (!file.isDirectory()) {
											AppPreferences.projectDirectory = file.getParent();
										} else {
											AppPreferences.projectDirectory = file.getPath();
										}
										ResourceLoader rl = topui.getResourceLoader();
										// This path registers the path with the resource loader,
										// stores it as currentProject and calls newProject, while
										// the Swing path below calls prepareProject directly.
										rl.addProject(path);
										AppPreferences.currentProject = path;
										newProject();
									}
								}
							});
						}
					} catch (Exception ex) {
						// A failure on the FX thread is reported by showing the exception message
						// in a Swing dialog on the event thread.
						String s = ex.getMessage();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(topui, s);
							}
						});
					}
				}
			});
		} else {
			JFileChooser jFileChooser = new JFileChooser();
			jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			String[] pro = {"XLIFF Projects (*.xlf)",
					"TTX Projects (*.ttx)", "TMX Projects (*.tmx)", "SDLPPX Projects (*.sdlppx)",
					"TXML Projects (*.txml)"};
			FileFilters filters = new FileFilters();
			// For values of i other than 0, 1 or 2, setFileFilters is not called.
			if (i == 0) {
				filters.setFileFilters(pro, "XLIFF Projects (*.xlf)", jFileChooser);
			} else if (i == 1) {
				filters.setFileFilters(pro, "SDLPPX Projects (*.sdlppx)", jFileChooser);
			} else if (i == 2) {
				filters.setFileFilters(pro, "TMX Projects (*.tmx)", jFileChooser);
			}
			File file = new File(dir);
			jFileChooser.setSelectedFile(new File(""));
			jFileChooser.setCurrentDirectory(file);
			jFileChooser.setDialogTitle(
					ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OPEN PROJECT"));
			jFileChooser.repaint();
			if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
				file = jFileChooser.getSelectedFile();
				String name = file.getName().toLowerCase();
				if (file.isDirectory() || name.endsWith(".xlf") || name.endsWith(".ttx") || name.endsWith(".tmx")
						|| name.endsWith(".xliff") || name.endsWith(".sdlxliff") || name.endsWith(".ctp")
						|| name.endsWith(".sdlppx") || name.endsWith(".mxliff") || name.endsWith(".mqxliff")
						|| name.endsWith(".txml") || name.endsWith(".txlf")) {
					String path = file.getPath();
					if (i == 2) {
						AppPreferences.memoryDirectory = file.getParent();
					} else if (!file.isDirectory()) {
						AppPreferences.projectDirectory = file.getParent();
					} else {
						AppPreferences.projectDirectory = file.getPath();
					}
					prepareProject(path);
				}
			}
		}
	}

	/**
	 * Decides whether the current project may be discarded. It returns true when there is no
	 * project or the autosave status is above 0, and otherwise asks the user. Yes queues a save
	 * and returns true before the save runs; No returns true; Cancel or closing the dialog returns
	 * false.
	 */
	private boolean okToAbandon() {
		if (project == null) {
			return true;
		}
		String title = project.getName();
		// Fallback dialog title for a project whose name is null or empty.
		if (title == null || title.length() == 0) {
			title = "Melbetix";
		}
		int i = topui.getWorkflowView().getWorkflowManager().getAutosaveStatus();
		if (i > 0) {
			return true;
		}
		int value = JOptionPane.showConfirmDialog(topui,
				ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE PROJECT?"),
				title, JOptionPane.YES_NO_CANCEL_OPTION);
		switch (value) {
			case JOptionPane.YES_OPTION :
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						project.saveProject(false);
					}
				});
				return true;
			case JOptionPane.NO_OPTION :
				return true;
			default :
				return false;
		}
	}

	/**
	 * Replaces project with one that has no path and holds a new XLIFF 1.2 root element. The root
	 * carries the OASIS namespace and has the own-format flag set.
	 */
	private void createProject() {
		project = new Project(topui, null);
		XLIFF xliff = new XLIFF();
		xliff.isCafeTranXLIFF = true;
		xliff.setName("xliff");
		xliff.setAttribute("version", "1.2");
		xliff.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
		project.setXLIFF(xliff);
	}

	public Project getProject() {
		return project;
	}

	public JMenu getMenu() {
		return sessionMenu;
	}

	/**
	 * Builds the Session menu once. Each check box starts from its AppPreferences value, writes
	 * the preference back when it changes and applies it through the main window. Settings and
	 * Exit are added only when operatingSystem is not 1.
	 */
	private void createSessionMenu() {
		sessionMenu = new JMenu(
				ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SESSION"));
		JMenuItem newSessionItem = new JMenuItem(ResourceBundle
				.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("NEW SESSION"));
		newSessionItem.setName("MenuProjectNewProject");
		// Shortcuts come from KeyPreferences by key id; when no entry exists, the item has no
		// accelerator.
		KeyStroke ks = KeyPreferences.getKeyStroke("k46");
		if (ks != null) {
			newSessionItem.setAccelerator(ks);
		}
		newSessionItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				topui.getWorkflowView().getWorkflowManager().newSession();
			}
		});

		JCheckBoxMenuItem pauseSessionBox = new JCheckBoxMenuItem(ResourceBundle
				.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("PAUSE SESSION"));
		// When operatingSystem is 1 the fixed shortcuts in this menu use the Meta modifier; for
		// any other value they use Ctrl.
		if (AppPreferences.operatingSystem == 1) {
			pauseSessionBox.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.META_DOWN_MASK));
		} else {
			pauseSessionBox.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
		}
		pauseSessionBox.setSelected(AppPreferences.pauseAtStart);
		pauseSessionBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// pauseSession is called only when the new check state differs from chatGPTPause;
				// checking the box while already paused, for example, does nothing.
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					if (!AppPreferences.chatGPTPause) {
						topui.pauseSession(true);
					}
				} else {
					if (AppPreferences.chatGPTPause) {
						topui.pauseSession(false);
					}
				}
			}
		});

		sessionMenu.add(newSessionItem);
		sessionMenu.add(pauseSessionBox);
		sessionMenu.addSeparator();
		JCheckBoxMenuItem autoSuggestBox = new JCheckBoxMenuItem(ResourceBundle
				.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("PROMPT AUTO-SUGGESTION"));
		autoSuggestBox.setSelected(AppPreferences.prompter);
		autoSuggestBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					AppPreferences.prompter = true;
					topui.getSourceView().setPrompter();
				} else {
					AppPreferences.prompter = false;
					topui.getSourceView().removePrompter();
				}
			}
		});
		sessionMenu.add(autoSuggestBox);

		JCheckBoxMenuItem transparentViewBox = new JCheckBoxMenuItem(
				ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("GHOST MODE"));
		if (AppPreferences.operatingSystem == 1) {
			transparentViewBox.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
					InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		} else {
			transparentViewBox.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}
		transparentViewBox.setSelected(AppPreferences.transparent);
		transparentViewBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					AppPreferences.transparent = true;
				} else {
					AppPreferences.transparent = false;
				}
				// Unlike the other toggles, which apply at once, ghost mode takes effect only
				// through a full restart.
				MainClass.restart();
			}
		});

		sessionMenu.add(transparentViewBox);
		JCheckBoxMenuItem compactViewBox = new JCheckBoxMenuItem(
				ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("COMPACT VIEW"));
		if (AppPreferences.operatingSystem == 1) {
			compactViewBox.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,
					InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		} else {
			compactViewBox.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}
		compactViewBox.setSelected(AppPreferences.compactView);
		compactViewBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					AppPreferences.compactView = true;
				} else {
					AppPreferences.compactView = false;
				}
				topui.setCompactView(AppPreferences.compactView);
			}
		});

		sessionMenu.add(compactViewBox);
		JCheckBoxMenuItem alwaysOnTopBox = new JCheckBoxMenuItem(ResourceBundle
				.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("STAY ALWAYS ON TOP"));
		alwaysOnTopBox.setSelected(AppPreferences.alwaysOnTop);
		alwaysOnTopBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					AppPreferences.alwaysOnTop = true;
				} else {
					AppPreferences.alwaysOnTop = false;
				}
				topui.setAlwaysOnTop(AppPreferences.alwaysOnTop);
			}
		});
		sessionMenu.add(alwaysOnTopBox);

		JCheckBoxMenuItem beepBox = new JCheckBoxMenuItem(ResourceBundle
				.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("BEEP AI RESPONSE"));
		beepBox.setSelected(AppPreferences.beepAIResponse);
		beepBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					AppPreferences.beepAIResponse = true;
				} else {
					AppPreferences.beepAIResponse = false;
				}
			}
		});
		sessionMenu.add(beepBox);

		sessionMenu.addSeparator();
		JCheckBoxMenuItem separatorMenuItem = new JCheckBoxMenuItem(ResourceBundle
				.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("HORIZONTAL SEPARATOR"));
		separatorMenuItem.setSelected(AppPreferences.horizontalSeparator);
		separatorMenuItem.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					AppPreferences.horizontalSeparator = true;
				} else {
					AppPreferences.horizontalSeparator = false;
				}
				topui.switchOrientation();
			}
		});

		sessionMenu.add(separatorMenuItem);
		JCheckBoxMenuItem themeBox = new JCheckBoxMenuItem(
				ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("DARK THEME"));
		themeBox.setSelected(AppPreferences.darkTheme);
		themeBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				int state = e.getStateChange();
				if (state == ItemEvent.SELECTED) {
					AppPreferences.darkTheme = true;
				} else {
					AppPreferences.darkTheme = false;
				}
				topui.setDarkTheme(AppPreferences.darkTheme);
			}
		});
		sessionMenu.add(themeBox);
		JMenuItem menuItemFont = new JMenuItem();
		menuItemFont
				.setText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("FONT"));
		menuItemFont.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				topui.menuItemFont_actionPerformed(e, 0);
			}
		});

		sessionMenu.add(menuItemFont);

		if (AppPreferences.operatingSystem != 1) {
			JMenuItem menuOptions = new JMenuItem(
					new AbstractAction(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
							.getString("SETTINGS") + "..."
					) {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent a) {
							topui.showOptions(null, 0);
						}
					}
			);

			menuOptions.setName("MenuEditOptions");
			// The icon takes its size and colour from the item's own font size and foreground.
			FontIcon ficon = FontIcon.of(MaterialDesign.MDI_SETTINGS, menuOptions.getFont().getSize(), menuOptions.getForeground());
			menuOptions.setIcon(ficon);

			menuItemExit = new JMenuItem();
			menuItemExit.setName("MenuProjectExit");
			ks = KeyPreferences.getKeyStroke("k51");
			if (ks != null) {
				menuItemExit.setAccelerator(ks);
			}
			menuItemExit.setText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("EXIT"));
			menuItemExit.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Custom button text
					String[] ObjButtons = {"Exit", "Cancel"};
					// With custom buttons the result is the index of the clicked button, so
					// YES_OPTION (0) means Exit. Closing the dialog returns CLOSED_OPTION, and
					// nothing happens.
					int PromptResult = JOptionPane.showOptionDialog(topui, "Are you sure you want to exit Melbetix?",
							"Confirm exit", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, ObjButtons,
							ObjButtons[0]);
					if (PromptResult == JOptionPane.YES_OPTION) {
						// Exit is sent as a WINDOW_CLOSING event, so the window's own close
						// handling runs.
						topui.dispatchEvent(new WindowEvent(topui, WindowEvent.WINDOW_CLOSING));
					}
				}
			});

			sessionMenu.addSeparator();
			sessionMenu.add(menuOptions);
			sessionMenu.add(menuItemExit);
		}
	}

	/**
	 * Loads the project at path. A new Project is created and the panes are reset on the calling
	 * thread. The worker's construct() then loads placeables and the file or glued folder, and
	 * finished() places the workflow or reports the failure in the status label.
	 */
	public void prepareProject(final String path) {
		project = new Project(topui, path);
		resetProjectTextPane();
		final String lcpath = path.toLowerCase();
		MySwingWorker worker = new MySwingWorker() {
			// Written by construct() and read by finished(); it stays false after a URI syntax
			// error or a failed load.
			boolean success = false;

			@Override
			public Object construct() {
				Placeables.loadPlaceables();
				File file;
				// Paths that start with http: or file: are turned into a File through a URI; a
				// syntax error shows a dialog and ends the load with success still false.
				if (lcpath.startsWith("http:") || lcpath.startsWith("file:")) {
					URI uri;
					try {
						uri = new URI(path);
					} catch (URISyntaxException ex) {
						Logger.getLogger(SessionView.class.getName()).log(Level.SEVERE, null, ex);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(topui, "Bad URI syntax");
							}
						});
						return null;
					}
					file = new File(uri);
				} else {
					file = new File(path);
				}
				// A directory is loaded as a glued project made of several files; anything else is
				// loaded as a single project file.
				if (file.isDirectory()) {
					success = project.loadGlueProject(file);
				} else {
					success = project.loadProject(file);
				}
				return null;
			}

			@Override
			public void finished() {
				if (success) {
					project.chooseFile();
					project.updateViewMode(AppPreferences.gridView);
					XLIFF xliff = project.getXLIFF();
					if (xliff != null) {
						XliffFile xfile = xliff.getCurrentFile();
						if (xfile != null) {
							project.setTitleForFile(xfile.getShortName());
							project.checkSourceFilesReferences();
							project.openSkeleton(xfile);
						}
						String gmode = xliff.getGlueMode();
						// in glue mode advance to next first untranslated TU
						// in continuous mode go to the last TU or first
						// untranslated TU
						if (gmode != null && gmode.equals("false") && xfile != null) {
							// When glue mode is "false", editing resumes at the file's last
							// recorded unit id, or moves to the next unit if there is none.
							String id = xfile.getLastID();
							if (id != null) {
								project.edit("#" + id);
							} else {
								topui.getWorkflowView().next(0);
							}
						} else if (project.mode == 3) {
							topui.getWorkflowView().getWorkflowManager().start();
						} else {
							topui.getWorkflowView().next(0);
						}
					}
				} else {
					JLabel statusBar = topui.getStatusLabel();
					statusBar.setText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
							.getString("PROJECT FAILED TO LOAD!"));
				}
			}
		};
		worker.start();
	}

	public JTextPane getProjectPane() {
		return projectTextPane;
	}

	public JTextPane getProjectPane2() {
		return projectTextPane2;
	}

	public GridPanel getSecondGrid() {
		return secondGrid;
	}

	/**
	 * Adds a glossary entry to the first file, but only when the XLIFF is not from an external
	 * tool and that file's tool-id starts with the application prefix. It then marks the document
	 * unsaved and sets autosave status 1 so a save is pending. Without a project, an XLIFF or a
	 * matching first file, nothing changes.
	 */
	void setGlossary(String rhref, String ruid) {
		if (project != null) {
			XLIFF xliff = project.getXLIFF();
			if (xliff != null && !xliff.isExternalToolXLIFF) {
				XliffFile pfile = xliff.getFile(0);
				if (pfile != null) {
					String val = pfile.getAttribute("tool-id");
					if (val != null && val.startsWith("Melbetix")) {
						pfile.addGlossary(rhref, ruid);
						xliff.saved = false;
						topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
					}
				}
			}
		}
	}

	/**
	 * Uses the same guards as setGlossary and removes the glossary entry with the given href from
	 * the first file, then flags the document unsaved and pending autosave.
	 */
	public void removeGlossary(String rhref) {
		if (project != null) {
			XLIFF xliff = project.getXLIFF();
			if (xliff != null && !xliff.isExternalToolXLIFF) {
				XliffFile pfile = xliff.getFile(0);
				if (pfile != null) {
					String val = pfile.getAttribute("tool-id");
					if (val != null && val.startsWith("Melbetix")) {
						pfile.removeGlossary(rhref);
						xliff.saved = false;
						topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
					}
				}
			}
		}
	}

	/**
	 * Uses the same guards as setGlossary and records the reference under ruid in the first file,
	 * then flags the document unsaved and pending autosave.
	 */
	public void setReference(String rhref, String ruid) {
		if (project != null) {
			XLIFF xliff = project.getXLIFF();
			if (xliff != null && !xliff.isExternalToolXLIFF) {
				XliffFile pfile = xliff.getFile(0);
				if (pfile != null) {
					String val = pfile.getAttribute("tool-id");
					if (val != null && val.startsWith("Melbetix")) {
						pfile.addReference(rhref, ruid);
						xliff.saved = false;
						topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
					}
				}
			}
		}
	}

	/**
	 * Returns null whenever one of the setGlossary guards fails; otherwise it returns whatever the
	 * first file holds for ruid.
	 */
	public String getReference(String ruid) {
		String ref = null;
		if (project != null) {
			XLIFF xliff = project.getXLIFF();
			if (xliff != null && !xliff.isExternalToolXLIFF) {
				XliffFile pfile = xliff.getFile(0);
				if (pfile != null) {
					String val = pfile.getAttribute("tool-id");
					if (val != null && val.startsWith("Melbetix")) {
						ref = pfile.getReference(ruid);
					}
				}
			}
		}
		return ref;
	}

	/**
	 * Uses the same guards as setGlossary; removes the reference with this href and flags the
	 * document unsaved and pending autosave.
	 */
	public void removeReference(String rhref) {
		if (project != null) {
			XLIFF xliff = project.getXLIFF();
			if (xliff != null && !xliff.isExternalToolXLIFF) {
				XliffFile pfile = xliff.getFile(0);
				if (pfile != null) {
					String val = pfile.getAttribute("tool-id");
					if (val != null && val.startsWith("Melbetix")) {
						pfile.removeReference(rhref);
						xliff.saved = false;
						topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
					}
				}
			}
		}
	}

	/**
	 * Uses the same guards as setGlossary; drops the first file's office-document reference and
	 * flags the document unsaved and pending autosave.
	 */
	public void removeLibreOfficeReference() {
		if (project != null) {
			XLIFF xliff = project.getXLIFF();
			if (xliff != null && !xliff.isExternalToolXLIFF) {
				XliffFile pfile = xliff.getFile(0);
				if (pfile != null) {
					String val = pfile.getAttribute("tool-id");
					if (val != null && val.startsWith("Melbetix")) {
						pfile.removeLibreOfficeReference();
						xliff.saved = false;
						topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
					}
				}
			}
		}
	}

	/**
	 * Moving a pane away from text/html installs a different editor kit and with it a new empty
	 * document, which drops the HTML it was showing; showProjectMessage switches back to HTML.
	 */
	public void resetProjectTextPane() {
		if (projectTextPane != null) {
			projectTextPane.setContentType("plain/text");
		}
		if (projectTextPane2 != null) {
			projectTextPane2.setContentType("plain/text");
		}
	}

	/**
	 * Fills the shared toolbar with the source language combo, the swap button, the target
	 * language combo and trailing glue, after Options.setLanguages has run. It also creates
	 * progressBar, which other methods read through getProgressBar and closeProject.
	 */
	private void createProjectBar() {
		Options.setLanguages();
		JButton buttonOptions = new JButton("\u2699");
		buttonOptions.setForeground(new Color(AppPreferences.toolBarsForeground));
		buttonOptions.setBackground(topui.getMainPanelBackgroundColor());
		buttonOptions.setOpaque(false);
		buttonOptions
				.setBorder(BorderFactory.createEmptyBorder(0, AppPreferences.borderSize, AppPreferences.borderSize,
						AppPreferences.borderSize * 2));
		buttonOptions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				topui.showOptions(null, 1);
			}
		});

		JButton langPairButton = new JButton("\u21c4");
		Font font = langPairButton.getFont();
		// The swap button font is two points above the default; 12 pt becomes 14 pt.
		float fsize = font.getSize2D() + 2;
		font = font.deriveFont(fsize);
		langPairButton.setFont(font);
		langPairButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Languages are swapped only when both combos have a selection. If an AI service
				// exists and the target pane has text, that text moves to the source pane and is
				// sent as a prompt, unless the resource view is not ready for chat, in which case
				// the text is only moved.
				String src = (String) Options.comboSL.getSelectedItem();
				String trg = (String) Options.comboTL.getSelectedItem();
				if (src != null && trg != null) {
					Options.comboSL.setSelectedItem(trg);
					Options.comboTL.setSelectedItem(src);
					AIService ai = topui.getResourceView().getAIService();
					if (ai != null) {
						JTextPane tpane = topui.getTargetPane();
						String s = tpane.getText();
						if (s != null && s.length() > 0) {
							topui.getSourcePane().setText(s);
							if (!topui.getResourceView().isReadyForChat()) {
								return;
							}
							ai.sendPrompt(AppPreferences.chatGPTPromptM1, s, false);
						}
					}
				}
			}
		});
		langPairButton.setToolTipText(
				ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH LANGUAGES"));

		progressBar = new JProgressBar();
		progressBar.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale())
				.getString("CLICK TO PAUSE OR START LISTENING"));
		progressBar.setStringPainted(true);
		Dimension d = progressBar.getPreferredSize();
		// Only the width is fixed, at 200; the height keeps the look and feel's preferred value.
		progressBar.setPreferredSize(new Dimension(200, d.height));
		JToolBar bar = topui.getToolBar();
		bar.add(Options.comboSL);
		bar.add(langPairButton);
		bar.add(Options.comboTL);
		bar.add(Box.createHorizontalGlue());
	}

	/**
	 * Builds the primary pane. HTML renders through the custom kit, the pane starts with plain
	 * text and is read-only, and it sits fully transparent inside a transparent scroll pane so
	 * this panel's background or grid shows through.
	 */
	private void createProjectTextPane() {
		projectTextPane = new JTextPane();
		projectTextPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
		projectTextPane.setContentType("plain/text");
		projectTextPane.putClientProperty("type", "project");
		// getGraphics returns null for a component that is not yet displayed, so the antialias
		// hint is applied only if a graphics context already exists.
		Graphics g = projectTextPane.getGraphics();
		Graphics2D g2d = null;
		if (g instanceof Graphics2D) {
			g2d = (Graphics2D) g;
			g2d.addRenderingHints(
					new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
			);
		}
		Color pbackground = null;
		Color pforeground = null;
		// Custom colours apply when a background colour or image is set. With a grid or image, the
		// selection colour is made half transparent (alpha 127 of 255).
		if (AppPreferences.pbackground != 0 || AppPreferences.pBackgroundIm.length() > 0) {
			pbackground = new Color(AppPreferences.pbackground);
			pforeground = new Color(AppPreferences.pforeground);
			Color selection = new Color(AppPreferences.selection);
			if (AppPreferences.backGrid || AppPreferences.pBackgroundIm.length() > 0) {
				selection = topui.toAlphaColor(selection, 127);
			}
			projectTextPane.setCaretColor(pforeground);
			projectTextPane.setBackground(pbackground);
			projectTextPane.setForeground(pforeground);
			projectTextPane.setSelectedTextColor(pforeground);
			projectTextPane.setSelectionColor(selection);
		}
		projectTextPane.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
		projectTextPane.addHyperlinkListener(new ProjectHyperactive());
		projectTextPane.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				topui.setFocusedTextComponent((JTextComponent) e.getComponent());
			}
		});
		projectTextPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
				}
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
				return;
			}

			@Override
			public void mouseClicked(MouseEvent evt) {
				return;
			}
		});
		projectTextPane.setEditable(false);
		// The caret colour is set again after the colour block, so tbackground2 overrides
		// pforeground for the caret.
		projectTextPane.setCaretColor(new Color(AppPreferences.tbackground2));
		JScrollPane sourceScroll = new JScrollPane(projectTextPane);
		sourceScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		if (pbackground != null) {
			sourceScroll.setBackground(pbackground);
		}
		sourceScroll.setOpaque(false);
		sourceScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		sourceScroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
		sourceScroll.getViewport().setOpaque(false);
		// This fully transparent background overrides the pbackground set above; the text, caret
		// and selection colours chosen there still apply.
		projectTextPane.setBackground(new Color(0, 0, 0, 0));
		projectTextPane.setOpaque(false);
		this.add(sourceScroll, BorderLayout.CENTER);
	}

	/**
	 * Builds the second pane much like the first, but with an always-visible vertical scroll bar,
	 * transparency only when the grid preference is on, and its own mouse handling. A single click
	 * on a paragraph with an id opens that unit, and a plain selection can be widened to whole
	 * words. The scroll pane goes into a "Grid" tab, wrapped in an opaque GridPanel when alpha is
	 * -1.
	 */
	private void createProjectTextPane2() {
		projectTextPane2 = new JTextPane();
		projectTextPane2.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
		projectTextPane2.putClientProperty("type", "project");
		Graphics g = projectTextPane2.getGraphics();
		Graphics2D g2d = null;
		if (g instanceof Graphics2D) {
			g2d = (Graphics2D) g;
			g2d.addRenderingHints(
					new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
			);
		}
		Color pbackground = null;
		if (AppPreferences.pbackground != 0 || AppPreferences.pBackgroundIm.length() > 0) {
			pbackground = new Color(AppPreferences.pbackground);
			Color pforeground = new Color(AppPreferences.pforeground);
			Color selection = new Color(AppPreferences.selection);
			if (AppPreferences.backGrid || AppPreferences.pBackgroundIm.length() > 0) {
				selection = topui.toAlphaColor(selection, 127);
			}
			projectTextPane2.setCaretColor(pforeground);
			projectTextPane2.setBackground(pbackground);
			projectTextPane2.setForeground(pforeground);
			projectTextPane2.setSelectedTextColor(pforeground);
			projectTextPane2.setSelectionColor(selection);
		}
		projectTextPane2
				.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
		projectTextPane2.addHyperlinkListener(new ProjectHyperactive());
		projectTextPane2.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				topui.setFocusedTextComponent((JTextComponent) e.getComponent());
			}
		});
		projectTextPane2.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
				}
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
				if (!evt.isPopupTrigger()) {
					JTextPane pane = (JTextPane) evt.getSource();
					String sel = pane.getSelectedText();
					if (sel != null) {
						int mod = evt.getModifiersEx();
						int cc = evt.getClickCount();
						// Smart selection widens only a left-button, non-Alt, single-click
						// selection, and only when smartSelection is on and the source language
						// uses word separators. Dragging from inside "translation" to inside
						// "memory" selects "translation memory".
						if (((mod & InputEvent.ALT_DOWN_MASK) != InputEvent.ALT_DOWN_MASK) && cc < 2 && AppPreferences.smartSelection
								&& evt.getButton() == MouseEvent.BUTTON1
								&& !AppPreferences.noWordSeparatorSourceLanguage) {
							// Only if Alt is not pressed and not a double or more mouse click
							try {
								int spos = Utilities.getWordStart(pane, pane.getSelectionStart());
								// The end is taken from the last selected character, not the
								// character after it, so a selection that ends exactly at a word
								// boundary is not pushed into the next word.
								int epos = Utilities.getWordEnd(pane, pane.getSelectionEnd() - 1);
								pane.setSelectionStart(spos);
								pane.setSelectionEnd(epos);
								sel = pane.getSelectedText();
							} catch (BadLocationException ex) {
								ex.printStackTrace();
							}
						}
						topui.getTargetPane().getCaret().setSelectionVisible(true);// so that selection is seen when
																				   // switching to target pane
					}
				}
			}

			@Override
			public void mouseClicked(MouseEvent evt) {
				int mod = evt.getModifiersEx();
				int c = evt.getClickCount();
				// Only single clicks are handled. The caret, already moved by the press, picks the
				// character element, and that element's parent must be an HTML p element.
				if (c == 1) {
					JTextPane pane = (JTextPane) evt.getSource();
					int pos = pane.getCaretPosition();
					StyledDocument doc = pane.getStyledDocument();
					Element e = doc.getCharacterElement(pos);
					Element p = e.getParentElement();
					String pn = p.getName();
					if (pn.equals("p")) {
						AttributeSet attrs = p.getAttributes();
						Enumeration en = attrs.getAttributeNames();
						while (en.hasMoreElements()) {
							Object o = en.nextElement();
							String id = o.toString();
							// The paragraph's id attribute is found by name; an id of 42 opens
							// unit "#42" on a later turn of the event queue.
							if (id.equals("id")) {
								Object v = attrs.getAttribute(o);
								if (v != null) {
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											if (project != null) {
												project.edit("#" + v);
											}
										}
									});
									return;
								}
							}
						}
						return;
					}
				}
			}
		});
		projectTextPane2.setEditable(false);
		JScrollPane sourceScroll = new JScrollPane(projectTextPane2);
		sourceScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sourceScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		if (pbackground != null) {
			sourceScroll.setBackground(pbackground);
		}
		sourceScroll.setOpaque(false);
		sourceScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		sourceScroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
		if (AppPreferences.backGrid) {
			sourceScroll.getViewport().setOpaque(false);
			projectTextPane2.setBackground(new Color(0, 0, 0, 0));
			projectTextPane2.setOpaque(false);
		}
		// With alpha set, the bare scroll pane goes into the tab; otherwise it is wrapped in a
		// GridPanel filled with the project background colour when one is set.
		if (AppPreferences.alpha != -1) {
			topui.getTabView().addTab(this, "Grid", sourceScroll);
		} else {
			secondGrid = new GridPanel();
			secondGrid.setOpaque(true);
			if (AppPreferences.pbackground != 0) {
				secondGrid.setBackground(new Color(AppPreferences.pbackground));
			}
			secondGrid.setLayout(new BorderLayout());
			secondGrid.add(sourceScroll, BorderLayout.CENTER);
			topui.getTabView().addTab(this, "Grid", secondGrid);
		}
	}

	/**
	 * Falls back to the default locale both when no project is open and when the project has no
	 * target locale.
	 */
	public Locale getProjectTargetLocale() {
		Locale loc;
		if (project != null) {
			loc = project.getLocale();
			if (loc == null) {
				loc = Locale.getDefault();
			}
		} else {
			loc = Locale.getDefault();
		}
		return loc;
	}

	/**
	 * Falls back only when no project is open; otherwise the project's source locale is returned
	 * unchanged, even if it is null.
	 */
	public Locale getProjectLocale() {
		Locale loc;
		if (project != null) {
			loc = project.getSrcLocale();
		} else {
			loc = Locale.getDefault();
		}
		return loc;
	}

	/**
	 * The save is deferred to a later event-queue turn and project is checked again there, because
	 * closeProject may have set it to null in between.
	 */
	public void saveProject() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (project != null) {
					project.saveProject(false);
				}
			}
		});
	}

	/**
	 * With no project a message is shown at once; otherwise the export runs later on the event
	 * queue, with a second null check for the same reason as saveProject.
	 */
	public void exportProjectAs(final int as) {
		if (project != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (project != null) {
						project.exportProject(as);
					}
				}
			});
		} else {
			JOptionPane.showMessageDialog(topui,
					ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT!")
			);
		}
	}

	/**
	 * Moves to the next unit; expects an open project.
	 */
	public void next() {
		project.nextTUS();
	}

	/**
	 * Moves to the previous unit; expects an open project.
	 */
	public void previous() {
		project.previousTUS();
	}

	/**
	 * Searches the resources for units whose source text matches the unit the workflow is
	 * checking; nothing happens when there is no XLIFF or no current unit.
	 */
	public void searchCurrentDuplicates() {
		ResourceView rv = topui.getResourceView();
		final XLIFF xliff = project.getXLIFF();
		if (xliff != null) {
			XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
			if (tu != null) {
				String s = tu.getSourceText();
				rv.searchForDuplicateUnits(s);
			}
		}
	}

	/**
	 * Passes s, r and mode through unchanged, and only when a project is open.
	 */
	public void searchEntry(String s, String r, int mode) {
		if (project != null) {
			project.searchProjectFile(s, r, mode);
		}
	}

	/**
	 * Takes a 1-based segment number and opens the unit with the 0-based id; "5" becomes "#4" and
	 * succeeds only if the file has at least 5 units. Non-numeric or non-positive input, or no
	 * open project, returns false with no message. A number that is too large shows a dialog and
	 * returns false.
	 */
	boolean goToTU(String s) {
		int no;
		try {
			no = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return false;
		}
		if (no > 0) {
			no--;
			String s2 = "#" + Integer.toString(no);
			if (project != null) {
				int number = project.getCurrentUnitsNumber();
				if (no < number) {
					project.edit(s2, no);
					return true;
				} else {
					JOptionPane.showMessageDialog(this, "Segment number " + s + " not found");
				}
			}
		}
		return false;
	}

	/**
	 * Accepts "from-to", split at the first '-'; "10-20" calls viewRange(10, 20) with no ordering
	 * or bounds check here. A leading minus, as in "-5", leaves the first part empty, so parsing
	 * fails and the method returns false.
	 */
	boolean viewRange(String s) {
		int i = s.indexOf('-');
		if (i == -1) {
			return false;
		}
		int no1;
		int no2;
		String s1 = s.substring(0, i);
		String s2 = s.substring(i + 1);
		try {
			no1 = Integer.parseInt(s1);
		} catch (NumberFormatException ex) {
			return false;
		}
		try {
			no2 = Integer.parseInt(s2);
		} catch (NumberFormatException ex) {
			return false;
		}
		if (project != null) {
			project.viewRange(no1, no2);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Switches the primary pane to HTML, replaces the body with mes and moves to the top, then
	 * tells the XLIFF view that the view type changed.
	 */
	public void showProjectMessage(String mes) {
		projectTextPane.setContentType("text/html");
		HTMLDocument doc = (HTMLDocument) projectTextPane.getDocument();
		try {
			doc.setInnerHTML(doc.getDefaultRootElement(), mes);
			projectTextPane.setCaretPosition(0);
		} catch (Exception e) {
		}
		XLIFF xlf = project.getXLIFF();
		if (xlf != null) {
			xlf.getView().viewTypeChanged();
		}
	}

	/**
	 * Sets the bar to 0 only when it has moved past 0.
	 */
	private void resetProgressBar() {
		int val = progressBar.getValue();
		if (val > 0) {
			progressBar.setValue(0);
		}
	}

	/**
	 * Scrolls so the text at offset dot sits about a third of the way down the visible area. The
	 * target rectangle starts h/3 above the line's top; with a 300 px view and a line at y 900 it
	 * spans y 800 to 1100. It runs on a later event so the layout is current.
	 */
	public void scrollToSegment(final int dot) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					Rectangle2D r0 = projectTextPane.modelToView2D(dot);
					Rectangle r = projectTextPane.getVisibleRect();
					int w = (int) r.getWidth();
					int h = (int) r.getHeight();
					int x = (int) r.getX();
					int y0 = (int) r0.getY();
					r = new Rectangle(x, y0 - h / 3, w, h);
					projectTextPane.scrollRectToVisible(r);
				} catch (BadLocationException ex) {
					Logger.getLogger(SessionView.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		});
	}

	/**
	 * Finds the scroll pane now but moves its bar to the maximum on a later event, after pending
	 * layout has had a chance to grow the document.
	 */
	public void scrollToBottom() {
		JViewport vp = (JViewport) projectTextPane.getParent();
		final JScrollPane scroll = (JScrollPane) vp.getParent();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JScrollBar bar = scroll.getVerticalScrollBar();
				bar.setValue(bar.getMaximum());
			}
		});
	}

	class ProjectHyperactive implements HyperlinkListener {
		@Override
		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				final String s = e.getDescription();
				if (s.startsWith("filter_mode")) {
					// The mode is the text after the last underscore; "filter_mode_3" gives 3.
					String mode = s.substring(s.lastIndexOf('_') + 1);
					int i = Integer.valueOf(mode);
					String string = topui.getResourceView().getLookUpText();
					// With empty lookup text, nothing is rerun and the find mode is left
					// untouched.
					if (string.length() > 0) {
						int m = topui.getResourceView().getFindMode();
						topui.getResourceView().setFindMode(i);
						topui.getResourceView().lookUpResource(string, null, null);
						topui.getResourceView().setFindMode(m);
					}
				} else if (s.startsWith("#")) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (project != null) {
								project.edit(s);
							}
						}
					});
				} else if (s.startsWith("$")) {
					// The digits after the '$' are the index; "$12" gives 12.
					String ss = s.substring(1);
					int k = Integer.parseInt(ss);
					project.setCurrentTUIndexNoFilter(k);
				} else if (s.startsWith("file")) {
					try {
						File file = new File(new URI(s));
						if (file.exists()) {
							topui.getResourceView().viewFile(file);
						}
					} catch (URISyntaxException ex) {
						Logger.getLogger(SessionView.class.getName()).log(Level.SEVERE, null, ex);
					}
				} else if (s.startsWith("http")) {
					try {
						URI uri = new URI(s);
						ResourceView.browse(uri);
					} catch (URISyntaxException ex) {
						Logger.getLogger(SessionView.class.getName()).log(Level.SEVERE, null, ex);
					}
				} else if (s.startsWith("www")) {
					String s2 = "http://" + s;
					try {
						URI uri = new URI(s2);
						ResourceView.browse(uri);
					} catch (URISyntaxException ex) {
						Logger.getLogger(SessionView.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}
		}
	}
}
