/*
 * Holds the label shown in a menu or on a soft key.
 */
package unnamed;

/**
 * A command of a form, listed in its menu or put on the right soft key.
 */
public final class MenuCommand {
    final String label;

    public MenuCommand(Form owner, String label) {
        this.label = label;
    }
}
