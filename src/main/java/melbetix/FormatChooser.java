/*
 * Maps between three index-aligned tables of input formats: user-facing labels (formatType),
 * internal data-type codes (dataType) and regular expressions (regExps). The lookup methods search
 * one table linearly, ignoring case, and return the entry at the same index from another; when
 * nothing matches they echo the argument back. getDataTypeForExtension picks a code from a file
 * extension and lets AppPreferences.format refine it. getFilterOptions and
 * isSupportedPreviewFormat are standalone helpers.
 */
package melbetix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class chooses the file reader to invoke for reading the file. In case of
 * Text it also maps the type of format chosen to the regular expression for
 * cleaning.
 *
 */
public class FormatChooser {

    /**
     * These empty patterns are placed into regExps when the class initialises, so assigning a new
     * value to one of these fields later leaves the array entry unchanged.
     */
    static String textFormat = "";
    static String javaPropsFormat = "";
    static String macStringsFormat = "";
    static String stringResourceHeaderFormat = "";
    static String imageFormat = "";

    // XML/HTML format with tags in source
    static String xhtmlTagsFormat = "(>\\s+<[/]*)|(</)|(/>)|[<>]";

    static String xmlFormat = "<[^>]*>";

    // excel: phonetic runs and tags
    static String excelFormat = "<rPh.+?</rPh>|<[^>]*>";

    /**
     * Matches a:tableStyleId, c:numRef, p:timing and c:f elements together with their content,
     * plus a:buChar tags. Any other single tag is matched last.
     */
    static String powerPointFormat = "<a:tableStyleId>.+?</a:tableStyleId>|<c:numRef>.+?</c:numRef>|<p:timing>.+?</p:timing>|<c:f>.+?</c:f>|<a:buChar.+?/>|<[^>]*>";

    // for preprocessed xml format which contains tags as XML attributes
    static String taggedXMLFormat = "(<[^>]*>)|(&lt;.+?&gt;)";

    // for XML offline translation
    static String xmlTransitFormat = "<Seg.+?</Seg>";

    /**
     * The first alternative matches a backslash before an angle bracket, as in "\<". The second
     * matches a tag that contains inner tags: "<x<y>z>" is matched whole, because the repeated
     * group consumes "<y>" before the final ">" closes it.
     */
    static String taggedFormat = "(\\\\[<>])|(<.*?(<.*?>.*?)*>+)";

    static String ooFormat = "<text:table-of-content([^<]*[<]*[^>]*[>])*?[^<]*</text:table-of-content>|<office:annotation .*?</office:annotation>|<officeooo:annotation .*?</officeooo:annotation>|<number:currency-style.*?</number:currency-style>|<text:deletion>.*?</text:deletion>|<[^>]*>";

    static String iworkFormat = "<sf:ghost-text.+?>.+?</sf:ghost-text.+?>|<[^>]*>";

    /**
     * The "[ >]" after script or style requires a space or ">" next. Longer tag names that start
     * with those letters therefore fall to the generic rule.
     */
    static String htmlFormat = "<script[ >].+?</script>|<style[ >].+?</style>|<[^>]*>";

    /**
     * "\A.+?<w:body>" matches from the input start through the body tag. The pkg:part alternative
     * runs from a part named /word/ followed by t or s to the input end (\z). The listed binary,
     * field, deletion, fallback and drawing elements match whole; other tags match one at a time.
     */
    static String wordMLFormat = "(\\A.+?<w:body>)|(<pkg:part pkg:name=\"/word/[ts].+?\\z)|<w:binData[^<]*</w:binData>|<w:fldData[^<]*</w:fldData>|<w:instrText[^<]*</w:instrText>|<w:del .*?</w:del>|<mc:Fallback>.*?</mc:Fallback>|<pic:pic.*?</pic:pic>|<wp14:.*?</wp14:[^>]*>|<wp:Position.*?</wp:Position[^>]*>|<[^>]*>";

    static String wordMLFormatUncleaned = "#" + wordMLFormat;

    static String ooFormatUncleaned = "#" + ooFormat;

    /**
     * Matches a TEXT, MTEXT, ATTRIB or ATTDEF line, the single line after it, and a following "
     * 0" line. Each line must end in a literal CRLF, so LF-only files do not match.
     */
    static String autoCadFormat = "^([M]?TEXT|ATTRIB|ATTDEF)\r\n.+?\r\n  0\r\n";

    static String indesignINXFormat = "<pcnt>c_.+?</pcnt>";

    static String indesignIDMLFormat = "<Content>.*?</Content>";
    static String framemakerMIFFormat = "(<TextFlow .+?> # end of TextFlow)|(<Tbl .+?> # end of Tbl\\s)";

    static String resXFormat = "<data.+?</data>";
    static String SVGFormat = "<text.+?</text>";

    /**
     * Matches a subtitle number line and the line after it, either at ^ or after a blank line; \r*
     * accepts LF as well as CRLF. In "1\n00:00:01,000 --> 00:00:02,000\nHi\n" the match is the
     * first two lines, leaving "Hi".
     */
    static String SRTFormat = "^\\d+\r*\n.+?\r*\n|\r*\n\r*\n\\d+\r*\n.+?\r*\n";

