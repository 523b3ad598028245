/*
 * Paints a focusable line: a highlight when focused, then the icon if there is one, then text() in
 * the normal or the disabled colour. The select keys call fire, which subclasses override with
 * their action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One line of a list with an optional icon; fire runs its action. Disabled entries are grey.
 */
public class ListEntry extends Widget {
    public Image icon;
    protected String label;
    protected boolean enabled = true;

    public ListEntry(Container owner, String label) {
        super(owner);
        this.label = label;
        this.padding = 2;
    }

    public final void setLabel(String label) {
        this.label = label;
        DefaultScreen.repaint();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        DefaultScreen.repaint();
    }

    /**
     * The text painted on the line.
     */
    protected String text() {
        return this.label;
    }

    protected void fire() {
    }

    protected void setSize(int width, int height) {
        // The line grows to fit the icon with one pixel above and below it; an icon shorter than
        // that leaves the given height.
        super.setSize(width, this.icon == null ? height : Math.max(height, this.icon.getHeight() + 2));
    }

    protected boolean handleKey(int keyCode) {
        // Only key codes -5 and -42 fire; every other key returns false so the form can use it.
        if (keyCode == -5 || keyCode == -42) {
            fire();
            return true;
        }
        return false;
    }

    public void paint(Graphics g, boolean fullRepaint) {
        int x = this.left + this.padding;
        if (this.focused) {
            MainCanvas.drawBackground(g, Theme.highlightColor, this.left, this.top, this.width, this.height);
        }
        if (this.icon != null) {
            g.drawImage(this.icon, x, this.top + 1, Graphics.LEFT | Graphics.TOP);
            // The text starts 2 past the icon's right edge.
            x += this.icon.getWidth() + 2;
        }
        g.setFont(MainCanvas.defaultFont);
        g.setColor(this.enabled ? Theme.textColor : Theme.AI_MESSAGE);
        g.drawString(text(), x, this.top + this.padding, Graphics.LEFT | Graphics.TOP);
    }
}
