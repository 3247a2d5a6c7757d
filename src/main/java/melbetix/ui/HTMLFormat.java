/*
 * Builds the HTML and CSS fragments that callers join around their content to render tables,
 * cells, colored spans and style headers. Some fragments are fixed strings built once at class
 * load, partly from Colors fields as they are at that moment. The rest stay null until setStyles
 * reads AppPreferences and fills them. setStyles must run before those fragments are used, and
 * again after any preference it reads changes; setStartMarkSpan rebuilds only the highlight span.
 * Every field is a public mutable static shared by all callers, so the most recent call decides
 * what everyone sees.
 */
package melbetix.ui;

import java.awt.Color;

import melbetix.AppPreferences;

/**
 * Has only static members and holds shared markup; no instance state is ever used.
 */
public class HTMLFormat {
    public static String startHTML = "<HTML>";
    public static String startBody = "<BODY>";
    /**
     * Closes body and html together, so a page opened with startHTML, a style head and startBody
     * needs only this one closing string.
     */
    public static String endHTML = "</BODY></HTML>";
    public static String startGrid = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=1 CELLPADDING=4>";
    public static String startStatusTable = "<TABLE WIDTH=50px BORDER=0 BORDERCOLOR=#000000 CELLSPACING=0 CELLPADDING=4>";
    public static String endTable = "</TABLE>";
    /**
     * Row tags pair with the cell openers below, and each cell is closed with eCol before eRow.
     */
    public static String sRow = "<TR>";
    public static String eRow = "</TR>";

    /**
     * Built once at class load from Colors.highlightColorHTML as it is then; a later highlight
     * change reaches this field only through setStartMarkSpan.
     */
    public static String startMarkSpan = "<span style=\"background:" + Colors.highlightColorHTML + "\">";
    public static String endMarkSpan = "</span>";

    /**
     * Both stay null until setStyles sets them to half-width cells: orange border for the content
     * cell, blue border for the context cell. They get a background only when the computed panel
     * color is used.
     */
    public static String currentTUContentRightColumn;
    public static String currentTUContextRightColumn;

    /**
     * The #FF6600 border is the marker for the current unit that all current* fields share. This
     * cell sets no width, so the table decides it.
     */
    public static String currentTUReviewLeftCol = "<TD BGCOLOR=" + Colors.reviewColorHTML
            +" style='border-width: 2px; border-style: solid; border-color: #FF6600'  VALIGN=CENTER ALIGN=LEFT>";
    public static String TURightColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String TUNotesColumn = "<TD WIDTH=100% COLSPAN=2 BORDER=0 COLOR=BLACK BGCOLOR=#90D3A7 VALIGN=TOP ALIGN=LEFT>";
    public static String TURightTargetNotesColumn = "<TD BORDER=0 COLOR=BLACK BGCOLOR=#90D3A7 VALIGN=TOP ALIGN=LEFT>";
    public static String TUAltTransColumn = "<TD COLSPAN=2 BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16  VALIGN=TOP ALIGN=LEFT>";
    public static String TURightAltTransColumn = "<TD WIDTH=50% BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16  VALIGN=TOP ALIGN=LEFT>";
    public static String TURightTargetAltTransColumn = "<TD BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16 VALIGN=TOP ALIGN=LEFT>";
    public static String TURightColumnExact100;
    public static String TURightColumnExact101;
    public static String TURightColumnExact102;
    public static String TULeftColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=RIGHT>";
    /**
     * Both are null until setStyles builds them, the left cell from tbackground2 and the right
     * from tbackground.
     */
    public static String TUContentLeftColumn; //background: tbackground2
    public static String TUContentRightColumn;
    /**
     * The review, approved and rejected content cells share the review background and differ only
     * in border: none, the approved color or the rejected color.
     */
    public static String TUContentReviewColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String TUContentApprovedColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' VALIGN=CENTER ALIGN=LEFT>";
    public static String TUContentRejectedColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' VALIGN=CENTER ALIGN=LEFT>";
    /**
     * Same review background as above, with the orange current-unit border in place of a state
     * color.
     */
    public static String currentTUContentReviewColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";

