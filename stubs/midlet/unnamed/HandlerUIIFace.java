package unnamed;

/**
 * Stand-in for the start-up and ad wrapper's interface: what the MIDlet hands itself to.
 */
public interface HandlerUIIFace {
    void startPoint();
}
