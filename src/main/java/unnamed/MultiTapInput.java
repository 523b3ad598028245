/*
 * Turns key presses into characters for the current EditableText target, using static state shared
 * by all callers. When enabled is set, positive key codes are inserted directly as characters.
 * Otherwise each press of a digit key inserts the next character of that key's table, and a
 * different key, or the same key after 700 ms, first calls commit on the target. '*' opens the
 * symbol picker, and '#' and code 19 step the mode through 0 lowercase, 1 one capital, 2 capitals
 * and 3 digits. initialize must run before setTarget or handleKey, because both restart the timer
 * it creates.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class MultiTapInput extends Thread {
    public static boolean enabled = false;
    /**
     * Each table lists a key's characters in press order, ending with its digit. Example: pressing
     * 2 four times gives a, b, c, then 2, and a fifth press wraps back to a.
     */
    private static final char[] abcKeys = new char[] { 'a', 'b', 'c', '2' };
    private static final char[] defKeys = new char[] { 'd', 'e', 'f', '3' };
    private static final char[] ghiKeys = new char[] { 'g', 'h', 'i', '4' };
    private static final char[] jklKeys = new char[] { 'j', 'k', 'l', '5' };
    private static final char[] mnoKeys = new char[] { 'm', 'n', 'o', '6' };
    private static final char[] pqrsKeys = new char[] { 'p', 'q', 'r', 's', '7' };
    private static final char[] tuvKeys = new char[] { 't', 'u', 'v', '8' };
    private static final char[] wxyzKeys = new char[] { 'w', 'x', 'y', 'z', '9' };
    private static final char[] spaceKeys = new char[] { ' ', '0' };
    private static final char[] symbolKeys = new char[] { '.', ',', '?', '!', '1', '@', '-', '=', ':', ')', '(', '_' };
    protected static EditableText inputTarget = null;
    private static int lastKey;
    protected static long lastKeyTime;
    /**
     * Counts repeats of lastKey within the timing window; it indexes the key's table and is reset
     * to 0 when it runs past the end.
     */
    private static byte pressCount;
    private static InputTimer timeout;
    private static SymbolPicker symbolPicker;
    protected static boolean shiftOn = false;
    protected static boolean multiTapActive = false;
    /**
     * 0 is lowercase, 1 is one capital then lowercase, 2 is capitals and 3 is digits only; setMode
     * sets it.
     */
    protected static int inputMode = 0;

    public static void initialize() {
        symbolPicker = new SymbolPicker();
        timeout = new InputTimer();
        timeout.start();
    }

    public static synchronized void handleKey(int keyCode) {
        // full keyboard: characters arrive directly
        if (enabled && keyCode > 0 && keyCode != -6 && keyCode != -7) {
            // Numeric mode accepts only '0' to '9'.
            if (inputMode == 3 &&
                    (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9)) {
                return;
            }

            // A '@' typed on a full keyboard opens the symbol picker instead of being inserted.
            if ((char) keyCode == '@') {
                inputTarget.commit();
                symbolPicker.open(inputTarget);
                return;
            }

            // In capitals mode the typed character is upper-cased; mode 1 has no effect on
            // full-keyboard input.
            inputTarget.insert(inputMode == 2
                    ? Character.toUpperCase((char) keyCode)
                    : (char) keyCode);
            inputTarget.commit();
            timeout.restart();
            return;
        }

        // '*' opens the symbol picker.
        if (keyCode == Canvas.KEY_STAR) {
            inputTarget.commit();
            symbolPicker.open(inputTarget);
            return;
        }

        // '#' and code 19 fall through to the mode switch at the end.
        if (keyCode != Canvas.KEY_POUND && keyCode != 19) {
            if (inputMode == 3 &&
                    keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                inputTarget.insert((char) keyCode);
                inputTarget.commit();
                timeout.restart();
                return;
            }

            long timeNow = System.currentTimeMillis();

            // A repeat of the same key within 700 ms advances through its table. Any other key, or
            // the same key after the window, commits the pending character and starts again at the
            // first entry.
            if (lastKey == keyCode && timeNow - lastKeyTime < 700L) {
                ++pressCount;
            } else {
                // In mode 1, once a letter has been produced, the next new key drops back to
                // lowercase, so only one capital is typed.
                if (inputMode == 1 && multiTapActive) {
                    inputMode = 0;
                    shiftOn = false;
                }

                inputTarget.commit();
                pressCount = 0;
            }

            // The time is taken after the branch, so every press, repeated or not, restarts the
            // 700 ms window.
            lastKeyTime = System.currentTimeMillis();
            timeout.restart();
            if (inputTarget == null) return;
            multiTapActive = true;
            switch (keyCode) {
                case Canvas.KEY_NUM1:
                    // Each case wraps pressCount to 0 once it reaches the table length; keys 1 and
                    // 0 ignore shiftOn.
                    if (pressCount >= symbolKeys.length) pressCount = 0;

                    inputTarget.insert(symbolKeys[pressCount]);
                    break;
                case Canvas.KEY_NUM2:
                    if (pressCount >= abcKeys.length) pressCount = 0;

                    inputTarget.insert(shiftOn
                            ? Character.toUpperCase(abcKeys[pressCount])
                            : abcKeys[pressCount]);
                    break;
                case Canvas.KEY_NUM3:
                    if (pressCount >= defKeys.length) pressCount = 0;

                    inputTarget.insert(shiftOn
                            ? Character.toUpperCase(defKeys[pressCount])
                            : defKeys[pressCount]);
                    break;
                case Canvas.KEY_NUM4:
                    if (pressCount >= ghiKeys.length) pressCount = 0;

                    inputTarget.insert(shiftOn
                            ? Character.toUpperCase(ghiKeys[pressCount])
                            : ghiKeys[pressCount]);
                    break;
                case Canvas.KEY_NUM5:
                    if (pressCount >= jklKeys.length) pressCount = 0;

                    inputTarget.insert(shiftOn
                            ? Character.toUpperCase(jklKeys[pressCount])
                            : jklKeys[pressCount]);
                    break;
                case Canvas.KEY_NUM6:
                    if (pressCount >= mnoKeys.length) pressCount = 0;

                    inputTarget.insert(shiftOn
                            ? Character.toUpperCase(mnoKeys[pressCount])
                            : mnoKeys[pressCount]);
                    break;
                case Canvas.KEY_NUM7:
                    if (pressCount >= pqrsKeys.length) pressCount = 0;

                    inputTarget.insert(shiftOn
                            ? Character.toUpperCase(pqrsKeys[pressCount])
                            : pqrsKeys[pressCount]);
                    break;
                case Canvas.KEY_NUM8:
                    if (pressCount >= tuvKeys.length) pressCount = 0;

                    inputTarget.insert(shiftOn
                            ? Character.toUpperCase(tuvKeys[pressCount])
                            : tuvKeys[pressCount]);
                    break;
                case Canvas.KEY_NUM9:
                    if (pressCount >= wxyzKeys.length) pressCount = 0;

                    inputTarget.insert(shiftOn
                            ? Character.toUpperCase(wxyzKeys[pressCount])
                            : wxyzKeys[pressCount]);
                    break;
                case Canvas.KEY_NUM0:
                    if (pressCount >= spaceKeys.length) pressCount = 0;

                    inputTarget.insert(spaceKeys[pressCount]);
            }

            lastKey = keyCode;
            return;
        }

        inputTarget.commit();
        // The mode steps 0, 1, 2, 3 and then back to 0, and setMode shows a popup for the new
        // mode.
        ++inputMode;

        if (inputMode > 3) {
            inputMode = 0;
        }

        setMode(inputMode, true);
    }

    protected static void setTarget(EditableText inputField) {
        // Moving to a new field resets to lowercase with no pending multi-tap state.
        inputTarget = inputField;
        inputMode = 0;
        multiTapActive = false;
        shiftOn = false;
        timeout.restart();
    }

    static void resetPress() {
        // Zeroing the time makes the next press of the same key count as a new press rather than a
        // repeat.
        lastKeyTime = 0L;
        timeout.restart();
    }

    public static void setMode(int mode, boolean showAlert) {
        switch (mode) {
            case 0:
                shiftOn = false;
                inputMode = 0;

                if (showAlert) {
                    MainCanvas.showPopup("abc", 1000);
                }
                break;
            case 1:
                shiftOn = true;
                inputMode = 1;
                // Clearing multiTapActive keeps the first key typed in this mode a capital;
                // handleKey switches back to mode 0 on the following new key.
                multiTapActive = false;

                if (showAlert) {
                    MainCanvas.showPopup("Abc", 1000);
                }
                break;
            case 2:
                shiftOn = true;
                inputMode = 2;

                if (showAlert) {
                    MainCanvas.showPopup("ABC", 1000);
                }
                break;
            case 3:
                shiftOn = false;
                inputMode = 3;

                if (showAlert) {
                    MainCanvas.showPopup("123", 1000);
                }
        }
    }
}
