/*
 * Masks the field: TextInput wraps, sizes and paints the stars, so only the text's length shows.
 */
package unnamed;

/**
 * A text field that shows a '*' for each character.
 */
public final class PasswordInput extends TextInput {
    public PasswordInput(Container owner) {
        super(owner);
    }

    protected final String shownText() {
        StringBuffer stars = new StringBuffer();
        for (int i = getText().length(); i > 0; i--) {
            stars.append('*');
        }
        return stars.toString();
    }
}