    /**
     * The index of each label is the key into dataType and regExps, so all three arrays must be
     * edited in the same positions.
     */
    public static String[] formatType = {"Text (*.txt)",
        "LibreOffice (*.odt/ods/odp/odg)",
        "Ms Word (*.docx/xml)",
        "Ms Word OCR (*.docx/xml)",
        "Ms Excel (*.xlsx)",
        "Ms PowerPoint (*.pptx)",
        "iWork (*.pages/key/numbers)",
        "PO Format (*.po)",
        "XML",
        "HTML",
        "XML/HTML with tags",
        "Abiword (*.abw)",
        "Ms Word Uncleaned (*.docx/xml)",
        "LibreOffice Uncleaned (*.odt)",
        "AutoCAD (*.dxf)",
        "Indesign (*.inx)",
        "Indesign (*.idml)",
        "Framemaker (*.mif)",
        "Subtitles (*.srt)",
        "Subtitles (*.itt)",
        "Java Properties (*.properties)",
        "Windows .NET Resources (*.resx)",
        "Mac String Resources (*.strings)",
        "String resource header (*.loc)",
        "DTP Tagged Text",
        "Tagged Ms Excel (*.xlsx)",
        "Transit XML File",
        "Vector Image (*.svg)",
        "Image (.*jpg/gif/bmp/png) or Paper"
    };

    // data types, in the same order as formatType
    public static String[] dataType = {"plaintext",
        "x-openoffice",
        "x-docx/xml",
        "x-docx_ocr",
        "x-xlsx",
        "x-pptx",
        "x-iwork",
        "x-po",
        "xml",
        "x-html",
        "x-xhtml_tags",
        "x-abiword",
        "x-docx/xml_unclean",
        "x-openoffice_unclean",
        "x-dxf",
        "x-inx",
        "x-idml",
        "x-mif",
        "x-subtitles_srt",
        "x-subtitles_itt",
        "x-java_properties",
        "x-windows_resx",
        "x-mac_strings",
        "x-string_resource_header",
        "x-taggedtext",
        "x-tagged_xlsx",
        "x-transit_xml",
        "x-image_svg",
        "x-image"
    };

    /**
     * Aligned with formatType by position. Ms Word OCR reuses wordMLFormat, Abiword and Subtitles
     * (*.itt) reuse xmlFormat, and PO Format has an inline empty pattern.
     */
    public static String[] regExps = {textFormat,
        ooFormat,
        wordMLFormat,
        wordMLFormat,
        excelFormat,
        powerPointFormat,
        iworkFormat,
        "",
        xmlFormat,
        htmlFormat,
        xhtmlTagsFormat,
        xmlFormat,
        wordMLFormatUncleaned,
        ooFormatUncleaned,
        autoCadFormat,
        indesignINXFormat,
        indesignIDMLFormat,
        framemakerMIFFormat,
        SRTFormat,
        xmlFormat,
        javaPropsFormat,
        resXFormat,
        macStringsFormat,
        stringResourceHeaderFormat,
        taggedFormat,
        taggedXMLFormat,
        xmlTransitFormat,
        SVGFormat,
        imageFormat
    };

