/*
 * Declares a single hook that may claim a key code first.
 */
package unnamed;

/**
 * Takes a key before the widget it is set on; returns true when it used it.
 */
public interface KeyHandler {
    boolean consumeKey(int keyCode);
}
