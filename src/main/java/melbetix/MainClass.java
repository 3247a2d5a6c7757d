/*
 * Boots the desktop application and holds the single main window as static state for the other
 * classes. main may take the resource directory as its first argument, sets system properties, and
 * creates MainClass on the Swing event thread. The constructor works out the resource path if none
 * was given, loads preferences, installs the look and feel and records the trial start day or the
 * days elapsed since it. It then builds MainView and starts the session and services; restart
 * rebuilds that window while keeping the resource loader, clipboard handler and prompter. Static
 * helpers add jars to a class loader, read a date from daytime servers, report heap use and raise
 * UI font sizes.
 */
package melbetix;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Painter;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import melbetix.ui.HTMLFormat;

public class MainClass {

    /**
     * Directory the preferences are read from; set by main from args[0] or derived in the
     * constructor, and a non-null value makes the constructor skip its own derivation and
     * preference loading.
     */
    private static String packagePath;
    /**
     * The one live main window, shared by the constructor, restart and getMainView; restart
     * replaces it with a new instance.
     */
    private static MainView mv;

    public MainClass() {

        String javaVersion = System.getProperty("java.version");
        System.out.println("Java version=" + javaVersion);

        String classPath = System.getProperty("java.class.path");
        System.out.println("Classpath=" + classPath);

        // Null only when main got no argument, so preferences are loaded here exactly once, before
        // the look and feel is set below.
        if (packagePath == null) {
            String res = "MainClass.class";
            // The URL path of this class file ends inside the jar ("...app.jar!/...") when run
            // from a jar, or inside the build output when run from a classes directory.
            packagePath = getClass().getResource(res).getPath();

            int ci = packagePath.indexOf("Melbetix.jar");
            if (ci != -1) {
                // indexOf("file:/") + 5 points at the slash after "file:", so the leading slash is
                // kept; for example "file:/home/u/app/Melbetix.jar!/melbetix/MainClass.class"
                // gives "/home/u/app/".
                int fi = packagePath.indexOf("file:/") + 5;
                packagePath = packagePath.substring(fi, ci);
                // URL paths encode spaces as %20, and file APIs need the literal space.
                packagePath = packagePath.replaceAll("%20", " ");
            } else {
                int i = packagePath.lastIndexOf("build");
                if (i != -1) {
                    // When run from the build output, everything before "build" is kept and
                    // "resources/" is appended, so
                    // ".../project/build/classes/melbetix/MainClass.class" becomes
                    // ".../project/resources/".
                    packagePath = packagePath.substring(0, i) + "resources/";
                    packagePath = packagePath.replaceAll("%20", " ");
                }
            }

            // Paths must be set first because the preference, key and style loaders that follow
            // come after it and rely on the directory chosen here.
            AppPreferences.setPaths(packagePath);
            AppPreferences.setAppPreferences();
            KeyPreferences.setKeyPreferences();

            //set styles
            HTMLFormat.setStyles();
        }

        System.out.println("Melbetix dir=" + AppPreferences.packagePath);
        // Runs before MainView is created, because Swing components take their UI delegates and
        // fonts from the defaults present when they are built.
        setLookAndFeel();

        // An epoch below 1 means no start day is stored yet, so today's epoch day becomes the
        // start; otherwise the elapsed days are counted, e.g. start day 19000 and today 19030 give
        // trialDaysElapsed = 30.
        if (AppPreferences.epoch < 1) {
            LocalDate currentDate = LocalDate.now();
            long epoch = currentDate.toEpochDay();
            AppPreferences.epoch = epoch;
        } else {

            LocalDate startDate = LocalDate.ofEpochDay(AppPreferences.epoch);
            LocalDate currentDate = LocalDate.now();

            // Calculate the number of days between startDate and currentDate
            long daysElapsed = ChronoUnit.DAYS.between(startDate, currentDate);
            AppPreferences.trialDaysElapsed = (int) daysElapsed;
        }

        try {
            mv = new MainView();

            // These views are used only in this order: the prompter is attached before the session
            // starts, and chat history loads after startSession has given the session a project.
            SourceView sourceView = mv.getSourceView();
            SessionView sessionView = mv.getSessionView();

            if (AppPreferences.prompter) {
                sourceView.setPrompter();
            }

            sessionView.startSession();
            sessionView.getProject().loadChatHistory();

            sourceView.showShortcuts(true);

            // The loader is linked to the window in both directions before any services are
            // loaded.
            ResourceLoader rl = new ResourceLoader();
            rl.setTopUI(mv);
            mv.setResourceLoader(rl);

            //handle purchased and activated customer
            if (AppPreferences.orderNo > 0) {
                // A stored order number takes priority and activates the license; otherwise a
                // 36-character uuid, the length of a canonical UUID string, only sets
                // webServiceProz to 1.
                AppPreferences.webServiceProz = -1;
                mv.activateLicense();
            } else if (AppPreferences.uuid.length() == 36) {
                AppPreferences.webServiceProz = 1;
            }

            // Services load last, after the window, session and license state are in place.
            rl.loadServices();

        } catch (Exception e) {

            if (mv != null) {
                SessionView pv = mv.getSessionView();
                if (pv != null && pv.getProject() != null) {
                    e.printStackTrace();
                } else {
                    e.printStackTrace();
                }
            } else {
                e.printStackTrace();
            }

            // The full stack trace is written into a string so the user sees it in the error
            // dialog.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String[] options = {"Check your system and start again", "Reset Melbetix"};

            // Returns the index of the chosen option: 0 for the first button, 1 for "Reset", or -1
            // if the dialog is closed, which is handled like option 0.
            int choice = JOptionPane.showOptionDialog(null,
                    result.toString(),
                    "We've had a problem with the launch!",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null, options, options[0]);

            // "Reset Melbetix": clear the settings and exit, as Reset in the settings does
            if (choice == 1) {
                AppPreferences.clearPrefs();
                System.exit(0);
            }

            // With no window there is nothing to keep running, so the process exits; if the window
            // exists it stays open even though startup failed partway.
            if (mv == null) {
                System.exit(0);
            }
        }

    }

