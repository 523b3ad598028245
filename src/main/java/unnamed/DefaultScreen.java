package unnamed;

/**
 * Repaints what the MainCanvas shows; forms lay out their items on every paint.
 */
public final class DefaultScreen {
    public static void repaint() {
        if (Widget.screenManager != null) {
            Widget.screenManager.repaint();
        }
    }

    public static void relayout() {
        repaint();
    }
}
