/*
 * Runs a loop that sleeps on its own monitor until schedule wakes it, then waits out the current
 * delay and calls the owner's repeatKey after each wait while the key is still active. cancel only
 * clears the flag, so the thread stops repeating after its current wait ends.
 */
package unnamed;

/**
 * Key-repeat timer: after schedule it calls repeatKey on the owner until cancel clears active.
 */
final class KeyRepeatThread extends Thread {
    private boolean active;
    private int delay;
    private int keyCode;
    private MainCanvas owner;

    KeyRepeatThread(MainCanvas parent) {
        this.owner = parent;
    }

    /**
     * A second schedule while active is ignored, so the first key code and current delay are kept.
     */
    public final synchronized void schedule(int keyCode) {
        if (!this.active) {
            this.active = true;
            this.keyCode = keyCode;
            this.delay = 100;

            synchronized (this) {
                this.notify();
            }
        }
    }

    public final synchronized void cancel() {
        this.active = false;
    }

    public final void run() {
        try {
            while (true) {
                if (!this.active) {
                    synchronized (this) {
                        // Checked again under the lock so that a schedule landing between the
                        // first check and the wait cannot notify before anyone is waiting.
                        if (!this.active) {
                            this.wait();
                        }
                    }
                } else {
                    synchronized (this) {
                        this.wait(this.delay);
                    }
                }

                // The first call comes right after schedule wakes the thread; MainCanvas.repeatKey
                // ignores calls until 400 ms after the press.
                if (this.active) {
                    this.owner.repeatKey(this.keyCode);
                }

                // repeat faster the longer the key is held
                if (this.delay > 60) {
                    // The delay falls by 3 each round from 100 and settles at 58, the first value
                    // not above 60.
                    this.delay -= 3;
                }
            }
        } catch (Exception e) {
            return;
        }
    }
}
