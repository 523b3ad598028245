/*
 * Callback that decides whether a given CheckItem is accepted.
 */
package unnamed;

public interface ItemFilter {
    boolean accept(CheckItem item);
}
