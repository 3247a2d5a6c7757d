/*
 * Holds the application's settings as public static fields and persists them through
 * java.util.prefs by reflection. storedFields selects the public, static, non-final fields that
 * are not listed in notStored. setAppPreferences reads each of these from the node, using the
 * field's current value as the default, and savePreferences writes each one back as text. setPaths
 * fills the system-dependent values that are excluded from storage. clearPrefs, exportPreferences
 * and importPreferences work on the whole node, and the shared Preferences object is created
 * lazily by getPreferences.
 */
package melbetix;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import melbetix.javafx.FX;

/**
 * The application preferences: static fields kept in the java.util.prefs node
 * "melbetix" (KeyPreferences stores its shortcuts in the same node).
 * Every field is stored under its own name, except the values worked out at
 * each start (paths, system, trial state, vendor addresses).
 */
public class AppPreferences {

    public static String account_url = "https://app-vendor.example/my-account/";
    public static String activeTab = "";
    public static String billing = "";
    public static String chatGPTAPIKey = "";
    /**
     * Null means unset: savePreferences removes its key, and the next load then keeps the null
     * initial value.
     */
    public static String chatGPTAssistantID = null;
    public static String chatGPTModel = "gpt-5-mini";
    public static String chatGPTPromptAssistant = "";
    public static String chatGPTPromptM1 = "Translate the following text from {source} to {target}:";
    public static String chatGPTPromptM10 = "";
    public static String chatGPTPromptM11 = "";
    public static String chatGPTPromptM12 = "";
    public static String chatGPTPromptM2 = "Improve the following {target} text:";
    public static String chatGPTPromptM3 = "Explain the following {source} text in {target}:";
    public static String chatGPTPromptM4 = "";
    public static String chatGPTPromptM5 = "";
    public static String chatGPTPromptM6 = "";
    public static String chatGPTPromptM7 = "";
    public static String chatGPTPromptM8 = "";
    public static String chatGPTPromptM9 = "";
    public static String chatGPTPromptSystem = "You are a professional translator from {source} to {target}.";
    public static String chatGPTThreadID = null;
    public static String claudeAPIKey = "";
    public static String claudeModel = "claude-haiku-4-5-20251001";
    public static String contact_url = "https://app-vendor.example/contact/";
    public static String copyShortcut = "";
    public static String copyShortcutDefault = "Ctrl+C";
    public static String CTTitle = "Melbetix";
    public static String currentProject = null;
    public static String deepLAPIGlossary = null;
    public static String deepLAPIKey = "";
    public static String deepLSourceLanguage = null;
    public static String deepLTargetLanguage = null;
    public static String dockedTabsNames = "";
    public static String emailAddress = "";
    public static String en = "UTF-8";
    public static String fileDirectory = System.getProperty("user.home");
    public static String fileSLang = "";
    public static String fileTLang = "";
    public static String fontname = "SansSerif";
    public static String format = null;
    public static String fs = File.separator;
    public static String geminiAPIKey = "";
    public static String geminiModel = "gemini-2.5-flash-lite";
    public static String iconsPath = "";
    public static String iconsSize = "16";
    public static String iconsSizeDashboard = "32";
    public static String iconsSizeDialogs = "16";
    public static String laf = "FlatLaf";
    public static String lastLicenseCheckResult = "trial";
    public static String ls = System.lineSeparator();
    public static String mbfontname = "SansSerif";
    public static String memoryDirectory = null;
    public static String mfontname = "SansSerif";
    public static String ntfontname = "SansSerif";
    public static String original = null;
    public static String packagePath = "";
    public static String password = "";
    public static String pasteShortcutDefault = "Ctrl+V";
    public static String pBackgroundIm = "";
    public static String pfontname = "SansSerif";
    public static String productID = "1.0";
    public static String projectDirectory = null;
    public static String projectLocationDir = "";
    public static String purchase_url = "https://app-vendor.example/shop/";
    /**
     * Pattern for tag markers of the forms {1>, <1} and {1/}, where the digits can be any number.
     */
    public static String segFormat = "\\{\\d+>|<\\d+\\}|\\{\\d+/\\}";
    /**
     * A segment ends after one or more sentence marks, optional closing brackets or quotes, and
     * whitespace, or at a run of newlines; e.g. "Hi.) Next" splits after ".) ".
     */
    public static String segmentation = "[.!?:;\u2026]+[)\\]\"'\u2019\u201d\u00bb]*\\s+|\\n+";
    public static String segmentSeparator = " ";
    public static String sfontname = "SansSerif";
    public static String speakShortcut = "";
    public static String systemID = "";
    public static String tBackgroundIm = "";
    public static String tfontname = "";
    public static String tool = "Melbetix";
    public static String userid = "";
    public static String uuid = "";
    public static String workingLanguages = "";
    public static int aiService = 1;
    public static int alpha = -1;
    public static int autopilotDelayFixed = 3000;
    public static int autopilotDelayVariable = 2000;
    public static int autosave = 10;
    public static int background = 0;
    public static int borderSize = 6;
    public static int chatGPTDefaultPromptIndex = 0;
    public static int copyAction = 1;
    public static int countAIPrompts = 0;
    public static int countAITokens = 0;
    public static int deepLAPIFormality = 0;
    public static int dividerSize = 6;
    public static int editorsDivider = -1;
    public static int findMode = 0;
    public static int fontsize = 12;
    public static int fontstyle = 0;
    public static int foreground = -16777216;
    public static int frameExtendedState = 0;
    public static int gautosave = 10;
    public static int glossaryDialogWidth = -1;
    public static int gridView = 0;
    public static int heigth = -1;
    public static int highlightColor = -256;
    public static int iconsColor = -1;
    public static int iconsSizeInt = -1;
    public static int linkColor = -16750900;
    public static int matchColor = -1;
    public static int matchColor2 = -1;
    public static int matchColorFont = -1;
    public static int matchColorFont2 = -1;
    public static int mbfontsize = 12;
    public static int mbfontstyle = 0;
    public static int mfontstyle = 0;
    /**
     * Default for non-Mac systems; setPaths switches it to META_DOWN_MASK on Mac.
     */
    public static int modifierKeySystem = InputEvent.CTRL_DOWN_MASK;
    public static int noMatchColorFont = -1;
    public static int ntfontsize = 14;
    public static int ntfontstyle = 0;
    /**
     * Code set by setPaths from os.name: 0 for Windows, 1 for Mac, 2 for anything else.
     */
    public static int operatingSystem = 2;
    public static int orderNo = 0;
    public static int pbackground = 0;
    public static int pfontsize = 14;
    public static int pfontstyle = 0;
    public static int pforeground = -16777216;
    public static int placeablesColor = -16744448;
    public static int posX = 0;
    public static int posY = 0;
    public static int prefHeigth = -1;
    public static int prefWidth = -1;
    public static int projectType = 0;
    public static int searchTermAccuracy = 70;
    public static int searchType = 0;
    public static int selection = -10040065;
    public static int sfontsize = 14;
    public static int sfontstyle = 0;
    public static int speakAction = 1;
    public static int tagColor = -8355712;
    public static int tagsfontsize = 10;
    public static int tbackground = -1;
    public static int tbackground2 = -1;
    public static int tfontsize = 14;
    public static int tfontstyle = 0;
    public static int tforeground = -16777216;
    public static int tforeground2 = -16777216;
    public static int toolBarButtonsFontSize = 12;
    public static int toolBarsBackground = -2629151;
    public static int toolBarsForeground = -16777216;
    public static int trialDaysElapsed = 0;
    public static int ttsLanguage = 0;
    public static int UIFontSize = 0;
    public static int UIFontSizeHTML = 14;
    public static int voiceMode = 0;
    public static int webServiceProz = 0;
    public static int width = -1;
    public static int windowsLayout = 0;
    public static boolean addNonBreakingSpaceFrench = false;
    public static boolean adjustWordSpacing = false;
    public static boolean alwaysOnTop = false;
    public static boolean automaticMatching = true;
    public static boolean autoPaste = false;
    public static boolean autopilot = false;
    public static boolean autopilotDelayMode = false;
    public static boolean autosource = false;
    public static boolean backGrid = false;
    public static boolean beepAIResponse = false;
    public static boolean changeQuotesToGuillemetsFrench = false;
    public static boolean chatGPTAssistant = false;
    public static boolean chatGPTAutoPilot = false;
    public static boolean chatGPTDeleteCopiedText = false;
    public static boolean chatGPTPause = false;
    public static boolean clipboardReplaceNewline = false;
    public static boolean compactView = false;
    public static boolean copysource = false;
    public static boolean cycleFocusTabKey = false;
    public static boolean darkTheme = false;
    public static boolean draganddrop = false;
    public static boolean editSource = false;
    public static boolean EULAShow = true;
    public static boolean hideAllTags = false;
    public static boolean hideBoundaryTags = false;
    public static boolean hideHelpBar = false;
    public static boolean hideTagDetails = false;
    public static boolean hideToolBars = false;
    public static boolean horizontalSeparator = true;
    public static boolean iconsMonochromatic = false;
    public static boolean includeProjectSegmentsSearch = true;
    public static boolean invisibles = false;
    public static boolean isTrialVersion = true;
    public static boolean justUpdated = false;
    public static boolean licensePreGracePeriodWarningShown = false;
    public static boolean linuxGTK = false;
    public static boolean mergeNeighboringTags = true;
    public static boolean noWordSeparatorSourceLanguage = false;
    public static boolean noWordSeparatorTargetLanguage = false;
    public static boolean pauseAtStart = false;
    public static boolean pauseProjectStatistics = false;
    public static boolean preserveCaseWithReplacement = false;
    public static boolean prompter = false;
    public static boolean propagate = false;
    public static boolean RTLSource = false;
    public static boolean RTLTarget = false;
    public static boolean searchSegmentNumbers = false;
    public static boolean searchWholewords = false;
    public static boolean shadeGlossaryRows = true;
    public static boolean skipTranslatedJump = false;
    public static boolean smartSelection = true;
    public static boolean sourceSegmentFormatting = false;
    public static boolean speakShortcutActive = true;
    public static boolean sws = false;
    public static boolean transparent = false;
    public static boolean wrapTabs = false;
    public static double chatGPTTemperature = 1.0;
    public static double claudeTemperature = 1.0;
    public static double geminiTemperature = 1.0;
    public static float opacity = 0.33f;
    public static long epoch = 0;

