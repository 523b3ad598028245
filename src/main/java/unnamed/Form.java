/*
 * Lays out its items top to bottom below a title bar, keeps one focus index, and scrolls so the
 * focused item stays between the title line and a bottom line of the same height. handleKey gives
 * the soft keys first claim, then the focused item, then focus movement. setFocus only sets
 * focusMoved, and the next layout uses it to adjust scroll. paintAll lays out, paints the
 * background, paints the items clipped to the middle area, then draws the title bar over them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen: a title bar and its items top to bottom. Up and down move the focus, the left soft
 * key opens the menu of its commands, the right soft key runs its cancel command.
 */
public class Form extends Container {
    /**
     * The full height the form was given; the item area is this minus one line at the top and one
     * at the bottom.
     */
    protected int visibleHeight;
    private final FormLayout layout;
    private final Vector items = new Vector();
    final Vector commands = new Vector();
    MenuCommand cancelCommand;
    private CommandHandler listener;
    private String title = "";
    /**
     * -1 means nothing has the focus.
     */
    int focusIndex = -1;
    /**
     * The pixel offset of the content; moveFocus keeps it between 0 and the overflow of the
     * content.
     */
    private int scroll;
    /**
     * Measured on every layout and used by moveFocus to limit scrolling.
     */
    private int contentHeight;
    /**
     * Set by setFocus and cleared by layout once the focused item is in view.
     */
    private boolean focusMoved;

    public Form(Container parent, FormLayout layout) {
        super(parent);
        this.layout = layout;
    }

    public final void setTitle(String title) {
        this.title = title;
        DefaultScreen.repaint();
    }

    public final void setHorizontalGap(int gap) {
        this.layout.horizontalGap = gap;
    }

    public final void setVerticalGap(int gap) {
        this.layout.verticalGap = gap;
    }

    public final void append(Widget item) {
        this.items.addElement(item);
        // The first focusable item added takes the focus.
        if (this.focusIndex < 0 && item.focusable) {
            setFocus(this.items.size() - 1);
        }
        DefaultScreen.repaint();
    }

    public final void removeItem(int index) {
        ((Widget) this.items.elementAt(index)).focused = false;
        this.items.removeElementAt(index);
        // Shifts the index so the same item stays focused; removing the focused item leaves
        // nothing focused.
        if (index < this.focusIndex) {
            this.focusIndex--;
        } else if (index == this.focusIndex) {
            this.focusIndex = -1;
        }
        DefaultScreen.repaint();
    }

