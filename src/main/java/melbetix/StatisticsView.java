/*
 * Builds an HTML report of the open project's translation statistics, shows it in a viewer, and
 * lets the user pause or resume the statistics and save the report. The menu action and
 * updateProjectStatistics both call statsProjectToHTML. It reads a Statistics object from the
 * project's XLIFF view and the timing data of the current Workflow, and returns only a body
 * fragment. The callers wrap that fragment in a full HTML page and hand it to the lazily created
 * TextResource viewer. They also cache the page in statsHTML and fileName, which saveStatistics
 * and saveFile later write out as UTF-8. The pause flag decides whether the report's header offers
 * a STOP or a START link. StatisticsHyperactive turns clicks on those links into pauseStatistics
 * followed by a refresh.
 */
package melbetix;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import melbetix.ui.HTMLFormat;
import melbetix.xliff.XLIFF;
import melbetix.xliff.XliffFile;
import melbetix.xliff.XliffView;

/**
 * The StatisticsView class builds the project statistics as HTML,
 * shows them in a viewer and updates them on request.
 *
 */
public class StatisticsView
{
    /**
     * Main window, used to reach the session's project, the workflow manager and the status label,
     * and as the parent of message and save dialogs.
     */
    private MainView topui;
    /**
     * Last full HTML page shown in the viewer, including the html/head wrapper; saveFile writes
     * exactly this text. It stays null until the first display, in which case saveStatistics
     * builds an unwrapped fragment itself.
     */
    private String statsHTML;
    /**
     * Suggested name for the saved report, set together with statsHTML; saveStatistics returns
     * without a dialog while it is null.
     */
    private String fileName;
    /**
     * Viewer created on first use by setHTMLViewer and dropped by closeHTMLViewer; its text pane
     * carries the StatisticsHyperactive listener that handles the STOP/START links.
     */
    private TextResource htmlViewer;
    JMenuItem pStatisticsMenuItem;
    /**
     * Mirrors the last argument given to pauseStatistics. While false, the report header shows a
     * STOP link; while true, it shows a START link.
     */
    private boolean pause;
    /**
     * Translated-percent text from the latest statsProjectToHTML run, e.g. "42.6%", with the
     * percent sign kept; the worker in updateProjectStatistics strips the sign before parsing.
     */
    private String progress;


    /**
     * Only stores the main window; the viewer and the menu item are created later, on demand.
     */
    public StatisticsView(MainView topui)
    {
        this.topui = topui;
    }

