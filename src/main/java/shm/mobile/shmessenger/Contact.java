/*
 * A plain record of one roster entry, keyed by account id and user id.
 */
package shm.mobile.shmessenger;

/**
 * A roster contact; status 1 is offline.
 */
public final class Contact {
    public int accountId;
    public String userId;
    public String displayName;
    public int status = 1;
}
