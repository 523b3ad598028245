/*
 * A plain record naming a roster group under the account that owns it.
 */
package shm.mobile.shmessenger;

/**
 * A roster group; id is the id of the account it belongs to.
 */
public final class Group {
    public int id;
    public String name;
}
