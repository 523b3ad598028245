/*
 * Loads one WAV player when the class initializes, and gives each new alert that shared player and
 * the theme's error icon. A load failure is printed and leaves the player null.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ErrorSoundAlert extends Notification {
    private static Player errorSound;

    static {
        try {
            errorSound = Manager.createPlayer(new Object().getClass()
                    .getResourceAsStream("/shm/mobile/shgui/res/snd/sndError.wav"),
                    "audio/x-wav");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ErrorSoundAlert() {
        this.sound = errorSound;
        this.icon = Theme.errorIcon;
    }
}