    public static String TUReviewLeftCol = "<TD WIDTH=50% BORDER=0 BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";

    /**
     * Narrow 5% status cells: plain and review use a 1px border in the review color; current,
     * approved and rejected use a 2px border in orange, approved or rejected color.
     */
    public static String TUStatusColumn = "<TD WIDTH=5% style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML + "' VALIGN=TOP ALIGN=LEFT>";
    public static String TUStatusColumnCurrent = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=TOP ALIGN=LEFT>";
    public static String TUReviewStatusColumn = "<TD WIDTH=5% style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";
    public static String TUReviewStatusColumnCurrent = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: #FF6600' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";
    public static String TUApprovedStatusColumn = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";
    public static String TURejectedStatusColumn = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";

    public static String eCol = "</TD>";

    /**
     * Target table uses cellspacing 2, against 1 in startGrid, so target cells sit slightly
     * further apart.
     */
    public static String startTableTarget = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=4>";
    /**
     * Null until setStyles picks it with or without a background color.
     */
    public static String TUTargetLeftColumn;
    public static String TUTargetReviewLeftCol = "<TD WIDTH=100% BORDER=0 BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
    public static String TUTargetApprovedLeftCol = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
    public static String TUTargetRejectedLeftCol = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";

    /**
     * Target status cells set no width and center their content, unlike the 5% left-aligned status
     * cells above.
     */
    public static String TUTargetReviewStatusColumn = "<TD style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetApprovedStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetRejectedStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetCurrentStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetStatusColumn = "<TD style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML + "' VALIGN=TOP ALIGN=CENTER>";

    /**
     * Filled by setStyles together with TUTargetLeftColumn and uses the same background decision.
     */
    public static String currentTUTargetLeftColumn;
    public static String currentTUTargetNoContentColumn = "<TD WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String currentTUTargetRightCol = "<TD style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=RIGHT>";
    public static String currentTUTargetReviewLeftCol = "<TD style='border-width: 2px; border-style: solid; border-color: #FF6600' BGCOLOR=" + Colors.reviewColorHTML + "  VALIGN=CENTER ALIGN=LEFT>";

    /**
     * QA table and its cells use fixed colors that no preference changes.
     */
    public static String startTableQA = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=2>";
    public static String TULeftColQA = "<TD WIDTH=50% BORDER=0 BGCOLOR=#9C27B0 VALIGN=CENTER ALIGN=LEFT>";
    public static String TURightColQA = "<TD WIDTH=50% BORDER=0 BGCOLOR=#9C27B0 VALIGN=CENTER ALIGN=LEFT>";
    public static String TUStatusColQA = "<TD WIDTH=50% BGCOLOR=#92AD6F VALIGN=CENTER ALIGN=LEFT>";

    public static String startTableGlossary = "<TABLE ALIGN=CENTER WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=4>";

    /**
     * Stats table with a bottom margin, so stacked tables keep a gap.
     */
    public static String startTableStats2 = "<table width=100% BORDER=0 CELLSPACING=1 CELLPADDING=3 ALIGN=LEFT style='margin-bottom:20px'>";
    public static String AALeftCol = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    /**
     * AALeftCol2 and FMLeftCol2 are bordered variants of the two cells above, filled by setStyles
     * with the bar colors.
     */
    public static String AALeftCol2;
    public static String FMLeftCol = "<TD COLSPAN=2 WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String FMLeftCol2;
    /**
     * All four depend on the bar colors and on shadeGlossaryRows and are null until setStyles
     * runs.
     */
    public static String defaultRowLeftAlign2;
    public static String glossaryRowLeftAlign;
    public static String glossaryRowLeftAlign2;
    public static String glossaryShadeRowColor;

    public static String currentDictionaryLeftCol = "<TD VALIGN=CENTER ALIGN=LEFT>";
    /**
     * Shaded variant of currentDictionaryLeftCol, built by setStyles.
     */
    public static String currentDictionaryLeftCol2;