    public final Vector getItems() {
        return this.items;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final void setFocusedItem(Widget item) {
        // An item not on the form gives index -1, which clears the focus.
        setFocus(this.items.indexOf(item));
    }

    public final void addCommand(MenuCommand command) {
        this.commands.addElement(command);
    }

    public final void setCancelCommand(MenuCommand command) {
        this.cancelCommand = command;
    }

    public final void setCommandListener(CommandHandler listener) {
        this.listener = listener;
    }

    final void runCommand(MenuCommand command) {
        if (this.listener != null) {
            this.listener.commandAction(command);
        }
    }

    /**
     * The focused text field becomes the target of MultiTapInput.
     */
    final void setFocus(int index) {
        // Clears the old item's flag first, since only one item may show as focused.
        if (this.focusIndex >= 0 && this.focusIndex < this.items.size()) {
            ((Widget) this.items.elementAt(this.focusIndex)).focused = false;
        }
        this.focusIndex = index;
        if (index >= 0) {
            Widget item = (Widget) this.items.elementAt(index);
            item.focused = true;
            if (item instanceof EditableText) {
                MultiTapInput.setTarget((EditableText) item);
            }
        }
        // Asks the next layout to scroll the new focus into view.
        this.focusMoved = true;
        DefaultScreen.repaint();
    }

    protected void setSize(int width, int height) {
        super.setSize(width, height);
        this.visibleHeight = height;
    }

    protected boolean handleKey(int keyCode) {
        // Both soft keys are always consumed, even when there is no menu or cancel command to run.
        if (keyCode == -6) {
            if (!this.commands.isEmpty()) {
                Widget.screenManager.openMenu(this);
            }
            return true;
        }
        if (keyCode == -7) {
            if (this.cancelCommand != null) {
                runCommand(this.cancelCommand);
            }
            return true;
        }
        // The focused item gets the key before focus movement, so an item that handles up or down
        // keeps them.
        if (this.focusIndex >= 0 && ((Widget) this.items.elementAt(this.focusIndex)).handleKey(keyCode)) {
            return true;
        }
        return moveFocus(keyCode);
    }

    protected boolean handleKeyRepeat(int keyCode) {
        if (this.focusIndex >= 0 && ((Widget) this.items.elementAt(this.focusIndex)).handleKeyRepeat(keyCode)) {
            return true;
        }
        return moveFocus(keyCode);
    }

    /**
     * Moves the focus to the next focusable item up or down; with none left it scrolls a line.
     */
    private boolean moveFocus(int keyCode) {
        // -1 and -38 step up, -2 and -39 step down, and any other key is left unhandled.
        int step = (keyCode == -1 || keyCode == -38) ? -1 : (keyCode == -2 || keyCode == -39) ? 1 : 0;
        if (step == 0) {
            return false;
        }
        // With no focus, a downward search starts at item 0, while an upward one stops at once and
        // scrolls.
        for (int i = this.focusIndex + step; i >= 0 && i < this.items.size(); i += step) {
            if (((Widget) this.items.elementAt(i)).focusable) {
                setFocus(i);
                return true;
            }
        }
        int area = this.visibleHeight - 2 * MainCanvas.lineHeight();
        // For example, with a line height of 20, a visible height of 200 and a content height of
        // 300, the area is 160 and scroll stays within 0 to 140; shorter content pins it at 0.
        this.scroll = Math.max(0, Math.min(this.scroll + step * MainCanvas.lineHeight(), this.contentHeight - area));
        DefaultScreen.repaint();
        return true;
    }

    /**
     * Places the items under the title; after a focus move it scrolls the focused one into view.
     */
    private void layout(int lineHeight) {
        int areaTop = this.top + lineHeight;
        int areaBottom = this.top + this.visibleHeight - lineHeight;
        // The second pass only runs when the first found the new focus out of view and changed
        // scroll; it lays the items out again at the new offset.
        for (int pass = 0; pass < 2; pass++) {
            int y = areaTop - this.scroll;
            for (int i = 0; i < this.items.size(); i++) {
                Widget item = (Widget) this.items.elementAt(i);
                // Every item is offered the width minus both gaps and one line of height, and y
                // advances by the height the item ends up with.
                item.setSize(this.width - 2 * this.layout.horizontalGap, lineHeight);
                item.adjustPosition(this.left + this.layout.horizontalGap, y);
                y += item.height + this.layout.verticalGap;
            }
            // The total height of the items and their gaps, independent of the scroll offset.
            this.contentHeight = y + this.scroll - areaTop;
            if (!this.focusMoved || this.focusIndex < 0) {
                return;
            }
            this.focusMoved = false;
            Widget item = (Widget) this.items.elementAt(this.focusIndex);
            if (item.top + item.height > areaBottom) {
                // Scrolls down just enough to show the item's bottom, but never past its top. For
                // example, with areaTop 20 and areaBottom 180, an item at 170 that is 20 high
                // moves scroll by 10.
                this.scroll += Math.min(item.top + item.height - areaBottom, item.top - areaTop);
            } else if (item.top < areaTop) {
                this.scroll -= areaTop - item.top;
            } else {
                return;
            }
        }
    }

    protected void paintContent(Graphics g) {
        MainCanvas.drawBackground(g, Theme.backgroundColor, this.left, this.top, this.width, this.height);
    }

    public void paintAll(Graphics g, boolean fullRepaint) {
        int lineHeight = MainCanvas.lineHeight();
        layout(lineHeight);
        paintContent(g);
        // Clips to the area between the title and the bottom line, so scrolled items cannot draw
        // over either.
        g.setClip(this.left, this.top + lineHeight, this.width, this.visibleHeight - 2 * lineHeight);
        for (int i = 0; i < this.items.size(); i++) {
            ((Widget) this.items.elementAt(i)).paint(g, fullRepaint);
        }
        // The title bar is drawn after the items, with the full-screen clip restored, so it always
        // sits on top.
        g.setClip(0, 0, Widget.screenManager.getWidth(), Widget.screenManager.getHeight());
        MainCanvas.drawBackground(g, Theme.highlightColor, this.left, this.top, this.width, lineHeight);
        g.setFont(MainCanvas.defaultFont);
        g.setColor(Theme.textColor);
        g.drawString(this.title, this.left + 2, this.top + 2, Graphics.LEFT | Graphics.TOP);
    }
}
