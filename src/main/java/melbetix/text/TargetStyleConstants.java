/*
 * Defines two character attribute keys as private-constructed singleton objects, with static
 * setters and testers; SegmentEditorKit's label view reads the testers when it paints.
 */
package melbetix.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;

/**
 * Character attributes the segment panes paint besides the StyleConstants ones.
 */
public class TargetStyleConstants {

    public static final Object TermBorder = new TargetStyleConstants("termBorder");
    public static final Object ColorUnderline = new TargetStyleConstants("colorUnderline");

    private final String name;

    /**
     * equals is not overridden, so keys match by identity; the name only serves toString.
     */
    private TargetStyleConstants(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static void setTermBorder(MutableAttributeSet a, boolean b) {
        a.addAttribute(TermBorder, b);
    }

    public static boolean isTermBorder(AttributeSet a) {
        // Only Boolean.TRUE gives true; an absent attribute or a false value gives false.
        return Boolean.TRUE.equals(a.getAttribute(TermBorder));
    }

    public static void setColorUnderline(MutableAttributeSet a, boolean b) {
        a.addAttribute(ColorUnderline, b);
    }

    public static boolean isColorUnderline(AttributeSet a) {
        return Boolean.TRUE.equals(a.getAttribute(ColorUnderline));
    }
}
