/*
 * Plain data holder for one run of chat text; construction leaves every field at its default.
 */
package unnamed;

/**
 * A run of text in a ChatTextView, placed at x, y and ending on the line above bottom.
 */
final class TextSegment {
    StringBuffer text;
    boolean isLink;
    int color;
    int x;
    int y;
    int bottom;

    TextSegment(ChatTextView owner) {
    }
}
