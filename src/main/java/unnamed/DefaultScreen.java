package unnamed;

/**
 * Adds nothing to Screen; static calls such as repaint go through this name.
 */
public final class DefaultScreen extends Screen {
}
