/*
 * Keeps a text buffer whose last character can stay pending, so a following insert overwrites it
 * instead of appending. commit, deleteLast and setText all end the pending state.
 */
package unnamed;

/**
 * Text that MultiTapInput types into; the last character stays pending, and replaceable, until
 * commit.
 */
public class EditableText extends Widget {
    protected final StringBuffer text = new StringBuffer();
    private boolean pending;

    public EditableText(Container owner) {
        super(owner);
    }

    public final void insert(char c) {
        // For example, insert('a') then insert('b') without a commit leaves "b"; with a commit
        // between them the result is "ab".
        if (this.pending) {
            this.text.setCharAt(this.text.length() - 1, c);
        } else {
            this.text.append(c);
        }
        this.pending = true;
        DefaultScreen.repaint();
    }

    public final void commit() {
        this.pending = false;
    }

    final void deleteLast() {
        // On an empty buffer this only clears the pending state.
        if (this.text.length() > 0) {
            this.text.setLength(this.text.length() - 1);
        }
        this.pending = false;
        DefaultScreen.repaint();
    }

    public final void setText(String text) {
        this.text.setLength(0);
        this.text.append(text);
        // Clears the pending state so the next insert appends after the new text rather than
        // overwriting its last character.
        this.pending = false;
    }

    public final String getText() {
        return this.text.toString();
    }
}
