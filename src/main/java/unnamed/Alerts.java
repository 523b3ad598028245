/*
 * Holds one notification the forms share, its text taken from a label when the class loads.
 */
package unnamed;

/**
 * Notifications the forms share.
 */
public final class Alerts {
    public static final Notification info = new Notification();

    static {
        info.text = Lang.get("grpMsgNoGroups");
    }
}
