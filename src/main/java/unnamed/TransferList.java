/*
 * Tracks transfers in a Vector: begin creates, registers and returns one, and end removes that
 * same object again, matched by equals, which Transfer leaves as identity.
 */
package unnamed;

import java.util.Vector;

/**
 * The files being sent.
 */
public final class TransferList {
    private final Vector transfers = new Vector();

    public final Transfer begin(String name, int size) {
        Transfer transfer = new Transfer();
        transfer.name = name;
        transfer.size = size;
        this.transfers.addElement(transfer);
        return transfer;
    }

    public final void end(Transfer transfer) {
        this.transfers.removeElement(transfer);
    }
}
