/*
 * Builds and drives the application's main Swing window. The constructor fills in default
 * languages on a first run and calls initComponents, which assembles the toolbars, the Chat and
 * Context tabs, the service radio buttons and the menu, then sizes and shows the frame through
 * setUI. Most settings are static fields of AppPreferences: the window reads them to choose
 * colors, icon sets, layout and the active AI service, and exitApplication and savePrefs write
 * them back on close. In transparent mode the undecorated frame is moved by dragging its toolbars,
 * resized from its edges and made opaque by a polling timer while the pointer is over it.
 */
package melbetix;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import melbetix.ai.AIService;
import melbetix.ai.chatgpt.ChatGPT;
import melbetix.javafx.FX;
import melbetix.license.LicenseActivation;
import melbetix.license.LicenseActivationUI;
import melbetix.ui.CTFocusTraversalPolicy;
import melbetix.ui.GridPanel;
import melbetix.ui.SwitchButton;
import melbetix.ui.kodo.KodoButton;
import melbetix.web.Proz;

/**
 * The main window of Melbetix.
 */
public class MainView extends JFrame {
    
    /**
     * Built by setMainMenuBar and installed with setJMenuBar; full-screen mode shrinks its
     * preferred height to zero and later restores it from menuHeight.
     */
    private JMenuBar menuBar; // the main menu bar
    
    private GridPanel mainPanel; // the main grid panel
    /**
     * panelNorth stacks toolBar2 above toolBar on a vertical BoxLayout, which is why toolBar is
     * always put back at index 1; panelSouth stacks toolBar3 above the status bar.
     */
    private GridPanel panelNorth, panelSouth; // the top and bottom parts of the main grid panel

    // toolbars
    private JToolBar toolBar;
    /**
     * toolBar2 carries the translate, chat and regenerate buttons plus the pause label and the
     * switch on the right.
     */
    private JToolBar toolBar2;
    /**
     * toolBar3 is the service row; setServicesToolBar empties and refills it, so components added
     * to it elsewhere do not survive that call.
     */
    private JToolBar toolBar3;
    /**
     * Stays null until setFocusedTextComponent is called; getFocusedTextComponent then falls back
     * to the target pane.
     */
    private JTextComponent focusedTextComp;
    
    // split pane
    private JSplitPane editorsSplitPane;
    
    // views
    private TargetView targetview;
    private SourceView sourceview;
    /**
     * Scroll pane around contextArea, shown as the Context tab of tabView.
     */
    private JScrollPane contextScrollPane;
    /**
     * Holds the AI system instructions; getDocumentContext reads it and exitApplication copies its
     * text into AppPreferences.chatGPTPromptSystem.
     */
    private JTextPane contextArea;
    private TabView tabView;
    private ResourceView resourceView;
    private SessionView sessionView;
    private WorkflowView workflowView;
    private StatisticsView statsView;
    
    // full screen
    private boolean fullscreen; // used in full screen mode

    /**
     * Set by the constructor when no source language is stored; initComponents then shows the
     * welcome view and the language pair dialog.
     */
    public boolean firstLaunch = false;
    
    /**
     * True until setUIState has run once.
     */
    public boolean launch = true;
    
    /**
     * Guard for setUI so the window is set up only once; savePrefs stores the window geometry only
     * after this turns true.
     */
    public boolean isUISet = false;
    
    /**
     * Set at the start of exitApplication.
     */
    public boolean exit = false;
    
    /**
     * Taken from AppPreferences.toolBarsBackground in initComponents and reused by every panel,
     * toolbar and floating frame that calls getMainPanelBackgroundColor.
     */
    private Color panelBackgroundColor; // background color of the main panel
    
    /**
     * Chosen from the brightness of the background, light gray on dark and black on light, and
     * written back to AppPreferences.toolBarsForeground.
     */
    private Color panelForegroundColor; // foreground color of the main panel
    
    /**
     * Raw list of the floating JFrame windows, created on the first floatComponent call; it stays
     * null until then, so readers check for null.
     */
    private ArrayList floatingFrames; // floating frames list
    
    // the bottom status bar
    private JToolBar statusBar;
    /**
     * Shows general status text at the right of the status bar after a horizontal glue.
     */
    private JLabel statusLabel1; // the help line 1
    /**
     * Help line recreated by toggleHelpBar on each call and filled by its global mouse listener.
     */
    private JLabel statusLabel2; // the help line 2
    /**
     * Shows listenMessage or pauseMessage, so setStatusMessages must run before anything sets its
     * text.
     */
    private JLabel pauseStateLabel; // the label showing if the listener is on or off
    
    // resource loader
    private ResourceLoader resourceLoader;
    
    // messages
    public static boolean instructionsChanged = false;
    /**
     * HTML strings built by setStatusMessages at the end of initComponents; they are null before
     * that call.
     */
    public static String listenMessage;
    public static String pauseMessage;
    public static String progressMessage;
    
    // services
    private JRadioButton serviceAIButton1 = null;
    /**
     * The four service buttons share one ButtonGroup, so selecting one deselects the others; the
     * fourth is only placed on a toolbar when a DeepL API key is stored.
     */
    private JRadioButton serviceAIButton2 = null;
    private JRadioButton serviceAIButton3 = null;
    private JRadioButton serviceAIButton4 = null;
    
    // buttons
    private SwitchButton switchButton;
    /**
     * Its selected index is stored in AppPreferences.voiceMode on exit and read back through
     * getVoiceOption.
     */
    private JComboBox comboVoice;
    private KodoButton buttonVoice;
    private JButton buttonTranslate;
    private JButton buttonChatAI;
    private JButton buttonRephrase;
    private JButton buttonShortcuts;
    private JButton buttonWiwo;
    private JButton buttonFont;
    // font size and opacity sliders
    private JSlider slider;
    /**
     * Maps a range of 1 to 100 onto window opacity and is only placed on a toolbar in transparent
     * mode.
     */
    private JSlider opacitySlider;
    // copy shortcut box
    private JCheckBox copyShortcutBox;
    
    // shortcuts dialog    
    private JDialog dialogShortcuts;
    