    /**
     * Filled by setStyles; startTMXResultHTML embeds styles, so it reflects the font settings at
     * that call.
     */
    public static String startTMXResultHTML;
    public static String htmlBackgroundColor;
    public static String htmlForegroundColor;
    public static String noMatchColorHTML;
    public static String punctuationDifferenceColorHTML;
    public static String matchColorHTML;
    public static String matchColorHTML2;
    public static String matchColorHTMLNoMT;
    /**
     * subStart opens a small bold superscript in red, chosen by setStyles from the project
     * foreground.
     */
    public static String subStart;
    public static String subEnd;
    public static String barBackgroundColor;
    public static String barFontColor;
    public static String barBackgroundHitsColor;

    /**
     * Badge spans with white text on a colored background, one point smaller than the project font
     * size.
     */
    public static String match100SDL;
    public static String matchFuzzySDL;
    public static String match100;
    public static String match101;
    public static String match102;
    public static String matchMT;
    public static String matchHT;
    public static String matchFuzzy;
    public static String matchAA;

    /**
     * Thin bordered span in the link color, built by setStyles.
     */
    public static String divFilteredTU;

    /**
     * Each string is a complete head with one style block, to be placed right after startHTML.
     */
    public static String styles;
    public static String glossaryStyles;
    public static String projectStyles;
    public static String matchboardStyles;