    /**
     * Maps a label to its pattern. For example, "html" finds index 9 and returns htmlFormat. An
     * unknown argument comes back unchanged, and null matches nothing and is returned as null.
     */
    public static String getFormatRegEx(String ftype) {
        String s;
        int index = -1;
        for (int i = 0; i < formatType.length; i++) {
            String string = formatType[i];
            if (string.equalsIgnoreCase(ftype)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            s = regExps[index];
        } else {
            s = ftype;
        }
        return s;
    }

    /**
     * Reverse lookup from code to label: "x-po" gives "PO Format (*.po)". Unknown codes are
     * returned as given.
     */
    public static String getFormatType(String dtype) {
        String s;
        int index = -1;
        for (int i = 0; i < dataType.length; i++) {
            String string = dataType[i];
            if (string.equalsIgnoreCase(dtype)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            s = formatType[index];
        } else {
            s = dtype;
        }
        return s;
    }

    public static String getDataType(String ftype) {
        String s;
        int index = -1;
        for (int i = 0; i < formatType.length; i++) {
            String string = formatType[i];
            if (string.equalsIgnoreCase(ftype)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            s = dataType[index];

        } else {
            s = ftype;
        }
        return s;
    }

    /**
     * Expects the extension with its leading dot and compares case-sensitively, so ".DOCX" falls
     * to the tail below. For shared extensions, AppPreferences.format chooses the variant: ".xml"
     * with "XML/HTML with tags" selected gives "x-xhtml_tags". A null ext throws
     * NullPointerException.
     */
    public static String getDataTypeForExtension(String ext) {
        if (ext.equals(".odt") || ext.equals(".ods") || ext.equals(".odp") || ext.equals(".odg") || ext.equals(".sxw")) {
            if (AppPreferences.format != null && AppPreferences.format.equals("LibreOffice Uncleaned (*.odt)")) {
                return "x-openoffice_unclean";
            }
            return "x-openoffice";
        } else if (ext.equals(".docx") || ext.equals(".docm")) {
            if (AppPreferences.format != null && AppPreferences.format.equals("Ms Word Uncleaned (*.docx/xml)")) {
                return "x-docx/xml_unclean";
            } else if (AppPreferences.format != null && AppPreferences.format.equals("Ms Word OCR (*.docx/xml)")) {
                return "x-docx_ocr";
            }
            return "x-docx/xml";
        } else if (ext.equals(".xlsx") || ext.equals(".xlsm")) {
            if (AppPreferences.format != null && AppPreferences.format.equals("Tagged Ms Excel (*.xlsx)")) {
                return "x-tagged_xlsx";
            }
            return "x-xlsx";
        } else if (ext.equals(".pptx")) {
            return "x-pptx";
        } else if (ext.equals(".pages") || ext.equals(".numbers") || ext.equals(".key")) {
            return "x-iwork";
        } else if (ext.equals(".xml")) {
            if (AppPreferences.format != null && AppPreferences.format.equals("Ms Word (*.docx/xml)")) {
                return "x-docx/xml";
            } else if (AppPreferences.format != null && AppPreferences.format.equals("XML/HTML with tags")) {
                return "x-xhtml_tags";
            }
            return "xml";
        } else if (ext.equals(".html") || ext.equals(".htm") || ext.equals(".xhtml")) {
            if (AppPreferences.format != null && AppPreferences.format.equals("XML/HTML with tags")) {
                return "x-xhtml_tags";
            }
            return "x-html";
        } else if (ext.equals(".po")) {
            return "x-po";
        } else if (ext.equals(".abw")) {
            return "x-abiword";
        } else if (ext.equals(".dxf")) {
            return "x-dxf";
        } else if (ext.equals(".inx")) {
            return "x-inx";
        } else if (ext.equals(".idml")) {
            return "x-idml";
        } else if (ext.equals(".mif")) {
            return "x-mif";
        } else if (ext.equals(".srt")) {
            return "x-subtitles_srt";
        } else if (ext.equals(".itt")) {
            return "x-subtitles_itt";
        } else if (ext.equals(".properties")) {
            return "x-java_properties";
        } else if (ext.equals(".resx")) {
            return "x-windows_resx";
        } else if (ext.equals(".strings")) {
            return "x-mac_strings";
        } else if (ext.equals(".loc")) {
            return "x-string_resource_header";
        } else if (ext.equals(".gif") || ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".png") || ext.equals(".bmp") || ext.equals(".tif") || ext.equals(".tiff")) {
            return "x-image";
        } else if (ext.equals(".svg")) {
            return "x-image_svg";
        } else if (ext.equals(".txt")) {
            return "plaintext";
        }
        // Only extensions not listed above arrive here. The preference can still force tagged-text
        // or Transit handling; otherwise the result is "x-auto".
        if (AppPreferences.format != null && AppPreferences.format.equals("DTP Tagged Text")) {
            return "x-taggedtext";
        } else if (AppPreferences.format != null && AppPreferences.format.equals("Transit XML File")) {
            return "x-transit_xml";
        } else {
            return "x-auto";
        }
    }

    /**
     * The LinkedHashMap keeps options in insertion order. Excel labels get empty-string column
     * settings and a Boolean false for NoSegmentation, and AutoCAD gets an empty Layers value. Any
     * other label gets an empty map, while a null format throws.
     */
    public static Map getFilterOptions(String format) {
        Map map = new LinkedHashMap();
        if (format.equals("Ms Excel (*.xlsx)") || format.equals("Tagged Ms Excel (*.xlsx)")) {
            map.put("filter:ImportSourceColumn", "");
            map.put("filter:ImportTargetColumn", "");
            map.put("filter:ImportNotesColumn", "");
            map.put("filter:ExportColumn", "");
            map.put("filter:NoSegmentation", false);
        } else if (format.equals("AutoCAD (*.dxf)")) {
            map.put("filter:Layers", "");
        }
        return map;
    }

    /**
     * Only the text from the last dot on is tested. Since it holds exactly one dot, each endsWith
     * acts as an exact, case-sensitive match: "a.docx" is true, while "a.DOCX" and names without a
     * dot are false.
     */
    public static boolean isSupportedPreviewFormat(String s) {
        boolean supp = false;
        int i = s.lastIndexOf('.');
        if (i != -1) {
            s = s.substring(i);
            if (s.endsWith(".docx") || s.endsWith(".xlsx") || s.endsWith(".pptx") || s.endsWith(".odt") || s.endsWith(".ods") || s.endsWith(".odp") || s.endsWith(".odg") || s.endsWith(".html") || s.endsWith(".xml") || s.endsWith(".txt")) {
                supp = true;
            }
        }
        return supp;
    }
}
