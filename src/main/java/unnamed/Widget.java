/*
 * Widgets keep their own bounds, spacing and focus flags, and subclasses override paint and the
 * key hooks, whose defaults paint nothing and return false for every key. setSize records the size
 * and sets laidOut, while adjustPosition only moves the top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every item painted on the MainCanvas; its owner is the container that lays it out.
 */
public class Widget {
    /**
     * One canvas shared by every widget; the tests reach the current screen through it.
     */
    public static MainCanvas screenManager;
    protected final Object lock = new Object();
    protected final Container owner;
    protected int left;
    protected int top;
    protected int width;
    protected int height;
    protected int margin;
    protected int padding;
    protected boolean focused;
    protected boolean laidOut;
    protected boolean focusable = true;
    protected KeyHandler keyHandler;

    public Widget(Container owner) {
        this.owner = owner;
    }

    protected void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.laidOut = true;
    }

    public void paint(Graphics g, boolean fullRepaint) {
    }

    protected boolean handleKey(int keyCode) {
        return false;
    }

    protected boolean handleKeyRepeat(int keyCode) {
        return false;
    }

    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    protected void adjustPosition(int x, int y) {
        this.left = x;
        this.top = y;
    }
}