    /**
     * Rebuilds every preference-dependent fragment in one pass. The order of steps matters: the
     * bar colors must exist before the cells that embed them, and styles before
     * startTMXResultHTML.
     */
    public static void setStyles() {
        String weight =  "normal";
        // Only the value 1 gives bold; any other value keeps the matchboard text normal.
        if (AppPreferences.mbfontstyle == 1) weight =  "bold";

        // Colors go through toHexString then substring(2), which drops the first two digits of the
        // eight-digit ARGB form, so opaque 0xFF336699 becomes "ff336699" and then "336699". Links
        // are one point smaller than the text, so 12pt text gives 11pt links.
        styles = "<head><style type=\"text/css\"> table, td { color: #"+Integer.toHexString(AppPreferences.foreground).substring(2)+
                "; font-size: "+Integer.toString(AppPreferences.fontsize)+"pt; font-family: "+AppPreferences.fontname+"; } " +
                "a[href] { color: #"+ Integer.toHexString(AppPreferences.linkColor).substring(2) +"; font-size: "+ Integer.toString(AppPreferences.fontsize-1) +
                "pt; font-family: "+AppPreferences.fontname+"; text-decoration: none; }" +
                "</style></head>";

        // Same layout as styles, but it reads the project font, size and foreground, and it also
        // styles body.
        projectStyles = "<head><style type=\"text/css\"> body, table, td { color: #"+Integer.toHexString(AppPreferences.pforeground).substring(2)+
                "; font-size: "+Integer.toString(AppPreferences.pfontsize)+"pt; font-family: "+AppPreferences.pfontname+"; } " +
                "a[href] { color: #"+ Integer.toHexString(AppPreferences.linkColor).substring(2) +"; font-size: "+ Integer.toString(AppPreferences.pfontsize-1) +
                "pt; font-family: "+AppPreferences.pfontname+"; text-decoration: none; }" +
                "</style></head>";

        // Glossary links keep the full font size, and the altHref class shows links in the normal
        // text color.
        glossaryStyles = "<head><style type=\"text/css\"> table, td, div { color: #"+Integer.toHexString(AppPreferences.foreground).substring(2)+
                "; font-size: "+Integer.toString(AppPreferences.fontsize)+"pt; font-family: "+AppPreferences.fontname+"; } " +
                "a[href] { color: #"+ Integer.toHexString(AppPreferences.linkColor).substring(2) +"; font-size: "+ Integer.toString(AppPreferences.fontsize)+
                "pt; font-family: "+AppPreferences.fontname+"; text-decoration: none; }" +
                ".altHref { color: #"+ Integer.toHexString(AppPreferences.foreground).substring(2) +"; font-size: "+ Integer.toString(AppPreferences.fontsize)+
                "pt; font-family: "+AppPreferences.fontname+"; text-decoration: none; }" +
                "</style></head>";

        // Uses the matchboard font and size and applies the weight chosen above to text, links and
        // altHref alike.
        matchboardStyles = "<head><style type=\"text/css\"> table, td, div { color: #"+Integer.toHexString(AppPreferences.foreground).substring(2)+
                "; font-size: "+Integer.toString(AppPreferences.mbfontsize)+"pt; font-weight: "+weight+"; font-family: "+AppPreferences.mbfontname+"; } " +
                "a[href] { color: #"+ Integer.toHexString(AppPreferences.linkColor).substring(2) +"; font-size: "+ Integer.toString(AppPreferences.mbfontsize)+
                "pt; font-weight: "+weight+"; font-family: "+AppPreferences.mbfontname+"; text-decoration: none; }" +
                ".altHref { color: #"+ Integer.toHexString(AppPreferences.foreground).substring(2) +"; font-size: "+ Integer.toString(AppPreferences.mbfontsize)+
                "pt; font-weight: "+weight+"; font-family: "+AppPreferences.mbfontname+"; text-decoration: none; }" +
                "</style></head>";

        // Exact match with opaque black only; any other foreground, even a near-black one, gets
        // the lighter #ff6666 red.
        if (AppPreferences.pforeground == Color.BLACK.getRGB()) {
            subStart = "<sup style=\"color:red;font:bold;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        }
        else {
            subStart = "<sup style=\"color:#ff6666;font:bold;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        }


        subEnd = "</sup>";

        // The border takes the link color with the same alpha-stripping conversion used in the
        // style heads.
        divFilteredTU = "<span style='border-width: 1px; border-style: solid; border-color: #"+Integer.toHexString(AppPreferences.linkColor).substring(2)+"' align=right>";

        // The two SDL badges use fixed colors; the rest take their background from Colors.
        match100SDL = "<span style=\"color:white;background:black;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchFuzzySDL = "<span style=\"color:white;background:#e60000;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        match100 = "<span style=\"color:white;background:" + Colors.colorMemoryExactMatchHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        // match101 and match102 both use the context-match color, so the two badges look alike.
        match101 = "<span style=\"color:white;background:" + Colors.colorMemoryContextMatchHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        match102 = "<span style=\"color:white;background:" + Colors.colorMemoryContextMatchHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchMT = "<span style=\"color:white;background:" + Colors.colorMTHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchHT = "<span style=\"color:white;background:" + Colors.colorGlossaryHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchFuzzy = "<span style=\"color:white;background:" + Colors.colorFuzzyMatch + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchAA = "<span style=\"color:white;background:" + Colors.colorTRHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";

        Color fontColor = new Color(AppPreferences.foreground);
        // Weighted brightness with the 0.299/0.587/0.114 luma weights. Black text gives 0 and
        // white text gives 255; mid grey (128,128,128) gives 128.
        int grey = (int) ((float) fontColor.getRed() * .299 + (float) fontColor.getGreen() * .587 + (float) fontColor.getBlue() * .114);

        // Below 140 the text is taken as dark, so the bars and shaded rows get light greys.
        // Otherwise they get dark greys so the same text stays readable.
        if (grey < 140) {
            barBackgroundColor = "#DDDDDD";

            fontColor = new Color(AppPreferences.foreground);
            // barFontColor is the foreground in both branches; only the background greys differ.
            barFontColor = "#" + Integer.toHexString(fontColor.getRGB()).substring(2);

            barBackgroundHitsColor = "#EEEEEE";

            glossaryShadeRowColor = "#EEEEEE";
        }
        else {
            barBackgroundColor = "#444444";

            fontColor = new Color(AppPreferences.foreground);
            barFontColor = "#" + Integer.toHexString(fontColor.getRGB()).substring(2);

            barBackgroundHitsColor = "#222222";

            glossaryShadeRowColor = "#111111";
        }

        // Needs barBackgroundColor, so it must come after the brightness branch.
        defaultRowLeftAlign2 = "<TD WIDTH=50% style='border-width: 1px; border-style: solid; border-color: " + barBackgroundColor + "' VALIGN=CENTER ALIGN=LEFT>";

        // Unshaded: both alternating glossary cells are the same bordered cell. Shaded: the first
        // cell is plain and the second gets glossaryShadeRowColor with the bar text color.
        if (AppPreferences.shadeGlossaryRows == false) {
            glossaryRowLeftAlign = defaultRowLeftAlign2;
            glossaryRowLeftAlign2 = defaultRowLeftAlign2;
        }
        else {
            glossaryRowLeftAlign = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
            StringBuilder sb = new StringBuilder();
            sb.append("<td WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT");
            sb.append(" style='background:").append(glossaryShadeRowColor).append(";color:").append(barFontColor).append("'>");
            glossaryRowLeftAlign2 = sb.toString();
        }
        // The dictionary cell is always shaded, whatever shadeGlossaryRows says.
        StringBuilder sb = new StringBuilder();
        sb.append("<td BORDER=0 VALIGN=CENTER ALIGN=LEFT");
        sb.append(" style='background:").append(glossaryShadeRowColor).append(";color:").append(barFontColor).append("'>");
        currentDictionaryLeftCol2 = sb.toString();

        // Bordered 50% cell in the bar grey, used for the AA rows.
        sb = new StringBuilder();
        sb.append("<td WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT");
        sb.append(" style='border-width: 1px; border-style: solid; border-color:").append(barBackgroundColor).append(";color:").append(barFontColor).append("'>");
        AALeftCol2 = sb.toString();

        // Same border as AALeftCol2, but it spans two columns at full width and keeps the text
        // color from the style head.
        sb = new StringBuilder();
        sb.append("<td COLSPAN=2 WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT");
        sb.append(" style='border-width: 1px; border-style: solid; border-color: ").append(barBackgroundColor).append("'>");
        FMLeftCol2 = sb.toString();

        // Reads styles, so it must stay after styles is assigned above.
        startTMXResultHTML = "<HTML>" + styles + "<BODY><TABLE align=center WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=2 CELLSPACING=2>";

        String noMatchColor;
        // The value -1, or a hex form of at most two digits (0 to 255), falls back to red.
        // Otherwise the alpha digits are dropped, so 0xFFCC0000 gives "#cc0000".
        if (AppPreferences.noMatchColorFont != -1) {
            String hexCode = Integer.toHexString(AppPreferences.noMatchColorFont);
            if (hexCode.length() > 2) {
                noMatchColor = "#" + hexCode.substring(2);
            } else {
                noMatchColor = "red";
            }
        } else {
            noMatchColor = "red";
        }
        noMatchColorHTML = "<span style=text-decoration:line-through;color:" + noMatchColor + ">";

        // The same color serves for both markers: strike-through for text that does not match and
        // underline for punctuation differences.
        punctuationDifferenceColorHTML = "<span style=text-decoration:underline;color:" + noMatchColor + ">";

        String matchBackground;
        // Same fallback rule as noMatchColor, but the default here is white; both match
        // backgrounds and the match font color follow it.
        if (AppPreferences.matchColor != -1) {
            String hexCode = Integer.toHexString(AppPreferences.matchColor);
            if (hexCode.length() > 2) {
                matchBackground = "#" + hexCode.substring(2);
            } else {
                matchBackground = "white";
            }
        } else {
            matchBackground = "white";
        }

        String matchBackground2;
        if (AppPreferences.matchColor2 != -1) {
            String hexCode = Integer.toHexString(AppPreferences.matchColor2);
            if (hexCode.length() > 2) {
                matchBackground2 = "#" + hexCode.substring(2);
            } else {
                matchBackground2 = "white";
            }
        } else {
            matchBackground2 = "white";
        }

        String   colorHTML;
        if (AppPreferences.matchColorFont != -1) {
            String hexCode = Integer.toHexString(AppPreferences.matchColorFont);
            if (hexCode.length() > 2) {
                colorHTML = "#" + hexCode.substring(2);
            } else {
                colorHTML = "white";
            }
        } else {
            colorHTML = "white";
        }

        matchColorHTML = "<span style=background:" + matchBackground + ";color:" + colorHTML + ">";
        matchColorHTML2 = "<span style=background:" + matchBackground2 + ";color:" + colorHTML + ">";
        // Same as matchColorHTML plus class notranslate on the span.
        matchColorHTMLNoMT = "<span class=\"notranslate\" style=background:" + matchBackground + ";color:" + colorHTML + ">";


        // htmlBackgroundColor and htmlForegroundColor follow the same rule, with white as the
        // default for both.
        if (AppPreferences.tbackground2 != -1) {
            String hexCode = Integer.toHexString(AppPreferences.tbackground2);
            if (hexCode.length() > 2) {
                htmlBackgroundColor = "#" + hexCode.substring(2);
            } else {
                htmlBackgroundColor = "white";
            }
        } else {
            htmlBackgroundColor = "white";
        }

        if (AppPreferences.tforeground2 != -1) {
            String hexCode = Integer.toHexString(AppPreferences.tforeground2);
            if (hexCode.length() > 2) {
                htmlForegroundColor = "#" + hexCode.substring(2);
            } else {
                htmlForegroundColor = "white";
            }
        } else {
            htmlForegroundColor = "white";
        }

        // Starts from the project background. When alpha is -1, a zero value is replaced with one
        // of two fixed colors and a nonzero value is darkened; any other alpha leaves c unchanged
        // and unused below.
        int c = AppPreferences.pbackground;
        if (AppPreferences.alpha == -1) {
            if (c == 0) {
                boolean isFilesPanelDark = false;
                // The files panel counts as dark only when linkColor equals -256 exactly; that
                // choice selects the darker of the two fixed backgrounds.
                if (AppPreferences.linkColor == -256)
                    isFilesPanelDark = true;

                if (isFilesPanelDark == true)
                    c = -14277082;
                else
                    c = -1381654;
            } else if (c != 0) {
                Color col = new Color(c);
                // Darkened with factor .92 by GridPanel.darker; c changes only when a non-null
                // color comes back.
                col = GridPanel.darker(col, .92);
                if (col != null)
                    c = col.getRGB();
            }
        }

        // These two cells skip the -1 and length checks used above and convert the preference
        // values directly.
        String leftColorHTML = "#" + Integer.toHexString(AppPreferences.tbackground2).substring(2);
        String rightColorHTML = "#" + Integer.toHexString(AppPreferences.tbackground).substring(2);

        TUContentLeftColumn = "<TD WIDTH=50% BGCOLOR=" + leftColorHTML + " BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
        TUContentRightColumn = "<TD WIDTH=50% BGCOLOR=" + rightColorHTML + " BORDER=0 VALIGN=CENTER ALIGN=LEFT>";

        String hexCode = Integer.toHexString(c);
        String backgroundColorHTML;
        // The computed background is applied only when alpha is -1 and the hex form is longer than
        // two digits. Otherwise the target and current cells carry borders but no BGCOLOR.
        if (hexCode.length() > 2 && AppPreferences.alpha == -1) {
            backgroundColorHTML = "#" + hexCode.substring(2);
            TUTargetLeftColumn = "<TD WIDTH=100% BORDER=0 BGCOLOR=" + backgroundColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
            currentTUTargetLeftColumn = "<TD WIDTH=100% BGCOLOR=" + backgroundColorHTML + " style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
            currentTUContentRightColumn = "<TD WIDTH=50% BGCOLOR=" + backgroundColorHTML + " style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
            currentTUContextRightColumn = "<TD WIDTH=50% BGCOLOR=" + backgroundColorHTML + " style='border-width: 2px; border-style: solid; border-color: #03A9F4' VALIGN=CENTER ALIGN=LEFT>";
        } else {
            TUTargetLeftColumn = "<TD WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
            currentTUTargetLeftColumn = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
            currentTUContentRightColumn = "<TD WIDTH=50% style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
            currentTUContextRightColumn = "<TD WIDTH=50% style='border-width: 2px; border-style: solid; border-color: #03A9F4' VALIGN=CENTER ALIGN=LEFT>";
        }
    }

    /**
     * Stores the highlight color in Colors.highlightColorHTML before rebuilding startMarkSpan,
     * since the span reads that field. Without this call, startMarkSpan keeps the color it had at
     * class load.
     */
    public static void setStartMarkSpan() {
        Colors.highlightColorHTML = "#" + Integer.toHexString(AppPreferences.highlightColor).substring(2);
        startMarkSpan = "<span style=\"background:" + Colors.highlightColorHTML + "\">";
    }

}
