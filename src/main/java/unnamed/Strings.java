package unnamed;

/**
 * The GUI's name for the label table of Lang.
 */
public final class Strings extends Lang {
}
