/*
 * Bundles an alert box's text, optional icon and optional sound; text starts empty.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A box shown over the screen until a key is pressed.
 */
public class Notification {
    public String text = "";
    public Image icon;
    public Player sound;
}