    /**
     * Creates the Statistics menu item and appends it to the given menu. Its label comes from the
     * user's locale bundle, and its action shows project-wide statistics synchronously on the
     * event thread.
     */
    public void showStatsMenu(JMenu menu)
    {
        pStatisticsMenuItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("melbetix/Bundle",
                        AppPreferences.getUserLocale()).getString("STATISTICS"))
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // false asks for whole-project figures rather than the current document. A null
                // result means there is no project or no statistics, and then nothing is shown or
                // cached.
                String s = statsProjectToHTML(false);
                if(s != null)
                {
                    // statsProjectToHTML returns only tables, so the shared styles and a UTF-8
                    // meta header are added here. updateProjectStatistics builds the same wrapper.
                    s = "<html>"+HTMLFormat.styles+
                            "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                            "</head><body>" +
                            s + "</body></html>";
                    // The viewer is created only on first use, or again after closeHTMLViewer has
                    // cleared it.
                    if(htmlViewer == null)
                        setHTMLViewer();
                    htmlViewer.showStatistics(s);
                    // Cache the full page so that a later save writes the same document that is on
                    // screen.
                    statsHTML = s;
                    fileName = "Project_Statistics.html";
                }
            }
        });

        pStatisticsMenuItem.setName("MenuProjectStatisticsProject");
        // The accelerator is optional: when no keystroke is stored under "k93", the item simply
        // has none.
        KeyStroke ks = KeyPreferences.getKeyStroke("k93");
        if(ks != null)
            pStatisticsMenuItem.setAccelerator(ks);
        // The chart icon is sized to the item's font and tinted with its foreground colour so it
        // matches the menu text.
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CHART_BAR, pStatisticsMenuItem.getFont().getSize(),
                pStatisticsMenuItem.getForeground());
        pStatisticsMenuItem.setIcon(ficon);
        menu.add(pStatisticsMenuItem);
    }

    /**
     * Puts the project's total source word count into the status label, e.g. "1234". When there is
     * no project or no XLIFF, the label keeps its previous text.
     */
    public void showCount()
    {
        String s;
        Project project = topui.getSessionView().getProject();
        if(project != null)
        {
            XLIFF xlf = project.getXLIFF();
            if(xlf != null)
            {
                XliffView view = xlf.getView();
                // false selects project-wide statistics, the same scope the report uses.
                Statistics stats = view.getStatistics(false);
                s = Integer.toString(stats.allSourceWords);
                topui.getStatusLabel().setText(s);
            }
        }
    }

    /**
     * Returns {total source words, translated percent}, e.g. {"1234", "42.6%"} for a translated
     * share of 42.56. It returns null when there is no project, no XLIFF, or the view yields no
     * statistics.
     */
    public String[] getProjectWordCount()
    {
        Project project = topui.getSessionView().getProject();
        if (project == null)
            return null;
        
        Statistics stats = null;

        XLIFF xlf = project.getXLIFF();
        if(xlf != null)
        {
            XliffView view = xlf.getView();
            stats = view.getStatistics(false);
        }
        if(stats != null)
        {
            String[] arr = new String[2];
            // Locale.US fixes the decimal separator as '.', whatever the user's locale. Grouping
            // is off, so 12345.5 prints as "12345.5". At most one decimal is kept and trailing
            // zeros are dropped, so 100.0 prints as "100".
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            float percent = stats.getTranslatedPercent();
            String percentString = nf.format(percent)+"%";
            arr[0] = Integer.toString(stats.allSourceWords);
            arr[1] = percentString;
            return arr;
        }
        return null;
    }

    /**
     * Builds the statistics body fragment: a counts table, then a timing table when a workflow
     * exists. singleDoc selects the current document's statistics and a title with that document's
     * short name. It returns null when there is no project or the view gives no statistics. As a
     * side effect, it stores the translated percent in progress.
     */
    private String statsProjectToHTML(boolean singleDoc) {
        XliffView view;
        Statistics stats = null;
        Project project = topui.getSessionView().getProject();
        if (project == null)
            return null;

        XLIFF xlf = project.getXLIFF();
        if(xlf != null)
        {
            view = xlf.getView();
            stats = view.getStatistics(singleDoc);
        }
        if(stats != null)
        {
            // The manager is fetched up front but used only after the counts table, to read the
            // workflow's timing.
            WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();

            StringBuilder html = new StringBuilder();
            html.append(HTMLFormat.startTableStats2);
            html.append("<tr><th style='color:white; background-color:#000000'>");
            // The href values "stop" and "start" are the exact strings StatisticsHyperactive
            // compares. The link always offers the action opposite to the current pause state.
            if(!pause)
                html.append("<a href=\"stop\" style=\"color:yellow; font-size:").append(AppPreferences.UIFontSizeHTML).append(";\"><b><u>STOP</b></u>");
            else
                html.append("<a href=\"start\" style=\"color:yellow; font-size:").append(AppPreferences.UIFontSizeHTML).append(";\"><b><u>START</b></u>");

            html.append("</th><th align=right colspan=5 style='color:white; background-color:#000000'><i>");
            // Project scope uses the upper-cased STATISTICS label. Document scope appends the
            // current file's short name to the upper-cased label, or shows the label with a bare
            // colon when there is no current file or its name is empty.
            if(!singleDoc)
                html.append(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("STATISTICS").toUpperCase());
            else
            {
                String s = null;
                if(xlf != null)
                {
                    XliffFile file = xlf.getCurrentFile();
                    if(file != null)
                        s = file.getShortName();
                }
                if(s != null && s.length() > 0)
                {
                    String d = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CURRENT DOCUMENT STATISTICS") + ": ";
                    html.append(d.toUpperCase());
                    html.append(s);
                }
                else
                    html.append(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CURRENT DOCUMENT STATISTICS")+":");
            }
            html.append("</i></th></tr>");
            // Column headings: a blank corner cell, then segments, words, characters spanning two
            // columns, and percent. These six cells line up with the link cell plus the colspan=5
            // title cell above.
            html.append("<tr><th style=\"color:white; background-color:#444444\">");
            html.append("</th>");

            html.append("<th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS"));
            html.append("</th>");
            html.append("<th style=\"color:white; background-color:#444444\">");
            // If either the source or the target language is flagged as having no word separator,
            // the word column is labelled WORDS/IDEOGRAMS.
            if(AppPreferences.noWordSeparatorSourceLanguage || AppPreferences.noWordSeparatorTargetLanguage)
                html.append(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("WORDS/IDEOGRAMS"));
            else
                html.append(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("WORDS"));
            html.append("</th>");
            // The characters heading spans two columns because each row gives two counts: first
            // without whitespace, then with whitespace, cast to int.
            html.append("<th style=\"color:white; background-color:#444444\" colspan=2>");
            html.append(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CHARACTERS"));
            html.append("</th>");
            html.append("<th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("PERCENT"));
            html.append("</th>");
            html.append("</tr>");

            // Every category row has the same six cells: label, segments, words, characters
            // without whitespace, characters with whitespace, percent.
            String rs = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATED SEGMENTS");
            html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.translatedSegments);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.translatedWords);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.translatedCharsNoWhites);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append((int)stats.translatedChars);
            html.append("</td>");
            // One formatter serves all the percent cells below, with the same settings as in
            // getProjectWordCount: US decimal point, at most one decimal, no grouping.
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            float percent = stats.getTranslatedPercent();
            String percentString = nf.format(percent)+"%";
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(percentString);
            html.append("</td>");
            // Kept for the worker in updateProjectStatistics, which reads it after this method has
            // finished on the background thread.
            progress = percentString;
            html.append("</tr>");

            rs = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("UNTRANSLATED SEGMENTS");
            html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.untranslatedSegments);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.untranslatedWords);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.untranslatedCharsNoWhites);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append((int)stats.untranslatedChars);
            html.append("</td>");
            percent = stats.getUntranslatedPercent();
            percentString = nf.format(percent)+"%";
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(percentString);
            html.append("</td>");
            html.append("</tr>");

            // The checked and unchecked rows are added together, and only when at least one
            // segment is checked; with zero checked segments, neither row appears.
            if(stats.checkedSegments > 0)
            {
                rs = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CHECKED SEGMENTS");
                html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.checkedSegments);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.checkedWords);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.checkedCharsNoWhites);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append((int)stats.checkedChars);
                html.append("</td>");
                percent = stats.getCheckedPercent();
                percentString = nf.format(percent)+"%";
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(percentString);
                html.append("</td>");
                html.append("</tr>");

                rs = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("UNCHECKED SEGMENTS");
                html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.uncheckedSegments);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.uncheckedWords);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.uncheckedCharsNoWhites);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append((int)stats.uncheckedChars);
                html.append("</td>");
                percent = stats.getUncheckedPercent();
                percentString = nf.format(percent)+"%";
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(percentString);
                html.append("</td>");
                html.append("</tr>");
            }

            // Shown only when at least one segment is approved.
            if(stats.approvedSegments > 0)
            {
                rs = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("APPROVED SEGMENTS");
                html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.approvedSegments);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.approvedWords);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.approvedCharsNoWhites);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append((int)stats.approvedChars);
                html.append("</td>");
                percent = stats.getApprovedPercent();
                percentString = nf.format(percent)+"%";
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(percentString);
                html.append("</td>");
                html.append("</tr>");
            }

            // Shown only when at least one segment is rejected, like the approved row.
            if(stats.rejectedSegments > 0)
            {
                rs = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("REJECTED SEGMENTS");
                html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.rejectedSegments);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.rejectedWords);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(stats.rejectedCharsNoWhites);
                html.append("</td>");
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append((int)stats.rejectedChars);
                html.append("</td>");
                percent = stats.getRejectedPercent();
                percentString = nf.format(percent)+"%";
                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
                html.append(percentString);
                html.append("</td>");
                html.append("</tr>");
            }

            // The totals row counts source-side words and characters. Its percent cell is the
            // fixed text "100%" rather than a computed value.
            rs = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("ALL SEGMENTS");
            html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.allSegments);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.allSourceWords);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.allSourceCharsNoWhites);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append((int)stats.allSourceChars);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append("100%");
            html.append("</td>");

            // Always shown, even with zero repetitions; its percent comes from
            // getRepetitionPercent.
            rs = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("REPEATED SEGMENTS");
            html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.repeatedSegments);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.repeatedWords);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(stats.repeatedCharsNoWhites);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append((int)stats.repeatedChars);
            html.append("</td>");
            percent = stats.getRepetitionPercent();
            percentString = nf.format(percent)+"%";
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right>");
            html.append(percentString);
            html.append("</td>");
            html.append("</tr>");

            // The target row has a purple label and an empty segments cell, because only
            // target-side words and characters are counted. Its percent cell is left empty.
            rs = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("TARGET SEGMENTS");
            html.append("<tr><td style=\"color:white; background-color:#660066\" align=right><b>" + rs + "</b></td><td color=black bgcolor=#F0F0F0></td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0;\" align=right>");
            html.append(stats.allTargetWords);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0;\" align=right>");
            html.append(stats.allTargetCharsNoWhites);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0;\" align=right>");
            html.append(stats.allTargetChars);
            html.append("</td>");
            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=right></td>");
            html.append("</table>");

            // show session duration and word count per minute.
            Workflow process = manager.getWorkflow();
            // The timing table is appended only when a workflow exists. Each row inside it is
            // added only when its own value is non-null.
            if(process != null)
            {
                String start = process.getStartTime();
                String pduration = process.getProjectDuration();
                String sduration = process.getSessionDuration();

                html.append(HTMLFormat.startTableStats2);
                if(start != null)
                {
                    String s = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("START TIME");
                    html.append("<tr>");
                    html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                    html.append("<b>" + s + "</b></td>");
                    html.append("<td style=\"color:black; background-color:#F0F0F0\" align=left>");
                    html.append(start);
                    html.append("</td>");
                    html.append("</tr>");
                }
                if(pduration != null)
                {
                    String s = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("TOTAL SESSION DURATION");
                    html.append("<tr>");
                    html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                    html.append("<b>" + s + "</b></td>");
                    html.append("<td style=\"color:black; background-color:#F0F0F0\" align=left>");
                    html.append(pduration);
                    html.append("</td>");
                    html.append("</tr>");
                }
                // The session duration is skipped when its text equals the total duration, so the
                // same figure is never shown twice in a row.
                if(sduration != null && !sduration.equals(pduration))
                {
                    String s = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SESSION DURATION");
                    html.append("<tr>");
                    html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                    html.append("<b>" + s + "</b></td>");
                    html.append("<td style=\"color:black; background-color:#F0F0F0\" align=left>");
                    html.append(sduration);
                    html.append("</td>");
                    html.append("</tr>");
                }
                // Speed rows need all of these: a WordCount, a non-null count message and a
                // non-null pace array. The session speed pace[2] is followed by two non-breaking
                // spaces and the count message, but only when that message is non-empty.
                WordCount wc = process.getWordCount();
                if(wc != null)
                {
                    String count = wc.getCountMessage();
                    if(count != null)
                    {
                        // pace[0] speed per minute, pace[1] speed per hour, pace[2] speed in this session
                        String[] pace = process.getPace();
                        if(pace != null)
                        {
                            String s = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SPEED IN THIS SESSION");
                            html.append("<tr>");
                            html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                            html.append("<b>" + s + "</b></td>");
                            html.append("<td style=\"color:black; background-color:#F0F0F0\" align=left>");
                            html.append(pace[2]);
                            if(count.length() > 0)
                            {
                                html.append("&nbsp;&nbsp;");
                                html.append(count);
                            }
                            html.append("</td>");
                            html.append("</tr>");

                            // The per-minute and per-hour rows each depend only on their own array
                            // entry, so either can appear without the other.
                            if(pace[0] != null)
                            {
                                s = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SPEED PER MINUTE");
                                html.append("<tr>");
                                html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                                html.append("<b>" + s + "</b></td>");
                                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=left>");
                                html.append(pace[0]);
                                html.append("</td>");
                                html.append("</tr>");
                            }
                            if(pace[1] != null)
                            {
                                s = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SPEED PER HOUR");
                                html.append("<tr>");
                                html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                                html.append("<b>" + s + "</b></td>");
                                html.append("<td style=\"color:black; background-color:#F0F0F0\" align=left>");
                                html.append(pace[1]);
                                html.append("</td>");
                                html.append("</tr>");
                            }
                        }
                    }
                }
                html.append("</table>");
            }
            return html.toString();
        }
        else
            return null;
    }
    
    /**
     * Creates the viewer, links it to the main window, switches it to statistics mode and opens an
     * HTML document titled with the localized STATISTICS label. It then registers the hyperlink
     * listener so the STOP/START links work. It is called only while htmlViewer is null, so each
     * viewer instance gets a single listener.
     */
    private void setHTMLViewer()
    {                    
        htmlViewer = new TextResource();
        htmlViewer.setMainView(topui);
        htmlViewer.setStatisticsView();
        htmlViewer.newHTMLDocument(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("STATISTICS"));
        JTextPane pane = htmlViewer.getTextPane();
        pane.addHyperlinkListener(new StatisticsHyperactive());
    }
    
    /**
     * Regenerates the project-wide report without blocking the event thread. The HTML is built in
     * doInBackground on a worker thread, and done() runs on the event thread to wrap, display and
     * cache it. The viewer is created before the worker starts so that done() can always use it.
     */
    public void updateProjectStatistics()
    {
        if(htmlViewer == null)
            setHTMLViewer();

        SwingWorker worker = new SwingWorker()
        {
            // The generated fragment is handed from doInBackground to done through this field.
            // doInBackground returns null, so the result is never read through get().
            String s = null;
            public String doInBackground()
            {
                s = statsProjectToHTML(false);
                return null;
            }
            protected void done()
            {
                if(s != null)
                {
                    s = "<html>"+HTMLFormat.styles+
                            "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                            "</head><body>" +
                            s + "</body></html>";
                    htmlViewer.showStatistics(s);
                    statsHTML = s;
                    fileName = "Project_Statistics.html";

                    // progress ends with "%": "42.6%" loses its last character to become "42.6",
                    // which parses to 42.6 and truncates to 42. The length check skips a value
                    // with nothing before the sign.
                    if(progress.length() > 1)
                    {
                        progress = progress.substring(0, progress.length()-1);
                        int i = (int)Float.parseFloat(progress);
                    }
                }
            }
        };
        worker.execute();
    }
    
    /**
     * Saves the cached report through a save dialog. If nothing has been displayed yet, it builds
     * an unwrapped fragment under the name "ProjectStatistics.html", and returns silently when
     * there are no statistics. The dialog starts in the folder containing the project path, or in
     * the user's home when the project has no path.
     */
    private void saveStatistics()
    {
        if(statsHTML == null)
        {
            statsHTML = statsProjectToHTML(false);
            if(statsHTML == null)
                return;
            fileName = "ProjectStatistics.html";
        }

        if(fileName == null)
            return;
        
        Project project = topui.getSessionView().getProject();

        String path = project.getProjectPath();
        if(path == null)
        {
            path = System.getProperty("user.home");
        }
        else
        {
            // The project path is treated as a file, and its parent folder is used, e.g.
            // "/work/demo/demo.xlf" gives "/work/demo".
            File file = new File(path);
            path = file.getParent();
        }
        final File pf = new File(path);
        // Used only by the Swing chooser, as the preselected file; the JavaFX chooser gets the
        // folder and file name separately.
        String statPath = path + AppPreferences.fs + fileName;

        // When JavaFX is available, its native chooser runs on the JavaFX application thread, and
        // this method returns before the user chooses. Otherwise the Swing chooser runs modally on
        // the calling thread.
        if(AppPreferences.isJavaFXReady())
        {
            Platform.runLater(new Runnable(){
                public void run()
                {
                    try
                    {
                        final FileChooser fileChooser = new FileChooser();
                        // The initial folder is set only when it exists as a readable directory;
                        // otherwise the chooser keeps its own default.
                        if(pf.isDirectory() && pf.canRead())
                            fileChooser.setInitialDirectory(pf);
                        if(fileName != null)
                            fileChooser.setInitialFileName(fileName);

                        // A null result means the user cancelled, and nothing is written.
                        File file = fileChooser.showSaveDialog(null);
                        if(file != null)
                        {
                            // The file is written on the Swing event thread, because saveFile can
                            // show a Swing error dialog.
                            SwingUtilities.invokeLater(new Runnable(){
                                public void run()
                                {
                                    saveFile(file);
                                }
                            });
                        }
                    }
                    catch(Exception ex)
                    {
                        // Any failure while preparing or showing the JavaFX chooser is reported
                        // with its message in a Swing dialog, posted to the event thread.
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable(){
                            public void run()
                            {
                                JOptionPane.showMessageDialog(topui, s);
                            }});
                    }
                }
            });
        }
        else
        {
            // Swing fallback: the dialog opens in the chosen folder with the suggested file name
            // preselected. Only APPROVE_OPTION leads to a write.
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setCurrentDirectory(pf);
            jFileChooser.setSelectedFile(new File(statPath));
            int returnValue = jFileChooser.showSaveDialog(topui);
            if (returnValue == JFileChooser.APPROVE_OPTION)
            {
                File file = jFileChooser.getSelectedFile();
                saveFile(file);
            }
        }
    }

    /**
     * Encodes the whole of statsHTML as UTF-8 into one buffer and writes it through the stream's
     * channel. FileOutputStream replaces any existing content, and try-with-resources closes the
     * stream on every path. Any exception, such as a file that cannot be opened, shows the
     * localized failure message instead of propagating.
     */
    private void saveFile(File file)
    {
        try (FileOutputStream fos = new FileOutputStream(file))
        {
            Charset chars = Charset.forName("UTF-8");
            CharsetEncoder encoder = chars.newEncoder();
            final FileChannel fc = fos.getChannel();
            CharBuffer cb = CharBuffer.wrap(statsHTML.toCharArray());
            ByteBuffer bb = encoder.encode(cb);
            fc.write(bb);
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("FILE CREATION FAILED!"));
        }
    }
    
    /**
     * Only forgets the viewer, so the next display or update builds a fresh one with its own
     * hyperlink listener.
     */
    public void closeHTMLViewer()
    {
        htmlViewer = null;
    }

    /**
     * Reacts only to ACTIVATED events, i.e. clicks, so hovering a link does nothing. The link's
     * description is its href: "stop" pauses, "start" resumes, and any other value is ignored.
     * Each handled click then refreshes the report so the header shows the opposite link.
     */
    class StatisticsHyperactive implements HyperlinkListener
    {       
        public void hyperlinkUpdate(HyperlinkEvent e)
        {
            if(e.getEventType() ==
                    HyperlinkEvent.EventType.ACTIVATED)
            {
                String s = e.getDescription();
                if(s != null && s.equals("stop"))
                {
                    pauseStatistics(true);
                    updateProjectStatistics();
                }
                else if(s != null && s.equals("start"))
                {
                    pauseStatistics(false);
                    updateProjectStatistics();
                }
            }
        }
    }

    /**
     * Applies a pause or resume in three places: the global preference flag, this view's pause
     * field, and the session timer of the current workflow when one exists. pause must be set
     * before the report is rebuilt, because statsProjectToHTML reads it to choose between the STOP
     * and START links.
     */
    public void pauseStatistics(boolean p)
    {
        AppPreferences.pauseProjectStatistics = p;
        pause = p;
        WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
        Workflow wf = manager.getWorkflow();
        if(wf != null)
            wf.pauseSessionTime(p);
    }
}
