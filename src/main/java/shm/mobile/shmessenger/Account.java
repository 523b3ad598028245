/*
 * Holds one account's settings and login state; listItem ties it to its line on the account list
 * screen.
 */
package shm.mobile.shmessenger;

import unnamed.ListEntry;

/**
 * One IM account: id is the protocol in the upper bits and the index in Main.accounts in the low
 * four.
 */
public final class Account {
    public int id;
    public boolean enabled;
    public boolean invisible;
    public String userName = "";
    public String password = "";
    public boolean connected;
    public ListEntry listItem;
}