    // values set at every start, never stored
    private static final Set<String> notStored = Set.of("fs", "ls", "packagePath", "iconsPath", "operatingSystem",
            "modifierKeySystem", "isTrialVersion", "trialDaysElapsed", "chatGPTPause", "copyShortcutDefault",
            "pasteShortcutDefault", "purchase_url", "account_url", "contact_url", "productID", "tool", "CTTitle", "laf",
            "systemID", "webServiceProz", "toolBarButtonsFontSize", "toolBarsForeground", "UIFontSizeHTML", "dividerSize",
            "borderSize", "iconsSize", "iconsSizeDashboard", "iconsSizeDialogs", "iconsColor");
    // the trial clock survives a reset of the settings
    private static final Set<String> keptOnReset = Set.of("epoch", "countAITokens");

    /**
     * Cached node shared by every method here; it is filled only through getPreferences.
     */
    private static Preferences prefs;

    public static Preferences getPreferences() {
        if (prefs == null) {
            // The node lives in the per-user preference store, and the call creates it there if it
            // is absent.
            prefs = Preferences.userRoot().node("melbetix");
        }
        return prefs;
    }

    /**
     * Sets the install folder and the values that depend on the system.
     */
    public static void setPaths(String path) {
        fs = File.separator;
        ls = System.lineSeparator();
        // Example: "/opt/app" becomes "/opt/app/"; a path already ending in "/" or the platform
        // separator is kept as is.
        if (!path.endsWith("/") && !path.endsWith(fs)) {
            path = path + fs;
        }
        packagePath = path;
        iconsPath = packagePath + "icons" + fs;
        // Defaulting to "" means a missing property falls through to code 2.
        String os = System.getProperty("os.name", "");
        if (os.startsWith("Windows")) {
            operatingSystem = 0;
        } else if (os.startsWith("Mac")) {
            operatingSystem = 1;
        } else {
            operatingSystem = 2;
        }
        // Mac gets Cmd-based defaults and the META mask; every other system gets Ctrl.
        if (operatingSystem == 1) {
            modifierKeySystem = InputEvent.META_DOWN_MASK;
            copyShortcutDefault = "Cmd+C";
            pasteShortcutDefault = "Cmd+V";
        } else {
            modifierKeySystem = InputEvent.CTRL_DOWN_MASK;
            copyShortcutDefault = "Ctrl+C";
            pasteShortcutDefault = "Ctrl+V";
        }
        // Hex of a possibly negative hash code; a negative value gives eight hex digits, e.g. -1
        // becomes "ffffffff".
        systemID = Integer.toHexString(getHostCode());
    }

