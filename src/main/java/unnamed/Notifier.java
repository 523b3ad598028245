/*
 * Gathers notices behind static calls. Status text and questions sit in fields that MainCanvas
 * paints and reads, errors and info become alerts, and timed notes become popups. confirm is the
 * one blocking call, and MainCanvas.keyPressed ends it through answer.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import shm.mobile.shmessenger.Main;

/**
 * Notices shown over the screen, questions, vibration and backlight.
 */
public final class Notifier {
    public static boolean locked;
    static boolean soundEnabled;
    static String status;
    static String question;
    private static int answer;
    private static final Object answerLock = new Object();

    /**
     * Shows the text in a box until hideStatus.
     */
    public static void showStatus(String text) {
        status = text;
        DefaultScreen.repaint();
    }

    public static void hideStatus() {
        status = null;
        DefaultScreen.repaint();
    }

    public static void showError(String text) {
        Notification notification = new ErrorSoundAlert();
        notification.text = text;
        MainCanvas.showAlert(notification);
    }

    public static void showInfo(String text) {
        Notification notification = new Notification();
        notification.text = text;
        MainCanvas.showAlert(notification);
    }

    public static void showNote(String text, int time) {
        MainCanvas.showPopup(text, time);
    }

    /**
     * Asks a yes/no question and waits until a soft key answers it: 0 for yes, 1 for no.
     */
    public static int confirm(String text) {
        // Blocks the calling thread until answer runs on another thread, so it must not be called
        // from the thread that delivers key presses.
        synchronized (answerLock) {
            question = text;
            // -1 means no answer yet; the loop also rides out any wake-up that comes before a real
            // answer.
            answer = -1;
            DefaultScreen.repaint();
            while (answer < 0) {
                try {
                    answerLock.wait();
                } catch (InterruptedException ex) {
                    // An interrupt counts as no.
                    answer = 1;
                }
            }
            // The question is cleared before returning so the soft keys and keys go back to the
            // menu or form.
            question = null;
            DefaultScreen.repaint();
            return answer;
        }
    }

    static void answer(int value) {
        synchronized (answerLock) {
            answer = value;
            answerLock.notifyAll();
        }
    }

    public static void vibrate(int time) {
        Display.getDisplay(Main.instance).vibrate(time);
    }

    public static void backlight(int time) {
        Display.getDisplay(Main.instance).flashBacklight(time);
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static MainCanvas getDisplay() {
        return Widget.screenManager;
    }
}
