/*
 * Keeps the colours in static fields shared by every painter. The custom flag marks them as not
 * the defaults, and only then does serialize pack the four colours into 24 hex digits, six each,
 * in background, text, link, highlight order.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The colours everything is painted with; AppModel sets them.
 */
public final class Theme {
    /** Colour of the lines the app adds to a chat itself. */
    public static final int AI_MESSAGE = 0x707070;
    public static int backgroundColor;
    public static int textColor;
    public static int linkColor;
    public static int highlightColor;
    /** Blank placeholder for the error icon art. */
    public static Image errorIcon = Image.createImage(12, 12);
    static boolean custom;

    /**
     * The colours as hex text, or null for the default theme.
     */
    public static String serialize() {
        if (!custom) {
            return null;
        }
        int[] colors = {backgroundColor, textColor, linkColor, highlightColor};
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < colors.length; i++) {
            // OR-ing in 0x1000000 adds a seventh digit that substring(1) drops, so each colour
            // keeps its leading zeros: 0x20 becomes 1000020, then 000020.
            text.append(Integer.toHexString(0x1000000 | colors[i]).substring(1));
        }
        return text.toString();
    }
}
