/*
 * Supplies a Swing highlight painter that fills highlighted text with one fixed color.
 */
package melbetix;

import java.awt.Color;

import javax.swing.text.DefaultHighlighter;

public class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {

        public MyHighlightPainter(Color color) {
            // All painting is inherited; a null color falls back to the component's selection
            // color.
            super(color);

        }
    }
