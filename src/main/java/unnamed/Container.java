/*
 * The base for widgets that own other widgets; it adds nothing to Widget.
 */
package unnamed;

/**
 * A widget that holds other widgets.
 */
public class Container extends Widget {
    public Container(Container owner) {
        super(owner);
    }
}
