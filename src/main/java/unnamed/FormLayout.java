/*
 * Holds a form's horizontal and vertical gaps, both starting at 2.
 */
package unnamed;

/**
 * The gaps a form keeps around and between its items.
 */
public final class FormLayout {
    int horizontalGap = 2;
    int verticalGap = 2;
}
