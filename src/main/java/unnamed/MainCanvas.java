/*
 * Runs the whole screen on one canvas. Forms passed to show sit in a stack, and only the top one
 * is sized, laid out and painted; paintOverlay then draws the clock, the soft-key bar, an open
 * menu and any status, popup, alert or question box. Each key press goes to the first claimant in
 * the order question, alert, menu, top form, and every press repaints. A KeyRepeatThread turns a
 * held key into handleKeyRepeat calls on the top form. Popups and alerts live in static fields, so
 * other classes can raise them without a canvas reference.
 */
package unnamed;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shm.mobile.shmessenger.Main;

/**
 * The one canvas: it shows the top of a stack of forms, and over it the clock, the soft keys, the
 * menu and the notices.
 */
public final class MainCanvas extends Canvas {
    public static Font defaultFont = Font.getDefaultFont();
    static String popupText;
    static Notification alert;
    private static int popupSerial;
    private static final Timer timer = new Timer();
    /**
     * The form stack; its last element is on top and is the only one painted or given keys.
     */
    private final Vector forms = new Vector();
    final Calendar calendar = Calendar.getInstance();
    String clockText = "";
    private final KeyRepeatThread keyRepeatThread = new KeyRepeatThread(this);
    private Form menuForm;
    private int menuIndex;
    /**
     * Time of the latest press; repeatKey ignores repeats until 400 ms after it.
     */
    private long pressTime;

    public MainCanvas() {
        setFullScreenMode(true);
        // Registers this canvas as the shared screen manager that widgets and Notifier.getDisplay
        // reach.
        Widget.screenManager = this;
        MultiTapInput.initialize();
        this.keyRepeatThread.start();
        new ClockThread(this).start();
    }

    static int lineHeight() {
        return defaultFont.getHeight() + 4;
    }

    public final void refresh() {
        repaint();
    }

    public final void show(Form form) {
        // Removing first moves a form that is already shown to the top, instead of stacking it
        // twice.
        this.forms.removeElement(form);
        this.forms.addElement(form);
        form.setFocus(form.focusIndex);
        repaint();
    }

    public final void close(Form form) {
        this.forms.removeElement(form);
        // The form now on top gets its remembered focus back; on an empty stack paint draws only
        // the background and the overlay.
        if (current() != null) {
            current().setFocus(current().focusIndex);
        }
        repaint();
    }

    final Form current() {
        return this.forms.isEmpty() ? null : (Form) this.forms.lastElement();
    }

    final void openMenu(Form form) {
        // The menu is drawn over the form and takes keys until a command runs or the menu is
        // closed.
        this.menuForm = form;
        this.menuIndex = 0;
        repaint();
    }

    public final void openUrl(String url) {
        try {
            Main.instance.platformRequest(url);
        } catch (Exception ex) {
            Notifier.showError(ex.toString());
        }
    }