    // transparency
    private Point initialClick;
    /**
     * Opacity polling timer, created only in transparent mode; exitApplication stops it and sets
     * it to null.
     */
    private Timer timer;
    /**
     * Press point of an edge resize; while it is non-null the polling timer does not fade the
     * window.
     */
    private Point dragStart;
    /**
     * One of the names returned by getResizeDirection, an empty string for a press inside the
     * border band, or null after release.
     */
    private String resizeDirection;
    
    
    /**
     * Creates a new instance of MainView
     */
    public MainView() {
	// A missing or empty source language marks the first launch; both languages get defaults
	// before initComponents reads them.
	if (AppPreferences.fileSLang == null || AppPreferences.fileSLang.length() == 0) {
	    // set default languages
	    AppPreferences.fileSLang = "en-US";
	    AppPreferences.fileTLang = "es-ES";
	    // Must be set before initComponents, which checks it to show the welcome and language pair
	    // dialogs.
	    firstLaunch = true;
	}
	
	// init components
	initComponents();
        // Closing the window does nothing by itself, so every close goes through the listener
        // below.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // add a listener to do cleanups on close
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we){
                // exitApplication saves state first; then the JavaFX runtime is stopped and the
                // JVM ends, so nothing after these calls runs.
                exitApplication();
		 Platform.exit();
                System.exit(0);
            }
        });
	
	// check OS
	if(System.getProperty("os.name").toLowerCase().startsWith("mac os")) {
	    // Mac OS X setup runs only when the os.name property starts with "mac os", compared in
	    // lower case.
	    registerForMacOSXEvents();
	}
	addWindowFocusListener(new WindowFocusListener() {

            @Override
            public void windowGainedFocus(WindowEvent e) { }

            @Override
            public void windowLostFocus(WindowEvent e) { }
	});
	        
	if (AppPreferences.transparent) {
	    if (AppPreferences.operatingSystem == 1) {
		// The top inset is 10 pixels when operatingSystem is 1 and 0 otherwise; left, right and
		// bottom are the same in both cases.
		mainPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
	    } else {
		mainPanel.setBorder(new EmptyBorder(0, 10, 5, 10));
	    }
	    // The undecorated frame has no native border, so edge resizing is provided by mouse
	    // listeners on the root pane.
	    addResizingCapability(this);
            // make the window opaque while the mouse is over it
            timer = new Timer(250, new ActionListener() {
                // Tracks whether the pointer was last seen outside, so opacity changes only on a
                // transition rather than every 250 ms tick.
                boolean outside = true;
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The pointer position is read in screen coordinates and converted into frame
                    // coordinates for the bounds test below.
                    Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
                    SwingUtilities.convertPointFromScreen(mouseLocation, MainView.this);
		    int offset = 0;
		    // When operatingSystem is 2 the hit area shrinks by 15 pixels on every side: for an
		    // 800-pixel-wide window x must lie between 15 and 785.
		    if (AppPreferences.operatingSystem == 2) {
			offset = 15;
		    }
                    if (mouseLocation.x >= offset && mouseLocation.x + offset <= MainView.this.getWidth() &&
                            mouseLocation.y >= offset && mouseLocation.y + offset <= MainView.this.getHeight()) {
                        // Entering the window sets full opacity once and only when it is not
                        // already 1.0.
                        if (outside) {
                            float o = MainView.this.getOpacity();
			    if (o != 1.0f) {
				MainView.this.setOpacity(1.0f);
			    }
                            outside = false;
                        }
                    } else {
                        // Fading back is skipped while an edge resize or a toolbar drag is in
                        // progress, since either keeps dragStart or initialClick non-null.
                        if (!outside && dragStart == null && initialClick == null) {
			    MainView.this.setOpacity(AppPreferences.opacity);
                            outside = true;
                        }
                    }
                }
            });    
            // The timer repeats every 250 ms until exitApplication stops it.
            timer.start();
	}
    }

    /* End of constructor */
    
    private void addResizingCapability(JFrame frame) {
	// Width in pixels of the band along each edge in which a press starts a resize.
	final int BORDER_THICKNESS = 10;

        frame.getRootPane().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Recomputed on every press; a press inside the band sets dragStart, a press
                // elsewhere leaves it unchanged and resizeDirection empty.
                resizeDirection = getResizeDirection(frame, e.getPoint(), BORDER_THICKNESS);
                if (!resizeDirection.isEmpty()) {
                    dragStart = e.getPoint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Clearing both ends the resize and lets the opacity timer fade the window again.
                dragStart = null;
                resizeDirection = null;
            }
        });

        frame.getRootPane().addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Both must be set, so drags that began away from the edges do nothing here.
                if (dragStart != null && resizeDirection != null) {
                    Rectangle bounds = frame.getBounds();
                    Point dragEnd = e.getLocationOnScreen();

		    int newX = bounds.x;
		    int newY = bounds.y;
		    int newWidth = bounds.width;
		    int newHeight = bounds.height;

		    // The pointer is in screen coordinates, so its distance from the frame's x gives how
		    // far the left edge moved: with x 100, width 400 and the pointer at 130, width becomes
		    // 370 and x becomes 130.
		    if (resizeDirection.contains("LEFT")) {
			newWidth = bounds.width - (dragEnd.x - bounds.x);
			newX = bounds.x + (dragEnd.x - bounds.x);
		    }
		    // The right edge follows the pointer: with x 100 and the pointer at 560 the width
		    // becomes 460. Corner names contain two of the words, so a corner runs two of these
		    // branches.
		    if (resizeDirection.contains("RIGHT")) {
			newWidth = dragEnd.x - bounds.x;
		    }
		    // Same arithmetic as the left edge, applied to y and the height.
		    if (resizeDirection.contains("TOP")) {
			newHeight = bounds.height - (dragEnd.y - bounds.y);
			newY = bounds.y + (dragEnd.y - bounds.y);
		    }
		    if (resizeDirection.contains("BOTTOM")) {
			newHeight = dragEnd.y - bounds.y;
		    }

		    // Enforce minimum size
		    newWidth = Math.max(newWidth, frame.getMinimumSize().width);
		    newHeight = Math.max(newHeight, frame.getMinimumSize().height);

		    // Position and size are set in one call, so a left or top resize moves and resizes
		    // together.
		    frame.setBounds(newX, newY, newWidth, newHeight);
                }
            }
        });
	
	
    }

    /**
     * Corners are tested before single edges, so a point near two edges wins the corner name. With
     * an 800 by 600 frame and thickness 10, point (5, 595) gives "BOTTOM_LEFT" and point (400,
     * 300) gives an empty string.
     */
    private String getResizeDirection(JFrame frame, Point point, int borderThickness) {
	int width = frame.getWidth();
	int height = frame.getHeight();
	boolean left = point.x <= borderThickness;
	boolean right = point.x >= width - borderThickness;
	boolean top = point.y <= borderThickness;
	boolean bottom = point.y >= height - borderThickness;

	if (left && top) {
	    return "TOP_LEFT";
	} else if (left && bottom) {
	    return "BOTTOM_LEFT";
	} else if (right && top) {
	    return "TOP_RIGHT";
	} else if (right && bottom) {
	    return "BOTTOM_RIGHT";
	} else if (left) {
	    return "LEFT";
	} else if (right) {
	    return "RIGHT";
	} else if (top) {
	    return "TOP";
	} else if (bottom) {
	    return "BOTTOM";
	}
	return "";
    }
    
    /**
     * Builds the three HTML status strings with black text in the bright theme and light gray text
     * in the dark one; initSession and pauseSession need them set first.
     */
    public void setStatusMessages() {
	if (!AppPreferences.darkTheme) {
	    listenMessage = "<html><body style=\"color:black\"><b>Melbetix is listening</b></body></html>";
	    pauseMessage = "<html><body style=\"color:black\"><b>Melbetix is paused</b></body></html>";
	    progressMessage = "<html><body style=\"color:black\"><b>Waiting for AI response</b></body></html>";
	} else {
	    listenMessage = "<html><body style=\"color:#c0c0c0\"><b>Melbetix is listening</b></body></html>";
	    pauseMessage = "<html><body style=\"color:#c0c0c0\"><b>Melbetix is paused</b></body></html>";
	    progressMessage = "<html><body style=\"color:#c0c0c0\"><b>Waiting for AI response</b></body></html>";	    
	}
    }
    
    /**
     * Marks the active mode: in chat mode the chat button gets the highlight color and the
     * translate button the normal toolbar color, and the reverse otherwise; the highlight is blue
     * in the bright theme and yellow in the dark theme.
     */
    public void toggleButtonsForeground(boolean chatMode) {
	Color c;
	if (!AppPreferences.darkTheme) {
	    c = Color.blue;
	} else {
	    c = Color.yellow;
	}
	if (chatMode) {
	    buttonTranslate.setForeground(new Color(AppPreferences.toolBarsForeground));
	    buttonChatAI.setForeground(c);	    
	} else {
	    buttonChatAI.setForeground(new Color(AppPreferences.toolBarsForeground));
	    buttonTranslate.setForeground(c);	    	    
	}
    }
    
    public void toggleVoiceButtonForeground(boolean active) {
	if (active) {
	    // The button's active flag is set directly from the argument, and repaint shows the change
	    // at once.
	    buttonVoice.setActive(true);
	} else {
	    buttonVoice.setActive(false);
	}
	buttonVoice.repaint();
    }
    
    /**
     * Shows or hides the font size slider next to the font button. The slider is built once; its
     * range is 12 to 20, so AppPreferences.tfontsize must lie in that range or the slider's model
     * throws IllegalArgumentException.
     */
    public void toggleSlider() {
	if (slider == null) {
	    // font size slider
	    slider = new JSlider(JSlider.HORIZONTAL, 12, 20, AppPreferences.tfontsize);
	    slider.setMinorTickSpacing(2);
	    slider.setOpaque(false);
	    slider.setPaintTicks(true);
	    slider.setPreferredSize(new Dimension(75, (int) slider.getPreferredSize().getHeight()));  
	    slider.setMaximumSize(new Dimension(75, (int) slider.getPreferredSize().getHeight()));  
	    slider.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    JSlider slider = (JSlider) e.getSource();
		    // Every value change resizes the text of both the source and target views and stores
		    // the value as both font size preferences.
		    int v = slider.getValue();
		    getSourceView().setTextSize(v);
		    getTargetView().setTextSize(v);
		    AppPreferences.tfontsize = v;
		    AppPreferences.sfontsize = v;
		}

	    });
	}
	if (copyShortcutBox != null && copyShortcutBox.isShowing()) {
	    toolBar3.remove(copyShortcutBox);
	}
	// isShowing decides the toggle; when the slider is added it goes at the font button's index,
	// which places it just before that button.
	if (!slider.isShowing()) {
	    int i = toolBar3.getComponentIndex(buttonFont);
	    toolBar3.add(slider, i);	    
	} else {
	    toolBar3.remove(slider);
	}
	// Changing the children of a visible toolbar needs revalidate and repaint to lay it out again.
	toolBar3.revalidate();
	toolBar3.repaint();
    }
    
    /**
     * Only the color preferences are changed here and nothing is repainted, so the new theme
     * appears after a restart, as the message says; opacity is reset to 0.33 in both branches.
     */
    public void setDarkTheme(boolean dark) {
	String s;
	if (dark) {
	    AppPreferences.tbackground = -14145496;
	    AppPreferences.tbackground2 = -14145496;
	    AppPreferences.tforeground = -2236963;
	    AppPreferences.tforeground2 = -2236963;
	    AppPreferences.selection = -16177008;
	    AppPreferences.toolBarsBackground = -14671840;
	    s = "dark";
	} else {
	    AppPreferences.tbackground2 = -1;
	    AppPreferences.tbackground = -1;        
	    AppPreferences.tforeground = -16777216;
	    AppPreferences.tforeground2 = -16777216;
	    AppPreferences.selection = -10040065;
	    AppPreferences.toolBarsBackground = -2629151;
	    s = "bright";
	}
	AppPreferences.opacity = 0.33f;
        showMelbetixMessageDialog("The " + s + " theme will be used after restart."); 
    }
    
    /**
     * Changes the main panel from the basic to the compact view.
     */
    public void setCompactView(boolean compact) {
	// Compact mode removes the main toolbar and the whole south panel and puts a single new
	// toolbar at the bottom. Adding the service buttons, voice button and opacity slider to it
	// takes them out of toolBar3, because a Swing component has only one parent.
	if (compact) {
	    panelNorth.remove(toolBar);
	    mainPanel.remove(panelSouth);
	    JToolBar toolBar4 = new JToolBar();
	    toolBar4.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	    toolBar4.setFloatable(false);
	    // As with the other toolbars, a set alpha preference makes the toolbar non-opaque;
	    // otherwise it paints its own background.
	    if (AppPreferences.alpha != -1) {
		toolBar4.setOpaque(false);
	    } else {
		toolBar4.setOpaque(true);
	    }
	    toolBar4.setBackground(getMainPanelBackgroundColor());
	    toolBar4.add(serviceAIButton1);
	    toolBar4.add(serviceAIButton2);
	    toolBar4.add(serviceAIButton3);
	    // The fourth service button appears only when a DeepL API key is stored.
	    if (AppPreferences.deepLAPIKey != null && AppPreferences.deepLAPIKey.length() > 0) {
		toolBar4.add(serviceAIButton4);
	    }
	    toolBar4.add(Box.createHorizontalStrut(10));	    
	    toolBar4.add(buttonVoice);
	    if (AppPreferences.transparent) {
		toolBar4.add(opacitySlider);
		toolBar4.add(Box.createHorizontalStrut(10));
	    }
	    // The press point is recorded only in transparent mode, and release always clears it so
	    // the opacity timer may fade again.
	    toolBar4.addMouseListener(new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
		    if (AppPreferences.transparent) {
			initialClick = e.getPoint();
		    }
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		    // reset the loc point
		    initialClick = null;
		}
	    });
	    // Moves the window by the drag distance from the press point. The toolbar moves with the
	    // window, so event coordinates stay relative to the grab point: a press at (20, 10) and a
	    // drag event at (35, 4) move the window 15 right and 6 up.
	    toolBar4.addMouseMotionListener(new MouseMotionAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
		    if (AppPreferences.transparent) {
			// get location of Window
			int thisX = MainView.this.getLocation().x;
			int thisY = MainView.this.getLocation().y;

			// Determine how much the mouse moved since the initial 
			// click.
			int xMoved = e.getX() - initialClick.x;
			int yMoved = e.getY() - initialClick.y;

			// Move window to this position.
			int X = thisX + xMoved;
			int Y = thisY + yMoved;
			MainView.this.setLocation(X, Y);
		    }
		}

	    });	    
	    // The new toolbar becomes the last child of mainPanel, after panelNorth and tabView.
	    mainPanel.add(toolBar4, BorderLayout.SOUTH);
	    // editorsSplitPane
	    editorsSplitPane.setOneTouchExpandable(true);
	} else {
	    // Index 2 relies on the child order set up in compact mode: panelNorth, tabView, then the
	    // compact toolbar, which is the one removed here.
	    mainPanel.remove(2);
	    panelNorth.add(toolBar, 1);
	    // Refills toolBar3, which takes back the service buttons, voice button and slider from the
	    // compact toolbar.
	    setServicesToolBar();
	    mainPanel.add(panelSouth, BorderLayout.SOUTH);
	    // editorsSplitPane
	    editorsSplitPane.setOneTouchExpandable(false);
	}
	// During setUI the frame is not yet visible, so the layout pass is left to setVisible.
	if (isVisible()) {
	    mainPanel.revalidate();
	    mainPanel.repaint();
	}
    }

    /**
     * Changes the source and target views from a split pane to a tabbed pane.
     */
    public void setCompactViewAlternative(boolean compact) {
	// setUI runs first so tabView is already in mainPanel; the source and target views then leave
	// the split pane and become the INPUT and OUTPUT tabs.
	if (compact) {
	    setUI();
	    editorsSplitPane.remove(sourceview);
	    editorsSplitPane.remove(targetview);
	    panelNorth.remove(toolBar);
	    mainPanel.remove(editorsSplitPane);
	    tabView.addTab(sourceview, "INPUT", null);
	    tabView.addTab(targetview, "OUTPUT", null);
	    mainPanel.add(tabView, BorderLayout.CENTER);
	} else {
	    tabView.removeTab("INPUT");
	    tabView.removeTab("OUTPUT");
	    mainPanel.remove(tabView);
	    editorsSplitPane.setTopComponent(sourceview);
	    editorsSplitPane.setBottomComponent(targetview);
	    editorsSplitPane.setDividerLocation(0.5d);
	    mainPanel.add(tabView, BorderLayout.CENTER);
	    panelNorth.add(toolBar, 1);
	}
	mainPanel.revalidate();
	mainPanel.repaint();
	
	// The divider is set again after the pending layout, because a proportional location has no
	// effect until the split pane is realized and has a size.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		editorsSplitPane.setDividerLocation(0.5d);
	    }
	});	
	
    }
    
    public boolean isUISet() {
	return isUISet;
    }

    public void setResourceLoader(ResourceLoader rl) {
	resourceLoader = rl;
    }
    
    public ResourceLoader getResourceLoader() {
	return resourceLoader;
    }

    /**
     * Without a saved width the x position is placed right of center: on a 1920-pixel screen it
     * becomes 960 + 384 = 1344. A position beyond the screen's width or height is reset to the top
     * left corner.
     */
    void setFrameLocation() {
	// get the current screen size
	Toolkit kit = Toolkit.getDefaultToolkit();
	Dimension screenSize = kit.getScreenSize (); 
	if (AppPreferences.width == -1) {
	    AppPreferences.posX = screenSize.width / 2 + (screenSize.width / 5);
	}
	// validate 
	if (AppPreferences.posX >= screenSize.width ||
	    AppPreferences.posY >= screenSize.height) {
	    AppPreferences.posX = 0;
	    AppPreferences.posY = 0;
	}
	setLocation(AppPreferences.posX, AppPreferences.posY);
    }

    /**
     * Runs only once. It must run before setVisible, because setUndecorated is only allowed while
     * the frame is not displayable.
     */
    void setUI() {
	if (isUISet) {
	    return;
	}
	isUISet = true;
	setResizable(true);	
	// tabView goes into the center here rather than in initComponents; setCompactView and
	// setCompactViewAlternative depend on it being present.
	mainPanel.add(tabView, BorderLayout.CENTER);
	if (AppPreferences.compactView) {
	    setCompactView(AppPreferences.compactView);
	}
	if (AppPreferences.transparent) {
	    setUndecorated(true);
	}
	// set the size of the main window and set the position
	Toolkit kit = Toolkit.getDefaultToolkit();
	Dimension screenSize = kit.getScreenSize (); 
	// validate 
	if (AppPreferences.width == -1) {
	    AppPreferences.width = screenSize.width / 2;
	    AppPreferences.posX = screenSize.width / 2;
	}
	if (AppPreferences.heigth == -1) {
	    AppPreferences.heigth = screenSize.height / 2;
	}
	Dimension frameSize = new Dimension(AppPreferences.width, AppPreferences.heigth);
	// A saved size larger than the current screen is cut down to the screen size.
	if (frameSize.height > screenSize.height) {
	    frameSize.height = screenSize.height;
	}
	if (frameSize.width > screenSize.width) {
	    frameSize.width = screenSize.width;
	}
	setSize(frameSize);
	// maximize the window if necessary
	if (kit.isFrameStateSupported(JFrame.MAXIMIZED_BOTH) &&
	    AppPreferences.frameExtendedState == JFrame.MAXIMIZED_BOTH) {
	    setExtendedState(JFrame.MAXIMIZED_BOTH);
	} else {
	    // set location
	    if (AppPreferences.posX < 0 && AppPreferences.posY < 0 &&
		    kit.isFrameStateSupported(JFrame.MAXIMIZED_BOTH)) {
		setExtendedState(JFrame.MAXIMIZED_BOTH);
	    } else {
		setLocation(AppPreferences.posX, AppPreferences.posY);
	    }
	}
	// validate 
	if (AppPreferences.posX >= screenSize.width ||
	    AppPreferences.posY >= screenSize.height) {
	    AppPreferences.posX = 0;
	    AppPreferences.posY = 0;
	    setLocation(AppPreferences.posX, AppPreferences.posY);
	}	
    }
    
    /**
     * Walks the component tree recursively and makes each JTextPane opaque. A JTextPane is also a
     * Container, so it is tested first and its own children are not walked.
     */
    private void setLinuxGTKOpacity(Container cont) {
	Component[] comps = cont.getComponents();
	if ((comps != null) && (comps.length > 0)) {
	    for (int i = 0; i < comps.length; i++) {
		Component comp = comps[i];
		if (comp instanceof JTextPane) {
		    JTextPane tc = (JTextPane) comp;
		    tc.setOpaque(true);
		} else if (comp instanceof Container) {
		    Container cont2 = (Container) comp;
		    setLinuxGTKOpacity(cont2);
		}
	    }
	}	
    }
            
    public void setUIState() {
	if (AppPreferences.linuxGTK && !AppPreferences.backGrid) {
	    // Applied only when linuxGTK is set and backGrid is not.
	    setLinuxGTKOpacity(this);
	}
	if (AppPreferences.activeTab != null && AppPreferences.activeTab.length() > 0) {	    
	    // An empty or null saved tab name leaves the current tab selected.
	    getTabView().selectTab(AppPreferences.activeTab);
	}
	launch = false;
    }

    /** 
     * Sets selected font to source and target panes.
     */
    public void setEditorsFont(Font font) {
	// The font goes to both panes, and also to the prompter table of the source view when one
	// exists.
	getSourcePane().setFont(font);
	getTargetPane().setFont(font);
	Prompter ac = getSourceView().getPrompter();
	if (ac != null) {
	    ac.setTableFont(font);
	}
    }
    
    /**
     * Creates the user interface.
     */
    public void initComponents() {
	// The steps below depend on their order: icon and color preferences are settled first because
	// every later component reads them.
	if (firstLaunch) {
	    // welcome
	    WelcomeView welcome = new WelcomeView(this, "Welcome");
	    welcome.initWelcome();
	}
	setTitle(AppPreferences.CTTitle);
	setAutoRequestFocus(true);
	// check screen size and adjust the icon size accordingly
	Toolkit kit = Toolkit.getDefaultToolkit();
	Dimension screenSize = kit.getScreenSize(); 
	// A value of -1 means not chosen yet: a screen at least 1600 pixels wide selects the large
	// icon set (1), so 1920 gives 1 and 1366 gives 0.
	if(AppPreferences.iconsSizeInt == -1) {
	    int w = screenSize.width;
	    if (w >= 1600) {
		AppPreferences.iconsSizeInt = 1;
	    } else {
		AppPreferences.iconsSizeInt = 0;
	    }
	}
	// different set of icons can be used at different screen sizes
	if (AppPreferences.iconsMonochromatic) {
	    AppPreferences.iconsSizeDashboard = "32-monochromatic";
	    AppPreferences.iconsSizeDialogs = "16-monochromatic";
	}
	// The icon folder name is the size, with "-monochromatic" appended when monochrome icons are
	// on; the border size is 6 for small icons and 4 for large ones.
	if (AppPreferences.iconsSizeInt == 0) {
	    if (!AppPreferences.iconsMonochromatic) {
		AppPreferences.iconsSize = "16";
	    } else {
		AppPreferences.iconsSize = "16-monochromatic";
	    }
	    AppPreferences.borderSize = 6;
	} else {
	    if (!AppPreferences.iconsMonochromatic) {
		AppPreferences.iconsSize = "32";
	    } else {
		AppPreferences.iconsSize = "32-monochromatic";
	    }
	    AppPreferences.borderSize = 4;
	}
	
	// panel colors
	panelBackgroundColor = new Color(AppPreferences.toolBarsBackground);
	// Perceived brightness uses the standard luma weights 0.299, 0.587 and 0.114: white gives 255,
	// at least 186, so text is black; a gray of 40, 40, 40 gives 40, so text is light gray.
	int grey = (int) ((panelBackgroundColor.getRed() * 0.299) + (panelBackgroundColor.getGreen() * 0.587)
			+ (panelBackgroundColor.getBlue() * 0.114));
	panelForegroundColor = (grey < 186) ? Color.LIGHT_GRAY : Color.BLACK;
	// Written back so every later new Color(AppPreferences.toolBarsForeground) in this class uses
	// the contrast color.
	AppPreferences.toolBarsForeground = panelForegroundColor.getRGB();
	
	// set image
	if (AppPreferences.iconsColor == -1) {
	    // -1 means no icon color set, and the contrast color is used instead.
	    AppPreferences.iconsColor = AppPreferences.toolBarsForeground;
	}
	File file = new File(AppPreferences.packagePath + AppPreferences.fs + "Melbetix32.png");
	// The window icon is loaded unless operatingSystem is 1 or the file is missing; read errors
	// are only logged.
	if(AppPreferences.operatingSystem != 1 && file.exists()) {
	    try {
		BufferedImage image = ImageIO.read(file.toURI().toURL());
		setIconImage(image);
	    } catch (MalformedURLException ex) {
		Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
	    } catch (IOException ex) {
		Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
	    }
	}
	
	// *********************************** create the user interface of the Main View ***********************************
	// create the top panel
	panelNorth = new GridPanel();
	// Both panels take the shared background and lay out their toolbars top to bottom.
	panelNorth.setBackground(getMainPanelBackgroundColor());
	panelNorth.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
	panelNorth.setLayout(new BoxLayout(panelNorth, BoxLayout.Y_AXIS));

	// create the bottom panel
	panelSouth = new GridPanel();
	panelSouth.setBackground(getMainPanelBackgroundColor());
	panelSouth.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
	panelSouth.setLayout(new BoxLayout(panelSouth, BoxLayout.Y_AXIS));	
		
	// toolbar
	toolBar = new JToolBar();
	// The main toolbar and toolBar2 repeat the same drag-to-move listener pair as the compact
	// toolbar and the menu bar, acting only in transparent mode.
	toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
	toolBar.setFloatable(false);
	if (AppPreferences.alpha != -1) {
	    toolBar.setOpaque(false);
	} else {
	    toolBar.setOpaque(true);
	}
	toolBar.setBackground(getMainPanelBackgroundColor());
	// A press records the grab point inside the toolbar; release clears it so the opacity timer
	// may fade again.
	toolBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
		if (AppPreferences.transparent) {
		    initialClick = e.getPoint();
		}
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // reset the loc point
		initialClick = null;
            }
        });
        // The window moves by the pointer's distance from the grab point, which stays fixed in
        // toolbar coordinates because the toolbar moves with the window.
        toolBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
		if (AppPreferences.transparent) {
		    // get location of Window
		    int thisX = MainView.this.getLocation().x;
		    int thisY = MainView.this.getLocation().y;
		    // Determine how much the mouse moved since the initial 
		    // click.
		    int xMoved = e.getX() - initialClick.x;
		    int yMoved = e.getY() - initialClick.y;	 
		    // Move window to this position.
		    int X = thisX + xMoved;
		    int Y = thisY + yMoved;
		    MainView.this.setLocation(X, Y);
		}
            }

        });
		
	// toolbar 2
	toolBar2 = new JToolBar();
	toolBar2.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
	toolBar2.setFloatable(false);
	if (AppPreferences.alpha != -1) {
	    toolBar2.setOpaque(false);
	} else {
	    toolBar2.setOpaque(true);
	}
	toolBar2.setBackground(getMainPanelBackgroundColor());
	toolBar2.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
		if (AppPreferences.transparent) {
		    initialClick = e.getPoint();
		}
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // reset the loc point
		initialClick = null;
            }
        });
        toolBar2.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
		if (AppPreferences.transparent) {
		    // get location of Window
		    int thisX = MainView.this.getLocation().x;
		    int thisY = MainView.this.getLocation().y;
		    // Determine how much the mouse moved since the initial 
		    // click.
		    int xMoved = e.getX() - initialClick.x;
		    int yMoved = e.getY() - initialClick.y;	 
		    // Move window to this position.
		    int X = thisX + xMoved;
		    int Y = thisY + yMoved;
		    MainView.this.setLocation(X, Y);
		}
            }

        });
	
	// toolbar 3
	toolBar3 = new JToolBar();
	toolBar3.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
	toolBar3.setFloatable(false);
	if (AppPreferences.alpha != -1) {
	    toolBar3.setOpaque(false);
	} else {
	    toolBar3.setOpaque(true);
	}
	toolBar3.setBackground(getMainPanelBackgroundColor());
	toolBar3.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
		if (AppPreferences.transparent) {
		    initialClick = e.getPoint();
		}
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // reset the loc point
		initialClick = null;
            }
        });
        toolBar3.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
		// Here a null initialClick, left by a press made while transparency was off, makes the
		// drag do nothing.
		if (AppPreferences.transparent && initialClick != null) {
		    // get location of Window
		    int thisX = MainView.this.getLocation().x;
		    int thisY = MainView.this.getLocation().y;
		    // Determine how much the mouse moved since the initial 
		    // click.
		    int xMoved = e.getX() - initialClick.x;
		    int yMoved = e.getY() - initialClick.y;	 
		    // Move window to this position.
		    int X = thisX + xMoved;
		    int Y = thisY + yMoved;
		    MainView.this.setLocation(X, Y);
		}
            }

        });
	
	// create the main panel
        mainPanel = new GridPanel();
	// mainPanel uses BorderLayout: north holds panelNorth, south panelSouth or the compact
	// toolbar, and center tabView.
	Border eborder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
        mainPanel.setBorder(eborder);
        mainPanel.setBackground(getMainPanelBackgroundColor());
        mainPanel.setLayout(new BorderLayout());
	// mainPanel becomes the content pane, so the frame's background is that panel.
	setContentPane(mainPanel);
	
	// status bar
	statusBar = new JToolBar();
	statusBar.setFloatable(false);
	statusBar.setBackground(getMainPanelBackgroundColor());
	eborder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
	statusBar.setBorder(eborder);

	// create the views
	sourceview = new SourceView(this);
	// Each view receives this window and can reach the others through its getters.
	targetview = new TargetView(this);	
	tabView = new TabView(this);
	resourceView = new ResourceView(this);
        statsView = new StatisticsView(this);
	sessionView = new SessionView(this);
        // All views exist before the menu bar is built, because the menu bar takes its first menu
        // from sessionView.
        workflowView = new WorkflowView(this);
	
	// set menu
	setMainMenuBar();
	
	// create an editor split pane
	if (!AppPreferences.horizontalSeparator) {
	    // Without horizontalSeparator the editors sit side by side; with it, one above the other.
	    // switchOrientation flips this later.
	    editorsSplitPane = createJSplitPane(sourceview, targetview, JSplitPane.HORIZONTAL_SPLIT);
	} else {
	    editorsSplitPane = createJSplitPane(sourceview, targetview, JSplitPane.VERTICAL_SPLIT);
	}
	editorsSplitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	// The half split set here only takes effect once the pane is realized; initComponents sets the
	// saved divider again after setVisible.
	setDividerLocation(editorsSplitPane);
	// add chat tab
	tabView.addTab(null, "Chat", editorsSplitPane);
	// add context tab
	contextArea = new JTextPane();
	// Starts from the stored system instructions; getDocumentContext reads the area from now on
	// instead of the preference.
	contextArea.setText(AppPreferences.chatGPTPromptSystem);
	contextArea.setFont(new Font(AppPreferences.pfontname, 
	    AppPreferences.pfontstyle, AppPreferences.pfontsize + 2));
	Color background = new Color(AppPreferences.tbackground);
	Color foreground = new Color(AppPreferences.tforeground);
	Color selection = new Color(AppPreferences.selection);
	contextArea.setBackground(background);
	contextArea.setForeground(foreground);
	contextArea.setSelectionColor(selection);
	contextArea.setSelectedTextColor(foreground);
	contextArea.setCaretColor(foreground);
	// Only typed keys set the static instructionsChanged flag; setDocumentContext does not.
	contextArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                MainView.instructionsChanged = true;
            }

        });	
	contextArea.setMargin(new Insets(10, 15, 10, 15));
	// The context area scrolls inside its own pane and gets a one-pixel top line, light gray in
	// the bright theme and dark gray in the dark one.
	contextScrollPane = new JScrollPane(contextArea);
	contextScrollPane.setOpaque(false);
	if (!AppPreferences.darkTheme) {
	    contextScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
	} else {
	    contextScrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY));
	}
	// Right-to-left orientation follows the source-language setting.
	if (AppPreferences.RTLSource) {
	    contextScrollPane.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
	}
	tabView.addTab(null, "Context", contextScrollPane);
	
	// add the toolbars to the north panel
	panelNorth.add(toolBar2);
	// toolBar is added after toolBar2, so it sits at index 1 of panelNorth.
	panelNorth.add(toolBar);
	
	// add buttons
	buttonTranslate = new KodoButton("Translate");
	buttonTranslate.setToolTipText("Translate the selected text in Melbetix.");
	Font font = buttonTranslate.getFont();
	float size = font.getSize2D();
	if (AppPreferences.operatingSystem == 1) {
	    size += 2.0f;
	}
	buttonTranslate.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
	// The buttons below are made non-focusable only when operatingSystem is 0.
	if (AppPreferences.operatingSystem == 0) {
	    buttonTranslate.setFocusable(false);
	}
	buttonTranslate.setForeground(new Color(AppPreferences.toolBarsForeground));
	// A tbackground2 of 0 leaves the buttons with their default background instead of the shared
	// panel color.
	if (AppPreferences.tbackground2 != 0) {
	    buttonTranslate.setBackground(getMainPanelBackgroundColor());
	}
	buttonTranslate.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
		    // Translation is triggered only while the source view reports chat mode.
		    if (sourceview.isInChatMode()) {
			getResourceView().translateAI();
		    }
		}
            });
	buttonChatAI = new KodoButton("AI Chat");
	buttonChatAI.setToolTipText("Enter into the Chat with AI mode.");
	buttonChatAI.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
	if (AppPreferences.operatingSystem == 0) {
	    buttonChatAI.setFocusable(false);
	}
	buttonChatAI.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.tbackground2 != 0) {
	    buttonChatAI.setBackground(getMainPanelBackgroundColor());
	}
	buttonChatAI.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
		    // The chat button always shows the chat history and marks chat as the active mode, but
		    // starts the chat request only in chat mode.
		    getSessionView().showChatHistory();
		    toggleButtonsForeground(true);
		    if (sourceview.isInChatMode()) {
			getResourceView().chatAI();
		    }
		}
            });	
	buttonRephrase = new KodoButton("Regenerate");
	buttonRephrase.setToolTipText("Repeat the last prompt to regenerate the AI response.");
	buttonRephrase.setBorder(BorderFactory.createEmptyBorder(8, 16, 6, 16));
	if (AppPreferences.operatingSystem == 0) {
	    buttonRephrase.setFocusable(false);
	}
	buttonRephrase.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.tbackground2 != 0) {
	    buttonRephrase.setBackground(getMainPanelBackgroundColor());
	}
	buttonRephrase.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
		    // Delegates to the resource view, which holds the last prompt to send again.
		    getResourceView().rephraseAI();
		}
            });	
	buttonVoice = new KodoButton("Speak");
	buttonVoice.setToolTipText("Speak to AI");
	buttonVoice.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
	if (AppPreferences.operatingSystem == 0) {
	    buttonVoice.setFocusable(false);
	}
	buttonVoice.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.tbackground2 != 0) {
	    buttonVoice.setBackground(getMainPanelBackgroundColor());
	}
	buttonVoice.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
		    // Speaking is handled entirely by the resource view.
		    getResourceView().speakToAI();
		}
            });
	// The position of each entry is the stored voice mode, so reordering them changes what saved
	// indexes mean; a stored index outside 0 to 3 makes setSelectedIndex throw.
	String[] voiceOptions = {"Translate", "Voice edit", "Transcribe", "Voice chat"};
        comboVoice = new JComboBox<>(voiceOptions);
	comboVoice.setSelectedIndex(AppPreferences.voiceMode);
	comboVoice.setPreferredSize(new Dimension(150, comboVoice.getPreferredSize().height));  
	comboVoice.setMaximumSize(new Dimension(150, comboVoice.getPreferredSize().height)); 

	// pause label
	pauseStateLabel = new JLabel("");
	// The pause label sits right-aligned before the switch and later shows listenMessage or
	// pauseMessage.
	pauseStateLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
	pauseStateLabel.setForeground(new Color(AppPreferences.toolBarsForeground));
	pauseStateLabel.setHorizontalAlignment(JLabel.RIGHT);

	// switch button
	switchButton = new SwitchButton();
	if (AppPreferences.darkTheme) {
	    switchButton.setBackground(Color.BLACK);
	    switchButton.setForeground(panelBackgroundColor);
	}
	// The switch receives this window; pauseSession(boolean) sets it selected while the session is
	// listening.
	switchButton.setTopUI(this);

	// toolbar
	toolBar2.add(Box.createHorizontalStrut(5));
	toolBar2.add(buttonTranslate);
	toolBar2.add(Box.createHorizontalStrut(10));
	toolBar2.add(buttonChatAI);
	toolBar2.add(Box.createHorizontalStrut(10));
	toolBar2.add(buttonRephrase);
	// The glue pushes the pause label and the switch to the right end of the toolbar.
	toolBar2.add(Box.createHorizontalGlue());	
        toolBar2.add(pauseStateLabel);
	toolBar2.add(switchButton);
	
	// Opens a small dialog with one button per configurable shortcut.
	buttonShortcuts = new JButton();
	buttonShortcuts.setToolTipText("Set the Copy and Translate keyboard shortcut.");
	buttonShortcuts.setHorizontalAlignment(JLabel.RIGHT);
	ImageIcon imageIcon = getIcon(AppPreferences.iconsPath + "Keyboard.png", 38);
	buttonShortcuts.setIcon(imageIcon);
	buttonShortcuts.setPressedIcon(imageIcon);
	buttonShortcuts.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	if (AppPreferences.operatingSystem == 0) {
	    buttonShortcuts.setFocusable(false);
	}
	buttonShortcuts.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.tbackground2 != 0) {
	    buttonShortcuts.setBackground(getMainPanelBackgroundColor());
	}
	// Action command "k1" matches the copy shortcut button inside the dialog.
	buttonShortcuts.setActionCommand("k1");
	// A new dialog is built on every click. With default modality, setVisible blocks, so the lines
	// after it run only after the dialog is closed by ESC, by its close box or by
	// key_actionPerformed.
	buttonShortcuts.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		getTargetPane().requestFocusInWindow();
                dialogShortcuts = new JDialog(MainView.this, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("KEYBOARD SHORTCUTS"));
                dialogShortcuts.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialogShortcuts.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
                dialogShortcuts.setResizable(false);

                GridPanel panel = new GridPanel();
                panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
                panel.setLayout(new GridLayout(0, 1, 0, 2));
                dialogShortcuts.add(panel);

                // create buttons
                JButton buttonCopyShortcut = createKeyStrokeButton("k1", "Copy and Translate", null);
                JButton buttonSpeakShortcut = createKeyStrokeButton("k2", "Speak to AI", null);
                
                panel.add(buttonCopyShortcut);
                panel.add(buttonSpeakShortcut);

                // set ESC key to close the form
                panel.getActionMap().put("ESC", new AbstractAction("ESC") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        dialogShortcuts.setVisible(false);
                        dialogShortcuts.dispose();
                    }
                });
                // ESC is bound for any focused component inside the panel and hides and disposes
                // the dialog.
                panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

                // display dialog in middle of the screen
                Dimension dlgSize = dialogShortcuts.getPreferredSize();
                Dimension frmSize = MainView.this.getSize();
                Point loc = MainView.this.getLocation();
                // Centers the dialog over the main frame: a 300 by 120 dialog over an 800 by 600
                // frame at (100, 50) is placed at (350, 290).
                dialogShortcuts.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                dialogShortcuts.pack();
                dialogShortcuts.setVisible(true);
		// After the dialog closes, the shortcut list in the source pane is hidden when the pane
		// already shows exactly that text and shown otherwise.
		getSourceView().setShortcutText();
		String s = getSourcePane().getText();
		if (s.length() > 0 && s.equals(SourceView.shortcutsText)) {
		    sourceview.showShortcuts(false);
		} else {
		    sourceview.showShortcuts(true);
		}             
	    }
	});
	
	buttonFont = new JButton();
	buttonFont.setToolTipText("Change the size of text.");
	buttonFont.setHorizontalAlignment(JLabel.RIGHT);
	imageIcon = getIcon(AppPreferences.iconsPath + "Fontsize.png", 28);
	buttonFont.setIcon(imageIcon);
	buttonFont.setPressedIcon(imageIcon);
	buttonFont.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	if (AppPreferences.operatingSystem == 0) {
	    buttonFont.setFocusable(false);
	}
	buttonFont.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.tbackground2 != 0) {
	    buttonFont.setBackground(getMainPanelBackgroundColor());
	}
	buttonFont.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// Each click shows or hides the font size slider.
		toggleSlider();
	    }
	});	
	
	buttonWiwo = new JButton();
	buttonWiwo.setToolTipText("Share information about what you are working on to promote your work.");
	buttonWiwo.setHorizontalAlignment(JLabel.RIGHT);
	imageIcon = getIcon(AppPreferences.iconsPath + "WIWO.png", 28);
	buttonWiwo.setIcon(imageIcon);
	buttonWiwo.setPressedIcon(imageIcon);
	buttonWiwo.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	if (AppPreferences.operatingSystem == 0) {
	    buttonWiwo.setFocusable(false);
	}
	buttonWiwo.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.tbackground2 != 0) {
	    buttonWiwo.setBackground(getMainPanelBackgroundColor());
	}
	buttonWiwo.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// Opens a fixed external page in the browser; a malformed URI is only logged.
		String s = "https://www.proz.com/wiwo/new?message=";
		try {
		    URI uri = new URI(s);
		    ResourceView.browse(uri);
		} catch (URISyntaxException ex) {
		    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
		}
	    }
	});	
	
	// Each service button is preselected from AppPreferences.aiService before its listener is
	// added, so the startup selection does not send anything.
	serviceAIButton1 = new JRadioButton("ChatGPT ");
	serviceAIButton1.setOpaque(false);
        serviceAIButton1.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.aiService == 1) {
	    serviceAIButton1.setSelected(true);
	}
	// On selection the prompt, source and chat mode of the current service are read first, then
	// the new service is set and, if a prompt existed and the view is ready for chat, the same
	// prompt is sent to the new service.
	serviceAIButton1.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(ItemEvent e) {
		// The ButtonGroup also fires DESELECTED for the old button; only SELECTED events act.
		if (e.getStateChange() == ItemEvent.SELECTED) {
		    String prompt = null;
		    String source = null;
		    AIService ai;
		    boolean chatMode = false;
		    ai = getResourceView().getAIService();
		    if (ai != null) {
			prompt = ai.getPrompt();
			source = ai.getSource();
                        chatMode = ai.chatMode();
		    }
		    AppPreferences.aiService = 1;
		    getResourceView().setAIService(AppPreferences.aiService);
		    ai = getResourceView().getAIService();
		    if (ai != null && prompt != null) {
			// When the resource view is not ready for chat the switch is kept but nothing is sent.
			if (!getResourceView().isReadyForChat()) return;
                        ai.sendPrompt(prompt, source, chatMode);
		    }
		}
	    }	
	});
	// Second service button, with the same resend rule as the first, under service number 2.
	serviceAIButton2 = new JRadioButton("Claude ");
	serviceAIButton2.setOpaque(false);	
        serviceAIButton2.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.aiService == 2) {
	    serviceAIButton2.setSelected(true);
	}
	serviceAIButton2.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
		    String prompt = null;
		    String source = null;
		    AIService ai;
		    boolean chatMode = false;
		    ai = getResourceView().getAIService();
		    if (ai != null) {
			prompt = ai.getPrompt();
			source = ai.getSource();
                        chatMode = ai.chatMode();
		    }
		    AppPreferences.aiService = 2;
		    getResourceView().setAIService(AppPreferences.aiService);
		    if (prompt != null) {
			ai = getResourceView().getAIService();
			if (ai != null) {
			    if (!getResourceView().isReadyForChat()) return;
                            ai.sendPrompt(prompt, source, chatMode);
			}
		    }
		}
	    }
	});	
	// Third service button, with the same resend rule, under service number 3.
	serviceAIButton3 = new JRadioButton("Gemini ");
	serviceAIButton3.setOpaque(false);			
        serviceAIButton3.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.aiService == 3) {
	    serviceAIButton3.setSelected(true);
	}
	serviceAIButton3.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
		    String prompt = null;
		    String source = null;
		    AIService ai;
		    boolean chatMode = false;
		    ai = getResourceView().getAIService();
		    if (ai != null) {
			prompt = ai.getPrompt();
			source = ai.getSource();
                        chatMode = ai.chatMode();
		    }
		    AppPreferences.aiService = 3;
		    getResourceView().setAIService(AppPreferences.aiService);
		    if (prompt != null) {
			ai = getResourceView().getAIService();
			if (ai != null) {
			    if (!getResourceView().isReadyForChat()) return;
                            ai.sendPrompt(prompt, source, chatMode);
			}
		    }
		}
	    }	
	});	
	// Fourth service button, with the same resend rule under service number 4; it is only shown
	// when a DeepL key is stored.
	serviceAIButton4 = new JRadioButton("DeepL ");
	serviceAIButton4.setOpaque(false);		
        serviceAIButton4.setForeground(new Color(AppPreferences.toolBarsForeground));
	if (AppPreferences.aiService == 4) {
	    serviceAIButton4.setSelected(true);
	}
	serviceAIButton4.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
		    String prompt = null;
		    String source = null;
		    AIService ai;
		    boolean chatMode = false;
		    ai = getResourceView().getAIService();
		    if (ai != null) {
			prompt = ai.getPrompt();
			source = ai.getSource();
                        chatMode = ai.chatMode();
		    }
		    AppPreferences.aiService = 4;
		    getResourceView().setAIService(AppPreferences.aiService);
		    if (prompt != null) {
			ai = getResourceView().getAIService();
			if (ai != null) {
			    if (!getResourceView().isReadyForChat()) return;
                            ai.sendPrompt(prompt, source, chatMode);
			}
		    }
		}
	    }	
	});	
	
	// The stored opacity becomes a percentage, truncated: 0.33 gives 33. The slider's minimum of 1
	// keeps the window from becoming fully invisible.
	int iop = (int)(AppPreferences.opacity * 100.0f);
	opacitySlider = new JSlider(JSlider.HORIZONTAL, 1, 100, iop);
	opacitySlider.setMinorTickSpacing(20);
	opacitySlider.setOpaque(false);
	opacitySlider.setPaintTicks(true);
	opacitySlider.setPreferredSize(new Dimension(75, (int) opacitySlider.getPreferredSize().getHeight()));  
	opacitySlider.setMaximumSize(new Dimension(75, (int) opacitySlider.getPreferredSize().getHeight()));  
	opacitySlider.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		JSlider slider = (JSlider) e.getSource();
		int v = slider.getValue();
		// The percentage is turned back into a fraction, 33 giving 0.33, stored and applied at
		// once.
		AppPreferences.opacity = v / 100.0f;
		MainView.this.setOpacity(AppPreferences.opacity);
	    }

	});	
	
	// Grouping makes the four services mutually exclusive.
	ButtonGroup bgr = new ButtonGroup();
	bgr.add(serviceAIButton1);
	bgr.add(serviceAIButton2);
	bgr.add(serviceAIButton3);
	bgr.add(serviceAIButton4);
        
	// Fills toolBar3 now that every button it uses exists.
	setServicesToolBar();
	
	// label in the status bar
	statusBar.add(Box.createHorizontalGlue());	
	statusLabel1 = new JLabel("");
	statusLabel1.setForeground(new Color(AppPreferences.toolBarsForeground));
	statusLabel1.setHorizontalAlignment(JLabel.LEFT);
	// The glue before the label pushes the status text to the right.
	statusBar.add(statusLabel1);
	// add toolbars to the south panel
	panelSouth.add(toolBar3);
	// The status bar goes below the service row in the south panel.
	panelSouth.add(statusBar);	
	setJMenuBar(menuBar);
	mainPanel.add(panelSouth, BorderLayout.SOUTH);
	mainPanel.add(panelNorth, BorderLayout.NORTH);
	// Sets an early location; setUI later applies the saved size and may move or maximize the
	// frame.
	setFrameLocation();

	if (firstLaunch) {
	    // setLaguagePair
	    showLanguagePairSetup();
	}
	// Selected means listening; initSession and pauseSession keep the switch in step with the
	// pause state.
	switchButton.setSelected(true);
	// Tab 0 is Chat, the first tab added.
	tabView.getTabbedPane().setSelectedIndex(0);
	// set GUI
	setUI();
	// Showing the frame after setUI keeps setUndecorated legal and realizes the split pane so
	// divider locations work.
	setVisible(true);
	// set the position of the divider
        if (AppPreferences.editorsDivider != -1) {
	    // In transparent mode the saved divider position is moved 10 pixels further.
	    if (AppPreferences.transparent) {
		editorsSplitPane.setDividerLocation(AppPreferences.editorsDivider + 10);
	    } else {
		editorsSplitPane.setDividerLocation(AppPreferences.editorsDivider);
	    }
	}
	
	// Applied after the frame is visible.
	setAlwaysOnTop(AppPreferences.alwaysOnTop);
	// initialize JavaFX
	FX.initJavaFX();
	// initialize messages
	setStatusMessages();
	
	// App updated dialog
	if (AppPreferences.justUpdated) {
	    // Shown once after an update; the flag is cleared below and saved with the other
	    // preferences on exit.
	    showAppUpdatedDialog("Melbetix update", "You’ve updated Melbetix successfully.<br>Do you enjoy working with Melbetix? Leave a review.", "https://www.proz.com/software-comparison-tool/tool/melbetix/205");
	    AppPreferences.justUpdated = false;
	}
	
    }
    
    /**
     * Rebuilds the service row from scratch so it is correct whichever toolbar held these
     * components before. Order: service buttons, voice button, voice mode combo, glue, then font,
     * shortcut and share buttons, and the opacity slider in transparent mode.
     */
    public void setServicesToolBar() {
	toolBar3.removeAll();
	toolBar3.add(serviceAIButton1);
	toolBar3.add(serviceAIButton2);
	toolBar3.add(serviceAIButton3);
	// The fourth service button is added only when a DeepL key is stored.
	if (AppPreferences.deepLAPIKey != null && AppPreferences.deepLAPIKey.length() > 0) {
	    toolBar3.add(serviceAIButton4);
	}
	toolBar3.add(Box.createHorizontalStrut(10));    
	toolBar3.add(buttonVoice);
	toolBar3.add(Box.createHorizontalStrut(10));
	toolBar3.add(comboVoice);
	toolBar3.add(Box.createHorizontalGlue());
	toolBar3.add(Box.createHorizontalStrut(5));	    
	toolBar3.add(buttonFont);
	toolBar3.add(buttonShortcuts);
	toolBar3.add(buttonWiwo);
	if (AppPreferences.transparent) {
	    toolBar3.add(opacitySlider);
	}	
    }
    
    /**
     * Starts every session listening: label, clipboard handler and pause flag are set to the
     * running state, then paused at once if pauseAtStart is on. setStatusMessages must already
     * have run.
     */
    public void initSession() {
	// pause
	getButtonPauseStateLabel().setText(listenMessage);
	ClipboardHandler ch = getResourceView().getClipboardHandler();
	ch.pause(false);
	AppPreferences.chatGPTPause = false;
	if (AppPreferences.pauseAtStart) {
	    // pause session
	    pauseSession(true);
	}
    }
    
    public void pauseSession(boolean pause) {
	// The switch is set from the argument, but pauseSession() flips the stored state, so callers
	// pass the opposite of AppPreferences.chatGPTPause.
	switchButton.setSelected(!pause);
	pauseSession();
    }
    
    /**
     * Toggles between listening and paused. Pausing first stops the AI connection, then updates
     * the label, pauses the clipboard handler and sets the flag; resuming reverses the last three.
     */
    public void pauseSession() {
	if (!AppPreferences.chatGPTPause) {
	    // pause
	    getResourceView().stopAIConnection();
	    getButtonPauseStateLabel().setText(pauseMessage);
	    ClipboardHandler ch = getResourceView().getClipboardHandler();
	    ch.pause(true);		
	    AppPreferences.chatGPTPause = true;
	} else {
	    getButtonPauseStateLabel().setText(listenMessage);
	    ClipboardHandler ch = getResourceView().getClipboardHandler();
	    ch.pause(false);
	    AppPreferences.chatGPTPause = false;
	}
    }
        
    /**
     * Creates the menu for the Mainview.
     */
    private void setMainMenuBar() {
	
	// create the menu for this frame

	// help menu
	JMenu menuHelp = new JMenu(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("HELP"));
	// contents
	JMenuItem menuItemContent = new JMenuItem();
	// The help menu opens external pages through ResourceView.browse; a malformed URI is only
	// logged.
	menuItemContent.setText("Getting Started");
	menuItemContent.setName("MenuHelpContents");
	menuItemContent.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
		    try {
			URI uri = new URI("https://app-vendor.example/getting-started/");
			ResourceView.browse(uri);
		    } catch (URISyntaxException ex) {
			Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
		    }
                }
            });

	JMenuItem menuItemTraining = new JMenuItem();
	menuItemTraining.setText("Training Course");
	// Both help items carry the same component name, so any help text keyed by name is shared
	// between them.
	menuItemTraining.setName("MenuHelpContents");
	menuItemTraining.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
		    try {
			URI uri = new URI("https://proz.com/next/learn/course/544");
			ResourceView.browse(uri);
		    } catch (URISyntaxException ex) {
			Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
		    }
                }
            });

	// about
	JMenuItem menuItemAbout = new JMenuItem();
	menuItemAbout.setText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("ABOUT"));
	// The component name is the key that createMenuTooltips and the help bar look up in the help
	// text bundle.
	menuItemAbout.setName("MenuHelpAbout");
	menuItemAbout.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showAbout();
                }
            });
        
	// sign in
	JMenuItem menuItemProZ = new JMenuItem();
	menuItemProZ.setText("Sign in to ProZ.com");
	menuItemProZ.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
		    // Hands code 3 to the resource view's service setter; showTrialVersionDialog makes the
		    // same call.
		    getResourceView().setProzService(3);
                }
            });
	
	JMenuItem menuItemActivateLicense = new JMenuItem();
	menuItemActivateLicense.setText("Activate license");
	menuItemActivateLicense.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
		    // The activation dialog is centered on the main frame using its on-screen position.
		    LicenseActivationUI dlg = new LicenseActivationUI(MainView.this, "Activate License");
		    Dimension dlgSize = dlg.getPreferredSize();
		    Dimension frmSize =MainView.this.getSize();
		    Point loc = MainView.this.getLocationOnScreen();
		    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		    dlg.setVisible(true);
                }
            });
	
	JMenuItem menuItemPurchase = new JMenuItem();
	menuItemPurchase.setText("Purchase license");
	menuItemPurchase.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
		    try {
			URI uri = new URI("https://app-vendor.example/shop/");
			ResourceView.browse(uri);
		    } catch (URISyntaxException ex) {
			Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
		    }
                }
            });
	
	menuHelp.add(menuItemContent);
	menuHelp.add(menuItemTraining);
	menuHelp.addSeparator();
	menuHelp.add(menuItemProZ);
	menuHelp.add(menuItemPurchase);
	menuHelp.add(menuItemActivateLicense);
	// About and its separator are added only when operatingSystem is not 1.
	if (AppPreferences.operatingSystem != 1) {
	    menuHelp.addSeparator();
	    menuHelp.add(menuItemAbout);
	}	
    
	// create the menu bar
	menuBar = new JMenuBar();
	// The drag-to-move listeners are also only installed when operatingSystem is not 1.
	if (AppPreferences.operatingSystem != 1) {
	    menuBar.addMouseListener(new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
		    if (AppPreferences.transparent) {
			initialClick = e.getPoint();
		    }
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		    // reset the loc point
		    initialClick = null;
		}
	    });
	    menuBar.addMouseMotionListener(new MouseMotionAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
		    if (AppPreferences.transparent) {
			// get location of Window
			int thisX = MainView.this.getLocation().x;
			int thisY = MainView.this.getLocation().y;

			// Determine how much the mouse moved since the initial 
			// click.
			int xMoved = e.getX() - initialClick.x;
			int yMoved = e.getY() - initialClick.y;

			// Move window to this position.
			int X = thisX + xMoved;
			int Y = thisY + yMoved;
			MainView.this.setLocation(X, Y);
		    }
		}
	    });	    
	}
	// With the "Windows" look and feel, menus are laid out left-aligned with 5-pixel gaps.
	if (AppPreferences.laf.equals("Windows")) {
	    menuBar.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
	}
	menuBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

	// The session view's menu comes first, then Help.
	menuBar.add(sessionView.getMenu());
	menuBar.add(menuHelp);
    }

    /**
     * Keeps the color's RGB and replaces its alpha: Color(10, 20, 30) with op 128 becomes
     * Color(10, 20, 30, 128). op must lie between 0 and 255 or the Color constructor throws.
     */
    public Color toAlphaColor(Color color, int op) {
	// get rgb
	int r = color.getRed();
	int g = color.getGreen();
	int b = color.getBlue();
	Color acolor = new Color(r, g, b, op);
	return acolor;
    }
    
    /**
     * Creates a JSplitPane.
     */
    public JSplitPane createJSplitPane(Component left, Component right, int orientation) {
	// The no-argument JSplitPane starts with two placeholder buttons, so a null argument leaves
	// the placeholder on that side. A resize weight of 0.5 shares extra space equally and the
	// divider is 8 pixels wide.
	JSplitPane jsplit = new JSplitPane();
	jsplit.setOpaque(false);
	jsplit.setOrientation(orientation);
	jsplit.setResizeWeight(0.5d);
	jsplit.setDividerSize(8);
	if (left != null) {
	    jsplit.setLeftComponent(left);
	}
	if (right != null) {
	    jsplit.setRightComponent(right);
	}
	return jsplit;
    }
    
    /**
     * @return the focused text component, or the target pane if none is set
     */
    public JTextComponent getFocusedTextComponent() {
	if (focusedTextComp != null) {
	    return focusedTextComp;
	}
	return targetview.getTextPane();
    }
    
    /**
     * Sets the new text component that has the focus
     */
    public void setFocusedTextComponent(JTextComponent textComp) {
	focusedTextComp = textComp;
    }
    
    /**
     * @return the main menu bar
     */
    public JMenuBar getMainMenubar() {
	return menuBar;
    } 
    
    /**
     * Adds a new bar at the left end of the status bar on every call; callers must hand the same
     * bar to removeConnectionProgressBar to take it away.
     */
    public JProgressBar getConnectionProgressBar() {
	JProgressBar progressBar = new JProgressBar();
	statusBar.add(progressBar, 0);
	statusBar.revalidate();
	statusBar.repaint();
	return progressBar;	
    }
    
    public void removeConnectionProgressBar(JProgressBar progressBar) {
	statusBar.remove(progressBar);
	statusBar.revalidate();
	statusBar.repaint();	
    }
            
    /**
     * Gives the system instructions of AI model. 
     */
    public String getDocumentContext() {
	// Before initComponents creates the context area, the stored preference is returned instead.
	if (contextArea != null) {
	    return contextArea.getText();
	}
	return AppPreferences.chatGPTPromptSystem;
    }
    
    /**
     * Sets the system instructions of AI model. 
     */
    public void setDocumentContext(String s) {
	// Once the area exists only its text changes; the preference is updated from it in
	// exitApplication.
	if (contextArea != null) {
	    contextArea.setText(s);
	} else {
	    AppPreferences.chatGPTPromptSystem = s;
	}
    }
        
    /**
     * Get the status label. 
     */
    public JLabel getStatusLabel() {
	return statusLabel1;
    }
    
    /**
     * Get the split button pause state label. 
     */
    public JLabel getButtonPauseStateLabel() {
	return pauseStateLabel;
    }
    
    /**
     * Get the toolbar. 
     */
    public JToolBar getToolBar() {
	return toolBar;
    }
    
    /**
     * Gets the main panel. 
     */
    public JPanel getMainPanel() {
	return mainPanel;
    }
    
    /**
     * Gets the top part of the main panel.
     */
    public GridPanel getNorthPanel() {
	return panelNorth;
    }
    
    /**
     * Gets the bottom part of the main panel.
     */
    public GridPanel getSouthPanel() {
	return panelSouth;
    }
    
    
    /**
     * Gets the split pane. 
     */
    public JSplitPane getEditorsSplitPane() {
	return editorsSplitPane;
    }
    
    /**
     * Gets the view where instructions and translation settings can be changed. 
     */
    public ResourceView getResourceView() {
	return resourceView;
    }
    
     /**
     * Gets the view with tabs for AI model.
     */
    public TabView getTabView() {
	return tabView;
    }
    
    /**
     * Gets statistics view.
     */
    public StatisticsView getStatisticsView() {
	return statsView;
    }
    
    /**
     * Gets source view.
     */
    public SourceView getSourceView() {
	return sourceview;
    }
    
    /**
     * Gets target view.
     */
    public TargetView getTargetView() {
	return targetview;
    }
    
    /**
     * Gets session view.
     */
    public SessionView getSessionView() {
	return sessionView;
    }
    
    /**
     * Gets workflow view.
     */
    public WorkflowView getWorkflowView() {
	return workflowView;
    }
    
    /**
     * Gets source text component.
     */
    public JTextPane getSourcePane() {
	// Delegates to the source view, so it reflects the pane that view currently holds.
	return sourceview.getTextPane();
    }
    
    /**
     * Gets target text component.
     */
    public JTextPane getTargetPane() {
	return targetview.getTextPane();
    }
    
    /**
     * The index follows the order of voiceOptions in initComponents, 0 to 3.
     */
    public int getVoiceOption() {
	return comboVoice.getSelectedIndex();
    }
        
    /**
     * Sets the location of the split pane.
     */
    private void setDividerLocation(JSplitPane jsplit) {
	// A proportional location has no effect until the pane is realized and sized, so callers call
	// validate first or call this again later.
	jsplit.setDividerLocation(0.5d);	
    }
    
    /**
     * Sets source and target languages. 
     */
    private void showLanguagePairSetup() {
	// show the select lang dlg to let the user define the source and target langs
	// display dialog in middle of the screen
	Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
	// Centered on the whole screen, not on the frame, with the preferred size read before pack.
	LanguagePairSetup dlg = new LanguagePairSetup(MainView.this, "Language Pair Setup");
	Dimension dlgSize = dlg.getPreferredSize();
	dlg.pack();
	dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
	dlg.setVisible(true);    
    }
    
    /**
     * Show options dialog.
     */
    public void showOptions(Component parent, int tab) {
	// Always-on-top is turned off while the dialog shows and turned back on after setVisible
	// returns. The dialog is centered on the screen.
	if (AppPreferences.alwaysOnTop) {
	    setAlwaysOnTop(!AppPreferences.alwaysOnTop);
	}
	// display dialog in middle of the screen
	Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
	Options dlg = new Options(MainView.this, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("MELBETIX SETUP"), tab);
	Dimension dlgSize = dlg.getPreferredSize();
	dlg.pack();
	dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
	dlg.setVisible(true);
	if (AppPreferences.alwaysOnTop) {
	    setAlwaysOnTop(AppPreferences.alwaysOnTop);
	}
    }
    
    // ------------------- FULL SCREEN

    private static JButton exitFullscreenButton = null;
    /**
     * Shared between all instances: the exit button is built once and then reused.
     */
    private static boolean mouseNearTop = true;
    private static boolean exitButtonHideTimerFired = false;
    Dimension dim;
    Point location;
    int menuHeight;

    private void setFullScreen(boolean fs) {
	GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	GraphicsDevice[] devices = env.getScreenDevices();
	boolean isFullScreen = false;
	for (int i = 0; i < 1; i++) {
	    final GraphicsDevice device = devices[i];
	    final boolean fullScreen = false;

	    if (fullScreen) {
		isFullScreen = true;
		dispose();
		setUndecorated(fs);
		setResizable(!fs);
		if (fs) {
		    menuHeight = menuBar.getPreferredSize().height;
		    menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, 0));
		    menuBar.invalidate();
		    device.setFullScreenWindow(this);
		} else {
		    menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, menuHeight));
		    device.setFullScreenWindow(null);
		    menuBar.invalidate();
		}
		setVisible(true);
	    }
	}
	if (isFullScreen) {
	    return;
	}	
	// Size and on-screen location are saved before full screen so leaving it can restore them. The
	// frame is disposed because its decoration may only change while it is not displayable.
	if (fs) {
	    dim = getSize();
	    location = getLocationOnScreen();
	    dispose();
	    // When the look and feel draws the frame decorations, its decoration style is switched
	    // instead of setUndecorated.
	    if (!isDefaultLookAndFeelDecorated()) {
		setUndecorated(fs);
	    } else {
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);
	    }
	} else {
	    dispose();
	    if (!isDefaultLookAndFeelDecorated()) {
		setUndecorated(fs);
	    } else {
		getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
	    }
	}

	// The menu bar is hidden by giving it zero preferred height; its real height is kept in
	// menuHeight for the way back.
	if (fs) {
	    menuHeight = menuBar.getPreferredSize().height;
	    menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, 0));
	    setExtendedState(JFrame.MAXIMIZED_BOTH);
	} else {
	    menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, menuHeight));
	    setExtendedState(JFrame.NORMAL);
	    setSize(dim);
	    setLocation(location);
	}
	menuBar.invalidate();
	setResizable(!fs);
	setVisible(true);

	// The exit button lives on the glass pane so it floats over the content while in full screen.
	final JPanel glassPane = (JPanel) this.getRootPane().getGlassPane();
	boolean justSwitched = false;
	if (exitFullscreenButton == null) {
	    float fsize = 16.0f;
	    exitFullscreenButton = new JButton(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("EXIT FULL SCREEN (F11)"));
	    exitFullscreenButton.setFont(exitFullscreenButton.getFont().deriveFont(fsize));
	    exitFullscreenButton.setMargin(new Insets(10, 10, 10, 10));
	    exitFullscreenButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
		    // The button toggles the fullscreen field and reapplies the mode.
		    fullscreen = !fullscreen;
		    setFullScreen(fullscreen);
                }

            });
	    glassPane.setLayout(new FlowLayout());
	    glassPane.add(exitFullscreenButton);
	}

	// Entering full screen shows the button immediately; leaving hides it and resets the timer
	// flag.
	if (fs) {
	    // Put up buttons right away when going into full screen mode,
	    // but they disappear a second or two later.
	    exitFullscreenButton.setVisible(true);
	    justSwitched = true;
	    glassPane.setVisible(true);
	} else {
	    exitFullscreenButton.setVisible(false);
	    exitButtonHideTimerFired = false;
	}
	final ActionListener taskPerformer = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
		glassPane.setVisible(false);
		exitButtonHideTimerFired = false;
            }
	};
	// Two seconds, so the timer fires once after 2000 ms and hides the glass pane.
	int hideDelaySeconds = 2;
	Timer timer = new Timer(hideDelaySeconds * 1000, taskPerformer);
	timer.setRepeats(false);

	if (fs) {
	    addMouseMotionListener(new MouseMotionListener() {

                @Override
                public void mouseDragged(MouseEvent e) {
                }

                @Override
                public void mouseMoved(MouseEvent e) {
		    int y = e.getY();
		    // Moving the pointer within 4 pixels of the top reveals the glass pane; while it is
		    // visible the one-shot hide timer is started once, guarded by
		    // exitButtonHideTimerFired, which the timer clears.
		    if (y < 4) {
			glassPane.setVisible(true);
		    }

		    if (glassPane.isVisible() && !exitButtonHideTimerFired) {
			timer.start();
			exitButtonHideTimerFired = true;
		    }
                }

            });
	} else if (exitFullscreenButton != null) {
	    exitFullscreenButton.setVisible(false);
	}

	// After switching in, the hide timer starts right away so the button disappears about two
	// seconds later.
	if (justSwitched) {
	    timer.start();
	    exitButtonHideTimerFired = true;
	}
    }

    public void switchOrientation() {
	// Flips between vertical and horizontal split; validate lays the pane out before the divider
	// is put back at the middle.
	if (editorsSplitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
	    editorsSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
	} else {
	    editorsSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
	}
	validate();
	setDividerLocation(editorsSplitPane);
    }

    /**
     * Replaces the frame's drop target with one that reads a single dropped file name and hands it
     * to the installer code.
     */
    private void setDragAndDrop() {
	// Drag&Drop file open
        setDropTarget(new DropTarget() {

            @Override
            public synchronized void drop(DropTargetDropEvent dtde) {
                String fileName = null;
                try {
                    Transferable tr = dtde.getTransferable();
                    DataFlavor[] flavors = tr.getTransferDataFlavors();
		    // With no flavors on the transferable, the event's current flavors are used; with no
		    // best text flavor, the first one. An empty array makes flavors[0] throw, which the
		    // catch below reports.
		    flavors = flavors.length == 0 ? dtde.getCurrentDataFlavors() : flavors;
		    DataFlavor flavor = DataFlavor.selectBestTextFlavor(flavors);
		    flavor = flavor == null ? flavors[0] : flavor; // get the first flavor
		    // Special *nix handling
		    DataFlavor Linux = new DataFlavor("text/uri-list;class=java.io.Reader");
		    DataFlavor Windows = DataFlavor.javaFileListFlavor;
		    if (flavor.equals(Linux)) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			BufferedReader read = new BufferedReader(flavor.getReaderForText(tr));
			fileName = read.readLine();
			if (fileName.startsWith("file://")) {
			    fileName = fileName.substring(7); // get rid of uriprefix
			}
			fileName = fileName.replace("%20", " ");
			fileName = fileName.replace("+", "%2B");
			// A host name left after the prefix is removed: "localhost/tmp/x.jar" becomes
			// "/tmp/x.jar".
			if (fileName.length() > 9 && fileName.substring(0, 9).equals("localhost")) {
			    fileName = fileName.substring(9);
			}
			fileName = URLDecoder.decode(fileName, "UTF-8");
			read.close();
			dtde.dropComplete(true);
		    }  // end *nix handling
		    else if (flavor.equals(Windows)) {
			// Windows specific handling
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			// The file-list flavor yields File objects; a name is taken only when exactly one file
			// was dropped.
			List<File> list = (List<File>) tr.getTransferData(flavor);
			dtde.dropComplete(true);
			if (list.size() == 1) {
			    File f = list.get(0);
			    fileName = f.getPath();
			}
		    }  // end Windows specific handling
		    else {
			System.err.println("DnD Error");
			dtde.rejectDrop();
		    }
		    // END SPECIAL HANDLING **************************************
		} catch (ArrayIndexOutOfBoundsException e) {
		    System.err.println("DnD not initalized properly, please try again.");
		} catch (IOException e) {
		    System.err.println(e.getMessage());
		} catch (UnsupportedFlavorException e) {
		    System.err.println(e.getMessage());
		} catch (ClassNotFoundException e) {
		    System.err.println(e.getMessage());
		}

		// open the file
		if (fileName != null) {
		    final File file = new File(fileName);
		    // The install step runs later on the event thread, after the drop handler has
		    // returned.
		    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
			    String fname = file.getPath();
			    if (fname != null) {
				String n = fname.toLowerCase();
				// Names ending in update.zip or update.jar go to installZip and other .jar files
				// to installJar; both end the JVM afterwards. Since update.jar is tested first it
				// never reaches installJar.
				if (n.endsWith("update.zip") || n.endsWith("update.jar")) {
				    AboutDialog about = new AboutDialog(MainView.this);
				    about.installZip(file);
				    System.exit(0);
				} else if (n.endsWith(".jar")) {
				    AboutDialog about = new AboutDialog(MainView.this);
				    about.installJar(file);
				    System.exit(0);
				}
			    }
			}

		    });
		}
        }
	});
    }

    /**
     * Detaches a component and opens it as a new window.
     */
    public void floatComponent(Component comp, String title, int dim[]) {
	// create a new frame
	final JFrame floatFrame = new JFrame();
	// set name
	floatFrame.setName(title);
	// set content pane
	GridPanel pane = new GridPanel();
	// When an alpha preference is set, the pane is transparent and shows the background image if
	// its file exists; image errors are only logged.
	if (AppPreferences.alpha != -1) {
	    pane.setTransparent(true);
	    if (AppPreferences.tBackgroundIm != null && AppPreferences.tBackgroundIm.length() > 0) {
		try {
		    File imFile = new File(AppPreferences.tBackgroundIm);
		    if (imFile.exists()) {
			pane.setImage(imFile.toURI().toURL());
		    }
		} catch (MalformedURLException ex) {
		    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
		    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
		}
	    }
	}
	// Same background rule as the main buttons: no color when tbackground2 is 0, and the grid
	// variant uses a darker shade.
	if (AppPreferences.tbackground2 != 0) {
	    if (!AppPreferences.backGrid) {
		pane.setBackground(getMainPanelBackgroundColor());
	    } else {
		pane.setBackground(GridPanel.darker(getMainPanelBackgroundColor(), 0.92));
	    }
	}	
	// The component moves into the new frame; Swing removes it from its previous parent.
	floatFrame.setContentPane(pane);
	// add the component
	floatFrame.getContentPane().setLayout(new BorderLayout());
        floatFrame.getContentPane().add(comp, BorderLayout.CENTER);
	
        // handle the window's close event
        floatFrame.addWindowListener(new WindowAdapter() {
            // Closing the window removes the window named by the event's source from
            // floatingFrames.
            @Override
            public void windowClosing(WindowEvent evt) {
                JFrame frame = (JFrame) evt.getSource();
		if (floatingFrames != null) {
		    floatingFrames.remove(frame);
		}
            }
	});
	
	floatFrame.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
		
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
	    }
	});
	
	// set size
	if (dim != null) {
	    // dim holds x, y, width and height, where -1 means unset: without a size the component's
	    // current size is used, without a position the frame is centered horizontally on the main
	    // window at its top.
	    int x = dim[0];
	    int y = dim[1];
	    int w = dim[2];
	    int h = dim[3];
	    if (w != -1 && h != -1) {
		floatFrame.setSize(new Dimension(w, h));
	    } else {
		floatFrame.setSize(new Dimension(comp.getWidth(), comp.getHeight()));
	    }
	    // set position
	    if (x != -1 && y != -1) {
		floatFrame.setLocation(x, y);
	    } else {
		Dimension frmSize = getSize();
		Point loc = getLocationOnScreen();
		// Horizontal centering: a 600-wide float over a 900-wide main window at x 100 gets x 250
		// and the main window's y.
		floatFrame.setLocation((frmSize.width - floatFrame.getSize().width) / 2 + loc.x, loc.y);
	    }
	} else {
	    Dimension frmSize = getSize();
	    Point loc = getLocationOnScreen();
	    // With no dim at all the float is two thirds of the main window: 900 by 600 gives 600 by
	    // 400, placed as above.
	    floatFrame.setSize(new Dimension(frmSize.width * 2 / 3, frmSize.height * 2 / 3));
	    floatFrame.setLocation((frmSize.width - floatFrame.getSize().width) / 2 + loc.x, loc.y);
	}
	// set the title
	floatFrame.setTitle(title);
	// show the dlg
	floatFrame.setVisible(true);
	// re-layout the main window
	validate();
	// put the frame in the list of open floating frames
	if (floatingFrames == null) {
	    // Created on first use with room for two frames.
	    floatingFrames = new ArrayList(2);
	}
	floatingFrames.add(floatFrame);
    }
    
    /**
     * Closes a floating window with the specified title.
     */
    public boolean closeFloatingFrame(String name) {
	// Frames are matched by name, which floatComponent sets to the title; only the first match is
	// closed and removed, and true is returned.
	if (floatingFrames != null) {
	    Iterator iterator = floatingFrames.iterator();
	    while (iterator.hasNext()) {
		Object next = iterator.next();
		if (next instanceof JFrame) {
		    JFrame fr = (JFrame) next;
		    // get name
		    String fname = fr.getName();
		    if (fname != null && fname.equals(name)) {
			// A WINDOW_CLOSING event is dispatched to the floating frame, and the iterator removes
			// it from the list.
			fr.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			iterator.remove();
			return true;
		    }
		}
	    }
	}
	return false;
    }
    
    /**
     * Gets the background color of the main panel. The background color of all other panels (in base) is the same as the one of the main panel.
     */
    public Color getMainPanelBackgroundColor() {
	return panelBackgroundColor;
    }
    
    public Color getMainPanelBackgroundColorShade() {
	// The shade goes darker in the bright theme and brighter in the dark one, both with factor
	// 0.75.
	if (!AppPreferences.darkTheme) {
	    return GridPanel.darker(panelBackgroundColor, 0.75);
	} else {
	    return GridPanel.brighter(panelBackgroundColor, 0.75);
	}
    }
    
    /**
     * Gets the foreground color of the main panel.
     */
    public Color getMainPanelForegroundColor() {
	return panelForegroundColor;
    }

    /**
     * Binds the Tab key to move the focus between the two text components,
     * or removes that binding.
     */
    public void setTabAsFocusTraversalKey(JTextComponent sp, JTextComponent tp, boolean b) {
	// Does nothing when either component is null. With b true, Tab in each component moves focus
	// to the other instead of typing a tab; with b false both bindings are removed from the
	// components' own maps.
	if (sp == null || tp == null) {
	    return;
	}
	if (b) {
	    InputMap iMap = sp.getInputMap();
	    ActionMap aMap = sp.getActionMap();
	    String tab = "tab";
	    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tab);		    
	    aMap.put(tab, new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent arg0){
		    tp.requestFocusInWindow();
		}
	    });

	    iMap = tp.getInputMap();
	    aMap = tp.getActionMap();
	    tab = "tab";
	    iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tab);		    
	    aMap.put(tab, new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent arg0){
		    sp.requestFocusInWindow();
		}
	    });
	} else {
	    InputMap iMap = sp.getInputMap();
	    ActionMap aMap = sp.getActionMap();
	    String tab = "tab";
	    iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
	    aMap.remove(tab);

	    iMap = tp.getInputMap();
	    aMap = tp.getActionMap();
	    tab = "tab";
	    iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
	    aMap.remove(tab);
	}
    }
    
    // ------------------- EVENT HANDLING
    
    /**
     * Key dispatcher that reacts to the Meta key.
     */
    private class MyDispatcher implements KeyEventDispatcher {
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
	    // Returning false lets every key event continue to its normal target.
	    int code = e.getKeyCode();
	    if (code == KeyEvent.VK_META) {
		getResourceView().getClipboardHandler();
	    }
	    return false;
	}
    }
   
    /**
     * Displays the about dialog.
     */
    public void showAbout() {
	// display dialog in middle of the screen
	AboutDialog dlg = new AboutDialog(MainView.this, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("ABOUT"), true);
	// The About dialog is centered on the main frame from its on-screen position.
	Dimension dlgSize = dlg.getPreferredSize();
	Dimension frmSize = MainView.this.getSize();
	Point loc = MainView.this.getLocationOnScreen();
	dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
	dlg.setVisible(true);
    }
    
    /**
     * Displays the font selection dialog.
     */
    void menuItemFont_actionPerformed(ActionEvent e, int target) {
	// display dialog in middle of the screen
	FontSelector dlg = new FontSelector(MainView.this, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("FONT"), target);
	// The font dialog receives target and is centered on the main frame.
	Dimension dlgSize = dlg.getPreferredSize();
	Dimension frmSize =MainView.this.getSize();
	Point loc = MainView.this.getLocationOnScreen();
	dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
	dlg.setVisible(true);
    }
        
    /* flag to know if preferences have been already saved */
    private boolean saveRun = false;
    
    /**
     * Saves default preferences.
     */
    public void savePrefs() {
	// Runs once per process; later calls, for example from a second exit path, do nothing.
	if (!saveRun) {
	    saveRun = true;

	    // Window size and position are stored only after setUI has run, so an unfinished window
	    // does not overwrite saved geometry.
	    if (isUISet) {
		// set user interface pref
		AppPreferences.width = getWidth();
		AppPreferences.heigth = getHeight();
		AppPreferences.posX = getLocation().x;
		AppPreferences.posY = getLocation().y;
	    }

	    // save last resource lists
	    resourceLoader.setLastResourcesString();
	    // resourceLoader must have been set through setResourceLoader before this point.
	    resourceLoader.setLastGlossariesString();
	    resourceLoader.setLastProjectsString();
	    resourceLoader.setLastSessionResourcesString();
	    resourceLoader.setLastProjectTemplatesString();

	    // save preferences
	    AppPreferences.savePreferences();
	    KeyPreferences.saveKeyPreferences();
	    try {
		// Flush writes the preference node to its backing store; a failure is only logged.
		Preferences prefs = AppPreferences.getPreferences();
		prefs.flush();
	    } catch (BackingStoreException ex) {
		Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
	    }
	}
    }
    
    /**
     * Reset all settings.
     */
    void resetPreferences() {
	// reset preferences
	AppPreferences.clearPrefs();
	// exit
	Platform.exit();
    	// Preferences are cleared and the application ends at once, without exitApplication or
    	// savePrefs, so nothing is written back.
    	System.exit(0);
    }

    /**
     * Reset all settings except data related to software license.
     */
    void resetPreferences2() {
	// reset preferences
	try {
	    // Clears the whole preference node and writes back only the host code and the two license
	    // check values, then flushes before exiting.
	    Preferences prefs = AppPreferences.getPreferences();
	    prefs.clear();
	    // replace the host code
	    prefs.putInt("hcolor", AppPreferences.getHostCode());
	    // put the license check result
	    prefs.put("lastLicenseCheckResult", AppPreferences.lastLicenseCheckResult);
	    prefs.putBoolean("licensePreGracePeriodWarningShown", AppPreferences.licensePreGracePeriodWarningShown);
	    prefs.flush();
	} catch (BackingStoreException ex) {
	    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
	}
	// exit	
	Platform.exit();
    	System.exit(0);
    }
    
    /**
     * Method called on app exit.
     */
    void exitApplication() {
	// The opacity timer is stopped first so it does not run during shutdown.
	exit = true;
	if (timer != null) {
	    timer.stop();
	    timer = null;
	}
        Project project = getSessionView().getProject();
	// A positive autosave status marks the open project as closed.
	int i = getWorkflowView().getWorkflowManager().getAutosaveStatus();
	if (i > 0 && project != null) {
	    project.setClosed(true);
	}
	// save view state (eg. view layout)
	saveUIState();
	// store last active project
	if (project != null) {
	    // The package path is preferred, then the project path; a project with neither leaves
	    // currentProject unchanged.
	    String pp = project.getPackagePath();
	    if (pp == null) {
		pp = project.getProjectPath();
	    }
	    if (pp != null) {
		AppPreferences.currentProject = pp;
	    }
	    // store chat history
	    project.storeChatHistory();
	    // store prompt history
	    project.storePromptHistory();
	}
	// save the system prompt to chatGPTPromptSystem
	String sf = getDocumentContext();
	// The context text, from the area or the stored value, is kept for the next start.
	if (sf != null) {
	    AppPreferences.chatGPTPromptSystem = sf;
	}
	// set mode
	AppPreferences.voiceMode = comboVoice.getSelectedIndex();
	// save preferences
	savePrefs();
    }
    
    public void registerForMacOSXEvents() {
	// Lets the native full-screen control be used on this window.
	getRootPane().putClientProperty("apple.awt.fullscreenable", true);
	String version = System.getProperty("os.version");
	// For OS versions starting with 10.7 or 10.8, quit, about and preferences handlers are
	// registered by reflection on methods of this class; any failure is printed and startup
	// continues.
	if (version != null && (version.startsWith("10.7") || version.startsWith("10.8"))) {
	    try {
		// register the quit, about and preferences handlers
		OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("savePrefs", (Class[]) null));
		OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("showAbout", (Class[]) null));
		OSXAdapter.setPreferencesHandler(this, getClass().getDeclaredMethod("showOptions", (Class[]) null));
	    } catch (Exception e) {
		System.err.println("Error while loading the OSXAdapter:");
		e.printStackTrace();
	    }
	} else {
	    String jversion = System.getProperty("java.version");
	    // Otherwise a Java version starting with 1.8 selects OSXEventsHandler and any other
	    // version OSXEventsHandler2.
	    if (jversion.startsWith("1.8")) {
		new OSXEventsHandler(this);
	    } else {
		new OSXEventsHandler2(this);
	    }
	}
    }
    
    // --------- ------------- Help bar stuff ------------------------- //
     
    // whether the help text listener has been installed
    private boolean helpPanelInitialized = false;
    
    /**
     * Adds a help line to the status bar.
     */
    public void toggleHelpBar() {
	// init
	if (statusLabel2 != null) {
	    // Each call replaces the help label with a fresh empty one at the end of the status bar.
	    statusBar.remove(statusLabel2);
	}
	statusLabel2 = new JLabel("");
	statusLabel2.setForeground(new Color(AppPreferences.toolBarsForeground));
	statusLabel2.setHorizontalAlignment(JLabel.LEFT);
	statusBar.add(statusLabel2);	
	
	// The global mouse listener is installed only once. On each mouse event it looks up the source
	// component's name in the help bundle and shows that text; unnamed components and missing keys
	// clear the line.
	if (!helpPanelInitialized) {
	    helpPanelInitialized = true;
	    long eventMask = AWTEvent.MOUSE_EVENT_MASK;
	    Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
		public void eventDispatched(AWTEvent e) {
		    if (!AppPreferences.hideHelpBar) {
			String helpText = "";
			Object source = e.getSource();
			if (source instanceof JComponent) {
			    JComponent component = (JComponent) source;
			    // get name
			    String componentName = component.getName();
			    if (componentName != null) {
				try {
				    helpText = ResourceBundle.getBundle("linguist/HelpTexts", AppPreferences.getUserLocale()).getString(componentName);
				} catch (MissingResourceException e1) {
				}
			    }
			}
			statusLabel2.setText(helpText);
		    }
		}
	    }, eventMask);
	}
    }
    
    /**
     * JMenu is a subclass of JMenuItem, so submenus are tested first and recursed into; named
     * items get their help text as a tooltip, and missing keys are ignored.
     */
    private void createMenuTooltips(Component[] comps) {
	// add tooltips to menu items
	if (!AppPreferences.hideHelpBar) {
	    for (int i = 0; i < comps.length; i++) {
		Component comp = comps[i];
		if (comp instanceof JMenu) {
		    JMenu item = (JMenu) comp;
		    createMenuTooltips(item.getMenuComponents());
		} else if (comp instanceof JMenuItem) {
		    // get name
		    String componentName = comp.getName();
		    if (componentName != null) {
			JMenuItem item = (JMenuItem) comp;
			try {
			    String helpText = ResourceBundle.getBundle("translator/HelpTexts", AppPreferences.getUserLocale()).getString(componentName);
			    item.setToolTipText(helpText);
			} catch (MissingResourceException e) {
			}
		    }
		}
	    }
	}
    }
    
    // ------------------- UTILS
    
    /**
     * Change background color of all text panes in the graphics.
     * @param comps the list of components
     * @param color color that will be used to change the color of JTextPanes
     */
    private void setBackgroundForTextPanes(Component[] comps, Color color) {
	// Walks the component tree recursively and recolors text panes other than the ones excluded in
	// the test below; in alpha mode matching grid panels get the same treatment.
	for (int i = 0; i < comps.length; i++) {
	    Component comp = comps[i];
	    if (comp instanceof JTextPane) {
		// text pane
		JTextPane pr1 = getSessionView().getProjectPane();
		JTextPane pr2 = getSessionView().getProjectPane2();
		JTextPane tc = (JTextPane) comp;
		if (tc.equals(getTargetPane()) ||
		    tc.equals(getSourcePane()) ||
		    tc.equals(pr1) ||
		    pr2 == null || tc.equals(pr2)) {
		} else {
		    tc.setBackground(new Color(color.getRGB()));
		}
	    } else if (comp instanceof JComponent) {
		JComponent jc = (JComponent) comp;
		Component[] comps2 = jc.getComponents();
		if (comps2 != null) {
		    setBackgroundForTextPanes(comps2, color);
		}
		SessionView pr1 = getSessionView();
		GridPanel pr2 = getSessionView().getSecondGrid();
                if (AppPreferences.alpha != -1) {
                    if (jc instanceof GridPanel) {
                        if (jc.equals(getTargetView()) ||
                            jc.equals(getSourceView()) ||
                            jc.equals(pr1) ||
                            pr2 == null || jc.equals(pr2)) {
                        } else {
                            jc.setBackground(new Color(color.getRGB()));
                        }
                    }
                }
	    }
	}
    }
    
    /**
     * Change foreground color of all text panes in the graphics.
     */
    private void setForegroundForTextPanes(Component[] comps, Color color) {
	// Recolors every text pane except the source and target panes, including text already typed,
	// and recurses into child components.
	for (int i = 0; i < comps.length; i++) {
	    Component comp = comps[i];
	    if (comp instanceof JTextPane) {
		// text pane
		JTextPane tc = (JTextPane) comp;
		if (tc.equals(getTargetPane()) ||
		    tc.equals(getSourcePane())) {
		} else {
		    tc.setForeground(new Color(color.getRGB()));
		    tc.setCaretColor(new Color(color.getRGB()));
		    // set foreground of previously entered text
		    MutableAttributeSet attr = tc.getInputAttributes();
		    StyleConstants.setForeground(attr, new Color(color.getRGB()));					    				    
		    StyledDocument doc = tc.getStyledDocument();
		    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
		}
	    } else if (comp instanceof JComponent) {
		JComponent jc = (JComponent) comp;
		Component[] comps2 = jc.getComponents();
		if (comps2 != null) {
		    setForegroundForTextPanes(comps2, color);
		}
	    }
	}
    }

    public void setMainPanelFocusPolicy() {
	// The focus order holds only the source pane, when one exists.
	Vector order = new Vector(1);
	JTextPane spane = getSourcePane();
	// add the source pane to the focus traverse manager
	if (spane != null) {
	    order.add(spane);
	}
	// create a new focus traverse manager
	CTFocusTraversalPolicy newPolicy = new CTFocusTraversalPolicy(order);
	setFocusTraversalPolicy(newPolicy);
	// The Tab binding between the two panes is installed only when cycleFocusTabKey is on.
	if (AppPreferences.cycleFocusTabKey) {
	    setTabAsFocusTraversalKey(getSourcePane(), getTargetPane(), AppPreferences.cycleFocusTabKey);
	}
    }    
    
    /**
     * Sets preferencess for view layout (eg. the place of divider).
     */
    public void saveUIState() {
 	// selected tab
	String s = tabView.getCurrentName();
	// A null tab name is stored as an empty string, which setUIState skips on the next start.
	if (s != null) {
	    AppPreferences.activeTab = s;
	} else {
	    AppPreferences.activeTab = "";
	}
	// position of the divider
	if (editorsSplitPane != null) {
	    // The pixel location is stored; initComponents applies it after the frame is visible.
	    AppPreferences.editorsDivider = editorsSplitPane.getDividerLocation();
	}	
	// set state of window
	if (Toolkit.getDefaultToolkit().isFrameStateSupported(JFrame.MAXIMIZED_BOTH)) {
	    // The extended state is stored only where maximizing is supported, as setUI checks before
	    // restoring it.
	    AppPreferences.frameExtendedState = getExtendedState();
	}
    }

    // ----------------- STUFF FOR SHORTCUTS -------------------------------------------------------- begin ----------------------------
    
    /**
     * Creates shortcut buttons.
     */
    private JButton createKeyStrokeButton(String keystrokeString, String title, final JComponent comp) {
	// The action command carries the shortcut id, "k1" or "k2", into key_actionPerformed, and the
	// button text becomes that dialog's title.
	JButton keyButton = new JButton(title);
	keyButton.setHorizontalAlignment(JLabel.LEFT);
	keyButton.setActionCommand(keystrokeString);
	keyButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// set keystroke
		JButton button = (JButton) e.getSource();
		key_actionPerformed(e, button.getText(), comp);
	    }
	});
	return keyButton;
    }
    
    /**
     * Shows a dialog with settings for keyboard shortcuts.
     */
    private void key_actionPerformed(ActionEvent e, String title, JComponent comp) {
	// Closing the shortcuts dialog first lets its blocking setVisible call return before the
	// settings dialog opens centered on the frame.
	if (dialogShortcuts != null) {
	    dialogShortcuts.setVisible(false);
	    dialogShortcuts.dispose();
	}
	KeyPreferences dlg = new KeyPreferences(this, title, e.getActionCommand(), comp);
	Dimension dlgSize = dlg.getPreferredSize();
	Dimension frmSize = MainView.this.getSize();
	Point loc = MainView.this.getLocationOnScreen();
	dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
	dlg.setVisible(true);
    } 
    
    
    // ----------------- STUFF FOR SHORTCUTS -------------------------------------------------------- end ------------------------------
    // load an image and draw it scaled to the given size
    public static ImageIcon getIcon(String imageURL, int size) {
	// The returned icon always reports a square of the given size and draws the image scaled to
	// it: size 38 gives a 38 by 38 icon whatever the image's own size.
	return new ImageIcon(Toolkit.getDefaultToolkit().getImage(imageURL)) {
	    @Override
	    public int getIconWidth() {
		return size;
	    }

	    @Override
	    public int getIconHeight() {
		return size;
	    }

	    @Override
	    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D graphics2D = (Graphics2D) g;
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics2D.drawImage(getImage(), x, y, size, size, null);
	    }
	};	
    }

    public void showAppUpdatedDialog(String title, String bodyText, String buttonUri) {
	// Option 0 opens buttonUri in the browser; Close or dismissing the dialog, which returns -1,
	// does nothing.
	ImageIcon imageIcon = getIcon(AppPreferences.packagePath + AppPreferences.fs + "Melbetix.png", 64);
	Object[] options = {"Leave a review", "Close"};
	// The HTML paragraph is fixed at 400 pixels wide so long text wraps.
	int click = JOptionPane.showOptionDialog(MainView.this, "<html><p style='width:400px;'>"+bodyText+"</p></html>", title,
	    JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, imageIcon, options, options[0]);
	if (click == 0) {
	    try {
		URI uri = new URI(buttonUri);
		ResourceView.browse(uri);
	    } catch (URISyntaxException ex) {
		Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
	    }
	}	
    }
    
    public void showNewVersionDialog(String title, String bodyText, String buttonUri) {
	// Same layout as the update dialog; option 0 opens buttonUri.
	ImageIcon imageIcon = getIcon(AppPreferences.packagePath + AppPreferences.fs + "Melbetix.png", 64);
	Object[] options = {"Go to download website", "Close"};
	int click = JOptionPane.showOptionDialog(MainView.this, "<html><p style='width:400px;'>"+bodyText+"</p></html>", title,
	    JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, imageIcon, options, options[0]);
	if (click == 0) {
	    try {
		URI uri = new URI(buttonUri);
		ResourceView.browse(uri);
	    } catch (URISyntaxException ex) {
		Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
	    }
	}	
    }    
    
    public void showTrialVersionDialog(String title, String bodyText) {
	ImageIcon imageIcon = getIcon(AppPreferences.packagePath + AppPreferences.fs + "Melbetix.png", 64);
	// Options 0 to 3: sign in, open a membership page, open the purchase page, or close; closing
	// or dismissing does nothing.
	Object[] options = {"Sign in to ProZ.com", "Join or Upgrade", "Purchase license", "Close"};
	int click = JOptionPane.showOptionDialog(MainView.this, "<html><p style='width:400px;'>"+bodyText+"</p></html>", title,
	    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, imageIcon, options, options[0]);
	if (click == 0) {
	    // Always-on-top is dropped before signing in.
	    setAlwaysOnTop(false);
	    getResourceView().setProzService(3);
	} else if (click == 1) {
	    try {
		URI uri = new URI("https://www.proz.com/professional-membership/");
		ResourceView.browse(uri);
	    } catch (URISyntaxException ex) {
		Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
	    }
	} else if (click == 2) {
	    try {
		URI uri = new URI("https://app-vendor.example/shop/");
		ResourceView.browse(uri);
	    } catch (URISyntaxException ex) {
		Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
	    }
	}
    }    
    
    public void showMelbetixMessageDialog(String s) {
	// Modal information message with the application's 64-pixel icon.
	ImageIcon imageIcon = getIcon(AppPreferences.packagePath + AppPreferences.fs + "Melbetix.png", 64);
	JOptionPane.showMessageDialog(MainView.this, s, "Melbetix Message", JOptionPane.INFORMATION_MESSAGE, imageIcon);		
    }
    
    /**
     * A custom confirm dialog
     */
    public int showMelbetixConfirmDialog(String message, String title) {
	ImageIcon imageIcon = getIcon(AppPreferences.packagePath + AppPreferences.fs + "Melbetix.png", 64);
	// Returns JOptionPane.YES_OPTION (0), NO_OPTION (1), or CLOSED_OPTION (-1) when the dialog is
	// dismissed.
	int i = JOptionPane.showConfirmDialog(MainView.this, message, title, JOptionPane.YES_NO_OPTION, 
	JOptionPane.QUESTION_MESSAGE, imageIcon);
	return i;
    }
    
    public void showLicenseActivatedDialog() {
	ImageIcon imageIcon = getIcon(AppPreferences.packagePath + AppPreferences.fs + "Melbetix.png", 64);
	JOptionPane.showMessageDialog(MainView.this, "Melbetix full version has been unlocked and the restrictions have been removed.",
	    "License activation", JOptionPane.INFORMATION_MESSAGE, imageIcon);		    
	// Always-on-top is applied again after the message closes when the preference is on.
	if (AppPreferences.alwaysOnTop) {
	    setAlwaysOnTop(AppPreferences.alwaysOnTop);
	}	
    }
       
    public void showProzMembershipDialog(String info) {
	ImageIcon imageIcon = getIcon(AppPreferences.packagePath + AppPreferences.fs + "Melbetix.png", 64);
	JOptionPane.showMessageDialog(MainView.this, info, "Message",
	    JOptionPane.INFORMATION_MESSAGE, imageIcon);
	if (AppPreferences.alwaysOnTop) {
	    setAlwaysOnTop(AppPreferences.alwaysOnTop);
	}	
    }
        
    /**
     * Shows an indeterminate progress bar while a SwingWorker checks the license in the
     * background; done() removes the bar and reports the result on the event thread.
     */
    public void activateLicense() {
	// progress bar
	JProgressBar bar = getConnectionProgressBar();
	bar.setIndeterminate(true);
	bar.setStringPainted(true);
	bar.setString("Activating license");
	SwingWorker worker = new SwingWorker() {
	    boolean success = false;
	    boolean logged = false;

	    @Override
	    public String doInBackground() {                                                                                       
		// login
		if (AppPreferences.userid.length() > 0 && AppPreferences.password.length() > 0) {
		    // A login is tried only when both user id and password are non-empty.
		    logged = LicenseActivation.loginToWordPress(AppPreferences.userid, AppPreferences.password);		
		}
		// get email
		String email = "";
		if (AppPreferences.emailAddress.length() > 0) {
		    email = AppPreferences.emailAddress;
		} else {
		    if (AppPreferences.userid.length() > 0 && AppPreferences.userid.indexOf('@')!= - 1) {
			email = AppPreferences.userid;
		    }
		}
		// check order
		if (logged && AppPreferences.orderNo > 0 && email.length() > 0) {
		    int pid = LicenseActivation.connectToWooCommerceOrders(AppPreferences.orderNo, email);
		    if (pid != -1) {
			success = true;
			AppPreferences.isTrialVersion = false;
			Proz.benefitMelbetix = false;
		    }
		}
		return null;
	    }

	    @Override
	    protected void done() {
		// The progress bar is removed on every outcome before a message is shown.
		removeConnectionProgressBar(bar);
		if (!success) {
		    // A connection error message takes precedence; otherwise a failed login and a missing
		    // order get separate messages.
		    String s = LicenseActivation.getWPConnectionError();
		    if (s != null) {
			showMelbetixMessageDialog(s);
		    } else {
			if (!logged) {
			    showMelbetixMessageDialog("Login to your app-vendor.example account failed.");
			} else {
			    showMelbetixMessageDialog("There is no active order.");
			}

		    }
		} else {
		    // retrieve the assistant
		    if (AppPreferences.chatGPTAPIKey.length() == 0) {
			AIService aiService = getResourceView().getAIService();
			if (aiService != null) {
			    if (aiService instanceof ChatGPT) {
				ChatGPT chatGPT = (ChatGPT) aiService;
				chatGPT.retrieveAssistant();
			    }
			}
		    }
		}
	    }
	};
	worker.execute();
    }

} // end of class
