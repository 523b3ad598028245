/*
 * Mutable record with public fields; a new one has sent at zero.
 */
package unnamed;

/**
 * A file being sent: its name, size and the bytes sent so far.
 */
public final class Transfer {
    public String name;
    public int size;
    public int sent;
}
