/*
 * A list line that keeps a checked flag, shows it as a text prefix, and flips it when fired.
 */
package unnamed;

/**
 * A list line with a check box; fire toggles it.
 */
public final class CheckItem extends ListEntry {
    private boolean checked;

    public CheckItem(Container owner, String label) {
        super(owner, label);
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        DefaultScreen.repaint();
    }

    public final String getLabel() {
        return this.label;
    }

    protected final String text() {
        // Renders as "[x] Label" when checked and "[ ] Label" otherwise.
        return (this.checked ? "[x] " : "[ ] ") + this.label;
    }

    protected final void fire() {
        setChecked(!this.checked);
    }
}