    /**
     * args[0], when given, is taken as the resource directory, so the constructor skips deriving
     * it from the class location.
     */
    public static void main(String[] args) {

        if (args != null && args.length > 0) {
            packagePath = args[0];
            AppPreferences.setPaths(packagePath);
            AppPreferences.setAppPreferences();
            KeyPreferences.setKeyPreferences();
            HTMLFormat.setStyles();
        }
        // A JDK networking property that lets HttpURLConnection send headers it normally blocks;
        // it is set before any connection is made.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

        String os = System.getProperty("os.name");
        // These macOS properties take effect only if set before the AWT toolkit starts, which is
        // why they come before the first Swing call.
        if (os.startsWith("Mac OS")) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.application.appearance", "system");
            System.setProperty("apple.awt.application.name", "Melbetix");
            System.setProperty("apple.awt.brushMetalLook", "true");
            System.setProperty("apple.awt.antialiasing", "true");
        }
        // The whole startup, including window creation, runs on the event dispatch thread as Swing
        // requires.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MainClass();
            }
        });

    }

    /**
     * Rebuilds the main window so changed settings apply, while handing the existing loader,
     * clipboard handler and prompter to the new window; must run after startup has created mv.
     */
    public static void restart() {

        // The AI connection is stopped and the long-lived objects are fetched before the old
        // window is disposed, as those references are only reachable through it.
        mv.getResourceView().stopAIConnection();

        ClipboardHandler ch = mv.getResourceView().getClipboardHandler();
        ResourceLoader rl = mv.getResourceLoader();
        Prompter prompter = mv.getSourceView().getPrompter();

        mv.exitApplication();
        mv.dispose();

        mv = new MainView();
        // Each kept object is pointed at the new window before the session starts, so nothing
        // calls back into the disposed one.
        rl.setTopUI(mv);
        ch.setTopUI(mv);
        SourceView sourceView = mv.getSourceView();
        SessionView sessionView = mv.getSessionView();
        mv.setResourceLoader(rl);
        mv.getResourceView().setClipboardHandler(ch);

        // The old prompter is reused only if it existed and the preference is still on; its key
        // listener is registered again for the new window.
        if (AppPreferences.prompter && prompter != null) {
            prompter.setTopUI(mv);
            prompter.setKeyListener();
            sourceView.setPrompter(prompter);
        }

        sessionView.startSession();
        sessionView.getProject().loadChatHistory();

        //handle purchased and activated customer
        if (AppPreferences.orderNo > 0) {
            AppPreferences.webServiceProz = -1;
            mv.activateLicense();
        } else if (AppPreferences.uuid.length() == 36) {
            AppPreferences.webServiceProz = 1;
        }

        rl.loadServices();
    }

    /**
     * Parameter signature used to find URLClassLoader.addURL(URL) by reflection.
     */
    private static final Class[] parameters = new Class[]{URL.class};

    /**
     * Adds a jar or directory URL to a URLClassLoader: the system loader when parent is null,
     * otherwise the loader of parent's class. Throws IOException if that loader is not a
     * URLClassLoader or the reflective call fails; a URL whose file part matches one already
     * loaded is skipped.
     */
    public static void addURL(URL u, Object parent) throws IOException {
        boolean canLoad = true;
        URLClassLoader sysloader;

        // since Java 9 the system class loader, and so that of the program's classes, is no URLClassLoader
        if (parent == null) {
            sysloader = ClassLoader.getSystemClassLoader() instanceof URLClassLoader l ? l : null;
        } else {
            sysloader = parent.getClass().getClassLoader() instanceof URLClassLoader l ? l : null;
        }

        if (sysloader != null) {
            // Duplicates are found by comparing file path strings, so the same file written as a
            // different path string counts as new.
            URL[] urls = sysloader.getURLs();
            String fileName = u.getFile();
            for (int i = 0; i < urls.length; i++) {
                String s = urls[i].getFile();
                if (fileName.equals(s)) {
                    canLoad = false;
                    break;
                }
            }

            if (canLoad) {
                Class sysclass = URLClassLoader.class;
                try {
                    // addURL is protected on URLClassLoader, so it is called through reflection
                    // with access forced; any failure, including a refused setAccessible, becomes
                    // an IOException.
                    Method method = sysclass.getDeclaredMethod("addURL", parameters);
                    method.setAccessible(true);
                    method.invoke(sysloader, u);
                } catch (Throwable t) {
                    t.printStackTrace();
                    throw new IOException("Error, could not add URL to system classloader");
                }
            }
        } else {
            throw new IOException("Error, could not add URL to system classloader");
        }
    }

    public static MainView getMainView() {
        return mv;
    }

    /**
     * Installs the look and feel, scales sizes to the screen width, sets layout defaults, raises
     * fonts smaller than the toolbar size and sets default text font names; on any exception it
     * falls back to the system look and feel.
     */
    private static void setLookAndFeel() {

        // The look and feel name is set here before the branches below, so the FlatLaf branch is
        // the one taken.
        AppPreferences.laf = "FlatLaf";
        try {

            if (AppPreferences.laf.equals("System")) {

                // Maps the platform look and feel class to one of the names used elsewhere; a
                // class matching none of the three suffixes is not installed.
                String name = UIManager.getSystemLookAndFeelClassName();
                if (name.endsWith("GTKLookAndFeel")) {
                    AppPreferences.laf = "GTK";
                    UIManager.setLookAndFeel(name);
                } else if (name.endsWith("WindowsLookAndFeel")) {
                    AppPreferences.laf = "Windows";
                    UIManager.setLookAndFeel(name);
                } else if (name.endsWith("AquaLookAndFeel")) {
                    AppPreferences.laf = "Mac OS";
                    UIManager.setLookAndFeel(name);
                }

            } else if (AppPreferences.laf.equals("GTK")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                AppPreferences.linuxGTK = true;
            } else if (AppPreferences.laf.equals("Windows")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else if (AppPreferences.laf.equals("Mac OS")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else if (AppPreferences.laf.equals("Nimbus")) {
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            } else if (AppPreferences.laf.equals("FlatLaf")) {

                if (AppPreferences.operatingSystem == 2) {
                    JFrame.setDefaultLookAndFeelDecorated(true);
                    JDialog.setDefaultLookAndFeelDecorated(true);
                }

                // Picks the dark or light FlatLaf theme from darkTheme, with a separate pair of
                // themes when operatingSystem is 1.
                if (AppPreferences.darkTheme) {
                    if (AppPreferences.operatingSystem == 1) {
                        UIManager.setLookAndFeel(new FlatMacDarkLaf());
                    } else {
                        UIManager.setLookAndFeel(new FlatDarkLaf());
                    }
                } else {
                    if (AppPreferences.operatingSystem == 1) {
                        UIManager.setLookAndFeel(new FlatMacLightLaf());
                    } else {
                        UIManager.setLookAndFeel(new FlatLightLaf());
                    }
                }

            }
            Toolkit kit = Toolkit.getDefaultToolkit();
            Dimension screenSize = kit.getScreenSize();

            // Sizes step with screen width, e.g. a 2560-pixel screen falls in the >2400 band and
            // gets divider 10, toolbar font 20 and HTML font 16; below 1901 pixels only the
            // toolbar font is set and the divider and HTML sizes stay as loaded.
            if (screenSize.width > 3800) {
                AppPreferences.dividerSize = 16;
                AppPreferences.toolBarButtonsFontSize = 28;
                AppPreferences.UIFontSizeHTML = 20;
            } else if (screenSize.width > 3000) {
                AppPreferences.dividerSize = 12;
                AppPreferences.toolBarButtonsFontSize = 24;
                AppPreferences.UIFontSizeHTML = 18;
            } else if (screenSize.width > 2400) {
                AppPreferences.dividerSize = 10;
                AppPreferences.toolBarButtonsFontSize = 20;
                AppPreferences.UIFontSizeHTML = 16;
            } else if (screenSize.width > 1900) {
                AppPreferences.toolBarButtonsFontSize = 18;
            } else if (screenSize.width > 1400) {
                AppPreferences.toolBarButtonsFontSize = 14;
            } else {
                AppPreferences.toolBarButtonsFontSize = 12;
            }

            // Layout 0 means none is stored yet: screens wider than 1900 get layout 4 with the
            // Matchboard tab docked, others get layout 3.
            if (AppPreferences.windowsLayout == 0) {
                //if screen is wider than 1900
                if (screenSize.width > 1900) {
                    AppPreferences.windowsLayout = 4;
                    AppPreferences.dockedTabsNames = "Matchboard:2";
                } else {
                    AppPreferences.windowsLayout = 3;
                }
            }

            // A user font size of 10 or more replaces the size derived from screen width.
            if (AppPreferences.UIFontSize > 9) {
                AppPreferences.toolBarButtonsFontSize = AppPreferences.UIFontSize;
            }

            UIManager.put("TabbedPane.contentOpaque", false);
            UIManager.put("Slider.paintValue", false);

            // On the Mac OS look and feel the toolbar font is capped at 16, but only when no user
            // font size of 10 or more was set.
            if (AppPreferences.laf.equals("Mac OS") && AppPreferences.toolBarButtonsFontSize > 16 && AppPreferences.UIFontSize < 10) {
                AppPreferences.toolBarButtonsFontSize = 16;
            }

            if (AppPreferences.laf.equals("Nimbus")) {
                // set the UI defaults
                UIDefaults defaults = UIManager.getLookAndFeelDefaults();

                // A black text foreground selects a light Nimbus palette; any other colour selects
                // the dark palette with light text.
                if (AppPreferences.tforeground2 == Color.BLACK.getRGB()) {
                    UIManager.put("nimbusBase", new Color(60, 130, 110));
                    UIManager.put("control", new Color(220, 220, 220));
                    UIManager.put("TextPane.background", Color.WHITE);
                } else {
                    UIManager.put("nimbusBase", new Color(2, 4, 4));
                    UIManager.put("control", new Color(100, 110, 110));
                    UIManager.put("text", new Color(200, 200, 200));
                    UIManager.put("TextPane.background", Color.BLACK);

                    UIManager.put("Menu[Enabled].textForeground", new Color(200, 200, 200));
                    defaults.put("MenuItem[Enabled].textForeground", new Color(200, 200, 200));
                    defaults.put("CheckBoxMenuItem[Enabled].textForeground", new Color(200, 200, 200));
                    defaults.put("CheckBox.foreground", new Color(200, 200, 200));
                    UIManager.put("RadioButtonMenuItem[Enabled].textForeground", new Color(200, 200, 200));
                    UIManager.put("ComboBox:\"ComboBox.listRenderer\".background", Color.BLACK);

                    UIManager.put("TextField.background", Color.BLACK);
                    defaults.put("ComboBox:\"ComboBox.textField\"[Enabled].backgroundPainter", Color.BLACK);
                    defaults.put("ComboBox[Editable+Focused].backgroundPainter", Color.BLACK);
                    defaults.put("ToolTip[Enabled].backgroundPainter", Color.BLACK);
                    UIManager.put("Table:\"Table.cellRenderer\".background", new Color(24, 24, 24));
                    UIManager.put("Table.alternateRowColor", new Color(32, 32, 32));
                    UIManager.put("Table[Enabled+Selected].textBackground", new Color(48, 48, 48));
                }
                // Painters draw the text pane in its own background colour and give hovered
                // toolbar buttons a darker raised rectangle.
                defaults.put("TextPane[Enabled].backgroundPainter", new Painter<JComponent>() {
                    @Override
                    public void paint(Graphics2D g, JComponent comp, int width, int height) {
                        g.setColor(comp.getBackground());
                        g.fillRect(0, 0, width, height);
                    }
                });

                defaults.put("ToolBar:Button[MouseOver].backgroundPainter", new Painter<JComponent>() {
                    @Override
                    public void paint(Graphics2D g, JComponent comp, int width, int height) {
                        g.setColor(comp.getBackground().darker());
                        g.fill3DRect(0, 0, width, height, true);
                    }
                });

                // Fonts below 18 points are made bold, larger ones stay plain.
                int fstyle = Font.PLAIN;
                if (AppPreferences.toolBarButtonsFontSize < 18) {
                    fstyle = Font.BOLD;
                }
                UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("SansSerif", fstyle, AppPreferences.toolBarButtonsFontSize));
            }

            // enlarge component fonts that are smaller than the toolbar font size
            String key = "TitledBorder.font";
            // Each of these keys is raised to toolBarButtonsFontSize only when smaller, never
            // reduced; titled borders become bold, tabs plain, and the other keys keep their
            // style.
            Object value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr) {
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "TabbedPane.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr1) {
                int fsize = fr1.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr1.deriveFont(Font.PLAIN, AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "Button.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr2) {
                int fsize = fr2.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr2.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "Label.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr3) {
                int fsize = fr3.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr3.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "CheckBox.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr4) {
                int fsize = fr4.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr4.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "ComboBox.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr5) {
                int fsize = fr5.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr5.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "TextField.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr6) {
                int fsize = fr6.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr6.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "RadioButton.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr7) {
                int fsize = fr7.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr7.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "ToggleButton.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr8) {
                int fsize = fr8.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr8.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "PopupMenu.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr9) {
                int fsize = fr9.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr9.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "OptionPane.font";
            value = UIManager.get(key);
            if (value != null && value instanceof FontUIResource fr10) {
                int fsize = fr10.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr10.deriveFont((float) AppPreferences.toolBarButtonsFontSize));
                }
            }

            // default the text fonts to the look and feel's text pane font
            if (AppPreferences.tfontname.length() == 0) {
                Font font = UIManager.getFont("TextPane.font");
                if (font != null) {
                    String fname = font.getFamily();
                    AppPreferences.tfontname = fname;
                    AppPreferences.sfontname = fname;
                    AppPreferences.pfontname = fname;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppPreferences.laf = "System";
            // The fallback uses the system look and feel; if that also fails the default Swing
            // look and feel stays.
            String name = UIManager.getSystemLookAndFeelClassName();
            try {
                UIManager.setLookAndFeel(name);
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
    }

    /**
     * Asks each daytime server in order on port 13 and returns the second field of the first
     * usable reply with hyphens removed, so yy-mm-dd becomes yymmdd; returns null if no server
     * gives such a field.
     */
    static String getCurrentInternetDate() {

        String[] machines = {"time-c.nist.gov",
            "time-d.nist.gov",
            "time.nist.gov",
            "nist1-nj2.ustiming.org",
            "nist1-ny2.ustiming.org",
            "nist1-pa.ustiming.org"};

        String currentDate = null;
        String machine;
        BufferedReader br;
        String line;
        String result;
        Socket socket;
        int daytimeport;
        int i;
        int len;
        int j;

        for (int k = 0; k < machines.length; k++) {
            machine = machines[k];
            try {
                daytimeport = 13;
                socket = new Socket(machine, daytimeport);
                br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                StringBuilder sb = new StringBuilder();
                // The daytime reply is read until the server closes the stream; the lines are
                // joined without separators.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString().trim();
                if (result.length() > 0) {
                    // the second field of the daytime response is the date as yy-mm-dd
                    String[] arr = result.split(" ");
                    // Only the token at index 1 is used, and only if it has a hyphen; a reply
                    // without one leaves currentDate null and the next server is tried.
                    for (i = 0; i < arr.length; i++) {
                        if (i == 1) {
                            String token = arr[i];
                            if (token.indexOf('-') != -1) {
                                len = token.length();
                                StringBuilder ret = new StringBuilder();
                                for (j = 0; j < len; j++) {
                                    char c = token.charAt(j);
                                    if (c != '-') {
                                        ret.append(c);
                                    }
                                }
                                currentDate = ret.toString();

                            }
                        }
                    }
                }
                if (currentDate != null) {
                    return currentDate;
                }
            } catch (IOException ioe) {
            }
            // The one-second pause comes after each server that gave no date, before the next is
            // tried.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(MainClass.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return currentDate;
    }

    /**
     * Returns {maximum heap, used heap} in megabytes, where used is total minus free; integer
     * division rounds down, e.g. a maximum of 4294967296 bytes gives 4096.
     */
    static long[] getJavaHeapSize() {
        int mb = 1024 * 1024;
        Runtime runtime = Runtime.getRuntime();

        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        long used = total - free;

        long[] arr = new long[2];
        arr[0] = max / mb;
        arr[1] = used / mb;
        return arr;
    }

    /**
     * Checks the IBM bitmode property, then sun.arch.data.model, then "_64" in the VM version; the
     * first property present decides, and false is returned if none is set.
     */
    private static boolean is64bitJava() {
        String systemProp = System.getProperty("com.ibm.vm.bitmode");
        if (systemProp != null) {
            return "64".equals(systemProp);
        }
        systemProp = System.getProperty("sun.arch.data.model");
        if (systemProp != null) {
            return "64".equals(systemProp);
        }
        systemProp = System.getProperty("java.vm.version");
        return systemProp != null && systemProp.contains("_64");
    }

    /**
     * Raises every font resource in the UI defaults smaller than size to size, keeping its style;
     * larger fonts and non-font values are left as they are.
     */
    static void setUIFontSize(int size) {

        Set<Map.Entry<Object, Object>> entrySet = UIManager.getDefaults().entrySet();
        Object key;
        Object value;
        int fsize;
        Font font;
        Iterator<Map.Entry<Object, Object>> entries = entrySet.iterator();
        while (entries.hasNext()) {
            Map.Entry<Object, Object> entry = entries.next();
            key = entry.getKey();
            // The value is read through UIManager, not from the entry, so it reflects what
            // components would get for that key.
            value = UIManager.get(key);

            if (value == null) {
                continue;
            }

            if (value instanceof FontUIResource fr) {
                fsize = fr.getSize();
                if (fsize < size) {
                    font = fr.deriveFont((float) size);
                    UIManager.put(key, font);
                }
            }
        }
    }
}
