/*
 * Runs as a thread that waits on its own monitor, where a zero deadline means idle and restart
 * sets a new deadline and wakes the wait so it is measured again.
 */
package unnamed;

/**
 * Commits the pending character of MultiTapInput's target a second after the last restart.
 */
final class InputTimer extends Thread {
    private long deadline;

    final synchronized void restart() {
        this.deadline = System.currentTimeMillis() + 1000;
        this.notify();
    }

    public final void run() {
        try {
            while (true) {
                synchronized (this) {
                    long wait = this.deadline - System.currentTimeMillis();
                    // Each restart pushes the deadline out: restarts at 0 ms and at 600 ms commit
                    // at 1600 ms, because a notify only makes the loop recompute the remaining
                    // wait.
                    if (this.deadline == 0) {
                        this.wait();
                    } else if (wait > 0) {
                        this.wait(wait);
                    } else {
                        // Cleared before the commit so the next pass goes back to an untimed wait.
                        this.deadline = 0;
                        if (MultiTapInput.inputTarget != null) {
                            MultiTapInput.inputTarget.commit();
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            return;
        }
    }
}
