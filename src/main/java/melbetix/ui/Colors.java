package melbetix.ui;

import java.awt.Color;
import melbetix.AppPreferences;

/**
 * Colours of the HTML views and of the icons.
 */
public class Colors {

    public static String highlightColorHTML = "#FFFF66";
    public static String reviewColorHTML = "#F2F2F2";
    public static String approvedColorHTML = "#33CC33";
    public static String rejectedColorHTML = "#FF3333";
    public static String colorMemoryExactMatchHTML = "#339933";
    public static String colorMemoryContextMatchHTML = "#006699";
    public static String colorMTHTML = "#9966CC";
    public static String colorGlossaryHTML = "#CC6600";
    public static String colorFuzzyMatch = "#E6A100";
    public static String colorTRHTML = "#0099CC";

    // true when the term borders are drawn on a dark text background
    public static boolean termBorderBright = false;

    /**
     * The colour of the font icons (the toolbar foreground unless set).
     */
    public static Color getIconsColor() {
        if (AppPreferences.iconsColor == -1) {
            return new Color(AppPreferences.toolBarsForeground);
        }
        return new Color(AppPreferences.iconsColor);
    }
}
