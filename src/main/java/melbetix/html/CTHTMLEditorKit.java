package melbetix.html;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The HTML editor kit of the program's HTML panes.
 */
public class CTHTMLEditorKit extends HTMLEditorKit {
}
