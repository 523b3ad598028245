/*
 * Sizes and paints a field from its text: the label takes the first line, and a box below it holds
 * one line per text line, highlighted when focused. shownText is what gets wrapped and painted, so
 * subclasses can change what shows without touching the stored text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A labelled text field. Keypad keys, and typed characters on a full keyboard, go to
 * MultiTapInput; clear deletes; up and down leave the field.
 */
public class TextInput extends EditableText {
    private String label;
    private final boolean multiLine;

    public TextInput(Container owner) {
        this(owner, "", false);
    }

    /**
     * A multi-line field wraps its text over as many lines as it needs.
     */
    public TextInput(Container owner, String label, boolean multiLine) {
        super(owner);
        this.label = label;
        this.multiLine = multiLine;
        this.padding = 2;
    }

    public final void setLabel(String label) {
        this.label = label;
        DefaultScreen.repaint();
    }

    /**
     * The text as it is painted.
     */
    protected String shownText() {
        return getText();
    }

    private Vector lines() {
        // Multi-line text wraps to the width minus 4 padding, which matches the 2-padding inset on
        // each side where lines are drawn; single-line text is never wrapped.
        Vector lines = this.multiLine ? MainCanvas.wrap(shownText(), this.width - 4 * this.padding) : new Vector();
        // Empty wrapped text gives no lines, so one empty line is added to keep the box one line
        // tall.
        if (lines.isEmpty()) {
            lines.addElement(shownText());
        }
        return lines;
    }

    protected void setSize(int width, int height) {
        // width is set first because lines() wraps against it.
        this.width = width;
        // The given height counts once for the label and once per text line, so three wrapped
        // lines give four times it.
        super.setSize(width, height * (1 + lines().size()));
    }

    protected boolean handleKey(int keyCode) {
        if (keyCode == -8 || keyCode == 8) {
            deleteLast();
            return true;
        }
        // Digits, star and pound always go to MultiTapInput; other positive codes go only when it
        // is enabled, and negative codes never do.
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR
                || keyCode == Canvas.KEY_POUND
                || (MultiTapInput.enabled && keyCode > 0)) {
            MultiTapInput.handleKey(keyCode);
            return true;
        }
        // Unclaimed keys return false so the form can move focus.
        return false;
    }

    public void paint(Graphics g, boolean fullRepaint) {
        Vector lines = lines();
        int lineHeight = MainCanvas.lineHeight();
        g.setFont(MainCanvas.defaultFont);
        g.setColor(Theme.textColor);
        g.drawString(this.label, this.left + this.padding, this.top + this.padding, Graphics.LEFT | Graphics.TOP);
        MainCanvas.drawBackground(g, this.focused ? Theme.highlightColor : Theme.backgroundColor,
                this.left, this.top + lineHeight, this.width, this.height - lineHeight);
        g.setColor(Theme.textColor);
        g.drawRect(this.left, this.top + lineHeight, this.width - 1, this.height - lineHeight - 1);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), this.left + 2 * this.padding,
                    this.top + (i + 1) * lineHeight + this.padding, Graphics.LEFT | Graphics.TOP);
        }
    }
}