    public static void drawBackground(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Shows the text for the given time; a newer popup replaces it.
     */
    public static void showPopup(String text, int time) {
        popupText = text;
        // Each popup gets a new serial. Popup A is shown at 0 ms for 3000 ms and popup B at 1000
        // ms; at 3000 ms A's task sees an older serial and leaves B on screen.
        final int serial = ++popupSerial;
        timer.schedule(new TimerTask() {
            public void run() {
                if (serial == popupSerial) {
                    popupText = null;
                    DefaultScreen.repaint();
                }
            }
        }, time);
        DefaultScreen.repaint();
    }

    /**
     * Shows the notification until a key is pressed and starts its sound when sound is on.
     */
    public static void showAlert(Notification notification) {
        alert = notification;
        if (Notifier.soundEnabled && notification.sound != null) {
            try {
                notification.sound.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        DefaultScreen.repaint();
    }

    protected final void keyPressed(int keyCode) {
        this.pressTime = System.currentTimeMillis();
        // Repeat is scheduled for every press, even one that a question or alert swallows;
        // repeatKey filters those cases out.
        this.keyRepeatThread.schedule(keyCode);
        Form form = current();
        if (Notifier.question != null) {
            // While a question waits, only key -6 (answer 0) and key -7 (answer 1) act, and every
            // other key is dropped.
            if (keyCode == -6 || keyCode == -7) {
                Notifier.answer(keyCode == -6 ? 0 : 1);
            }
        } else if (alert != null) {
            alert = null;
        } else if (this.menuForm != null) {
            menuKey(keyCode);
        } else if (form != null) {
            form.handleKey(keyCode);
        }
        repaint();
    }

    protected final void keyReleased(int keyCode) {
        this.keyRepeatThread.cancel();
    }

    /**
     * Called by the KeyRepeatThread while a key is held; repeats start after the first 400 ms.
     */
    final void repeatKey(int keyCode) {
        Form form = current();
        // Repeats pass only after 400 ms of holding and only when no question, alert or menu is up
        // and some form is shown.
        if (System.currentTimeMillis() - this.pressTime >= 400 && Notifier.question == null && alert == null
                && this.menuForm == null && form != null) {
            form.handleKeyRepeat(keyCode);
            repaint();
        }
    }

    private void menuKey(int keyCode) {
        int count = this.menuForm.commands.size();
        if (keyCode == -1) {
            // Both directions wrap: with 5 commands, index 0 moving up gives (0 + 4) % 5 = 4, and
            // index 4 moving down gives 0.
            this.menuIndex = (this.menuIndex + count - 1) % count;
        } else if (keyCode == -2) {
            this.menuIndex = (this.menuIndex + 1) % count;
        } else if (keyCode == -5 || keyCode == -6) {
            Form form = this.menuForm;
            // The menu is cleared before the command runs, so a command that opens a menu, as
            // SymbolPicker.open does, keeps that menu open.
            this.menuForm = null;
            form.runCommand((MenuCommand) form.commands.elementAt(this.menuIndex));
        } else if (keyCode == -7) {
            this.menuForm = null;
        }
    }

    protected final void paint(Graphics g) {
        drawBackground(g, Theme.backgroundColor, 0, 0, getWidth(), getHeight());
        Form form = current();
        if (form != null) {
            // The top form is resized and placed at the origin on every paint, so it always fills
            // the canvas.
            form.setSize(getWidth(), getHeight());
            form.adjustPosition(0, 0);
            form.paintAll(g, true);
        }
        paintOverlay(g, true);
    }

    public final void paintOverlay(Graphics g, boolean fullRepaint) {
        int w = getWidth();
        int h = getHeight();
        int lh = lineHeight();
        g.setFont(defaultFont);
        g.setColor(Theme.textColor);
        g.drawString(this.clockText, w - 2, 2, Graphics.RIGHT | Graphics.TOP);
        Form form = current();
        String leftLabel = "";
        String rightLabel = "";
        if (Notifier.question != null) {
            leftLabel = Lang.get("shGUICmdYes");
            rightLabel = Lang.get("shGUICmdNo");
        } else if (this.menuForm != null) {
            leftLabel = Lang.get("shGUICmdSelect");
            rightLabel = Lang.get("shGUICmdBack");
        } else if (form != null) {
            // The left soft key shows the menu label only when the form has commands, and the
            // right shows the cancel command's label if one is set.
            leftLabel = form.commands.isEmpty() ? "" : Lang.get("shGUIMenu");
            rightLabel = form.cancelCommand == null ? "" : form.cancelCommand.label;
        }
        drawBackground(g, Theme.highlightColor, 0, h - lh, w, lh);
        g.setColor(Theme.textColor);
        g.drawString(leftLabel, 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(rightLabel, w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
        if (this.menuForm != null) {
            int count = this.menuForm.commands.size();
            // Rows that fit between the two bar heights: h = 320 and lh = 20 give (320 - 40) / 20
            // = 14, so 20 commands show 14 at a time.
            int rows = Math.min(count, (h - 2 * lh) / lh);
            // Scrolls so that the selected command is the bottom row: with 14 rows and index 16,
            // rows 3 to 16 are drawn, stacked up from the soft-key bar.
            int first = this.menuIndex < rows ? 0 : this.menuIndex - rows + 1;
            int y = h - lh - rows * lh;
            for (int i = first; i < first + rows; i++, y += lh) {
                drawBackground(g, i == this.menuIndex ? Theme.highlightColor : Theme.backgroundColor, 0, y, w * 2 / 3, lh);
                g.setColor(Theme.textColor);
                g.drawString(((MenuCommand) this.menuForm.commands.elementAt(i)).label, 4, y + 2, Graphics.LEFT | Graphics.TOP);
            }
            g.drawRect(0, h - lh - rows * lh, w * 2 / 3, rows * lh);
        }
        // The boxes are drawn in this order, so a later one lies over an earlier one where they
        // overlap, and a question is always on top.
        if (Notifier.status != null) {
            drawBox(g, Notifier.status, null, h / 3, w);
        }
        if (popupText != null) {
            drawBox(g, popupText, null, h - 3 * lh, w);
        }
        if (alert != null) {
            drawBox(g, alert.text, alert.icon, h / 4, w);
        }
        if (Notifier.question != null) {
            drawBox(g, Notifier.question, null, h / 4, w);
        }
    }

    private static void drawBox(Graphics g, String text, Image icon, int y, int w) {
        // The text starts 8 px in and wraps to w - 16, so the same margin is kept on the right.
        Vector lines = wrap(text, w - 16);
        int fh = defaultFont.getHeight();
        int iconHeight = icon == null ? 0 : icon.getHeight() + 2;
        // Height is one font line per text line, plus the icon and 2, plus 4 above and 4 below:
        // two lines at font height 14 with no icon give 36.
        int boxHeight = lines.size() * fh + iconHeight + 8;
        drawBackground(g, Theme.backgroundColor, 4, y, w - 8, boxHeight);
        g.setColor(Theme.textColor);
        g.drawRect(4, y, w - 9, boxHeight - 1);
        if (icon != null) {
            g.drawImage(icon, 8, y + 4, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 8, y + 4 + iconHeight + i * fh, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Breaks the text into lines no wider than width, at line breaks and where a line is full.
     */
    static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            // Grows the line one character at a time while it still fits and no line break is
            // reached.
            while (end < text.length() && text.charAt(end) != '\n'
                    && defaultFont.substringWidth(text, start, end - start + 1) <= width) {
                end++;
            }
            // A character wider than the whole width is still taken as a line of its own, so the
            // loop always advances.
            if (end == start && text.charAt(end) != '\n') {
                end++;
            }
            lines.addElement(text.substring(start, end));
            // A break is consumed, so "a\n\nb" gives "a", "" and "b", a trailing break adds no
            // empty line, and empty text gives no lines.
            start = (end < text.length() && text.charAt(end) == '\n') ? end + 1 : end;
        }
        return lines;
    }
}
