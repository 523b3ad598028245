/*
 * Holds one image and the x, y it is drawn at.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image in a ChatTextView, placed at x, y.
 */
final class ImageSegment {
    Image image;
    int x;
    int y;

    ImageSegment(ChatTextView owner) {
    }
}