    /**
     * Loads the stored preferences into the fields.
     */
    public static void setAppPreferences() {
        // The defaults passed to the node are the fields' present values, so a key absent from the
        // store leaves its field untouched and calling this twice changes nothing.
        Preferences p = getPreferences();
        try {
            // The whole loop is inside one try block, so an access failure on one field stops the
            // loading of all later fields.
            for (Field f : storedFields()) {
                String n = f.getName();
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(null, p.get(n, (String) f.get(null)));
                } else if (t == int.class) {
                    // Preferences.getInt returns the default when the stored text is not a valid
                    // int, so a corrupt value falls back silently to the field's value.
                    f.setInt(null, p.getInt(n, f.getInt(null)));
                } else if (t == boolean.class) {
                    f.setBoolean(null, p.getBoolean(n, f.getBoolean(null)));
                } else if (t == long.class) {
                    f.setLong(null, p.getLong(n, f.getLong(null)));
                } else if (t == double.class) {
                    f.setDouble(null, p.getDouble(n, f.getDouble(null)));
                } else if (t == float.class) {
                    // Fields of types not listed here are skipped on load even though
                    // savePreferences still writes them.
                    f.setFloat(null, p.getFloat(n, f.getFloat(null)));
                }
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes the fields into the preferences node (MainView.savePrefs flushes it).
     */
    public static void savePreferences() {
        // Only the node in memory is written here; each value is stored with toString, e.g. true
        // becomes "true" and 0.33f becomes "0.33", which the typed getters parse back.
        Preferences p = getPreferences();
        try {
            for (Field f : storedFields()) {
                Object v = f.get(null);
                if (v == null) {
                    // Removing the key rather than storing "null" lets the next load fall back to
                    // the field's initial value.
                    p.remove(f.getName());
                } else {
                    p.put(f.getName(), v.toString());
                }
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static java.util.List<Field> storedFields() {
        java.util.List<Field> list = new java.util.ArrayList<>();
        // getDeclaredFields returns no particular order, which does not matter because each field
        // is read and written on its own.
        for (Field f : AppPreferences.class.getDeclaredFields()) {
            int m = f.getModifiers();
            // A new public static non-final field becomes stored automatically under its own name
            // unless its name is added to notStored; private fields such as prefs are never
            // stored.
            if (Modifier.isPublic(m) && Modifier.isStatic(m) && !Modifier.isFinal(m) && !notStored.contains(f.getName())) {
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Removes all stored settings except the trial clock.
     */
    public static void clearPrefs() {
        Preferences p = getPreferences();
        try {
            // keys() lists only this node's own keys, not those of child nodes.
            for (String k : p.keys()) {
                if (!keptOnReset.contains(k)) {
                    p.remove(k);
                }
            }
            // Flushes so the removals reach the store at once. The fields in memory keep their
            // current values, so a later savePreferences writes them back.
            p.flush();
        } catch (Exception ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void exportPreferences(File file) {
        try (OutputStream os = new FileOutputStream(file)) {
            // Saving first makes the exported XML reflect the current field values; exportNode
            // writes this node only, without child nodes.
            savePreferences();
            getPreferences().exportNode(os);
        } catch (Exception ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void importPreferences(File file) throws Exception {
        try (InputStream is = new FileInputStream(file)) {
            // Values go into the nodes named in the XML and are flushed, but the fields here are
            // not reloaded by this method.
            Preferences.importPreferences(is);
            getPreferences().flush();
        } catch (Exception ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
            // Logged and then rethrown so the caller can report the failure.
            throw ex;
        }
    }

    public static Locale getUserLocale() {
        return Locale.getDefault();
    }

    public static boolean hasActiveLicense() {
        // isTrialVersion is in notStored, so this reflects only what was set during the current
        // run.
        return !isTrialVersion;
    }

    public static boolean isJavaFXReady() {
        return FX.canImplicitExitSet;
    }

    /**
     * A code of this machine and user.
     */
    public static int getHostCode() {
        // Example: "u|/home/u|Linux|amd64" hashed with String.hashCode; the same user, home, OS
        // and architecture give the same code on each start, and different machines can collide.
        return (System.getProperty("user.name") + "|" + System.getProperty("user.home") + "|"
                + System.getProperty("os.name") + "|" + System.getProperty("os.arch")).hashCode();
    }

    public static int getMenuShortcutKeyMask() {
        // Taken from the AWT toolkit rather than from operatingSystem; the call throws
        // HeadlessException when no display is available.
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    }
}
