/*
 * The callback a Form calls through runCommand when one of its commands is chosen.
 */
package unnamed;

/**
 * Receives the commands chosen on a form.
 */
public interface CommandHandler {
    void commandAction(MenuCommand command);
}
