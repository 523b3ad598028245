/*
 * Holds the app's screen objects and the notice texts, and applies fonts and colour themes. load
 * builds the screens in order and starts on the account list. The chat helpers find or create a
 * ChatWindow per account and user pair, making a placeholder Contact when the roster has none.
 * Colour changes write straight into Theme and repaint.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Contact;
import shm.mobile.shmessenger.Main;

/**
 * The app's screens and what they show: the roster, the chats and the transfers.
 */
public final class AppModel {
    /**
     * The one shared instance; other classes reach the roster, chats and transfers through it.
     */
    public static final AppModel current = new AppModel();
    /**
     * These stay null until prepare runs, so prepare must be called again after the labels change.
     */
    public static String textConnecting;
    public static String textRemoved;
    public static String textAuthRequest;
    public static String textAddNotice;
    public static String textThemeSaving;
    public static String textThemeStoring;
    public static String textThemeError;
    public Roster roster;
    public ChatList chats;
    /**
     * Unlike roster and chats, this exists from construction rather than from load.
     */
    public final TransferList transfers = new TransferList();

    /**
     * 0 small, 1 medium, 2 large.
     */
    public static void setFontSize(int size) {
        // Any value other than 1 or 2, including 0, gives the small font.
        MainCanvas.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                size == 2 ? Font.SIZE_LARGE : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    /**
     * Theme bytes: background, text, link and highlight colour, 3 bytes RGB each.
     */
    public static void parseTheme(byte[] data, int off, int len) {
        // Twelve bytes are needed, four colours of three bytes each, read from off onward.
        if (len < 12) {
            throw new IllegalArgumentException("theme data too short: " + len);
        }
        int[] colors = new int[4];
        for (int i = 0; i < 4; i++) {
            int at = off + 3 * i;
            // Each byte is masked with 0xFF so that a negative Java byte is not sign-extended. For
            // example, bytes 0x12, 0x34, 0x56 give 0x123456.
            colors[i] = ((data[at] & 0xFF) << 16) | ((data[at + 1] & 0xFF) << 8) | (data[at + 2] & 0xFF);
        }
        Theme.backgroundColor = colors[0];
        Theme.textColor = colors[1];
        Theme.linkColor = colors[2];
        Theme.highlightColor = colors[3];
        // Marks the colours as coming from theme data, where applyTheme resets this to false.
        Theme.custom = true;
        DefaultScreen.repaint();
    }

    /**
     * Any name gives the default colours.
     */
    public static void applyTheme(String name) {
        // The name is ignored, so every call restores these fixed colours.
        Theme.backgroundColor = 0xFFFFFF;
        Theme.textColor = 0x000000;
        Theme.linkColor = 0x0000CC;
        Theme.highlightColor = 0xB8CCF0;
        Theme.custom = false;
        DefaultScreen.repaint();
    }

    /**
     * Makes the MainCanvas current and shows the account list.
     */
    public final void load() {
        // The texts are taken first, and roster and chats exist before the account list appears,
        // since its contacts command shows the roster.
        prepare();
        MainCanvas canvas = new MainCanvas();
        this.roster = new Roster();
        this.chats = new ChatList();
        // The canvas is made current before the first screen is shown on it.
        Display.getDisplay(Main.instance).setCurrent(canvas);
        canvas.show(new AccountListScreen());
    }

    /**
     * Takes the notice texts from the labels, as they are now.
     */
    public final void prepare() {
        textConnecting = Lang.get("msgConnecting");
        textRemoved = Lang.get("msgAccountRemoved");
        textAuthRequest = Lang.get("msgAuthRequest");
        textAddNotice = Lang.get("msgAddNotice");
        textThemeSaving = Lang.get("msgThemeSaving");
        textThemeStoring = Lang.get("msgThemeStoring");
        textThemeError = Lang.get("msgThemeError");
    }

    /**
     * A lost connection empties the roster.
     */
    public final void reset() {
        // Clears each account's contacts by account id; the accounts themselves stay listed.
        for (int i = 0; i < Main.accounts.size(); i++) {
            this.roster.removeAccountContacts(((Account) Main.accounts.elementAt(i)).id);
        }
    }

    public final void refreshRoster() {
        Widget.screenManager.show(this.roster);
    }

    public final void refreshChats() {
        DefaultScreen.repaint();
    }

    public final void prepareTransfer() {
        System.gc();
    }

    public final ChatWindow findChat(int accountId, String userId) {
        // A linear scan of the chat entries that skips any entry that is not a ChatWindow.
        for (int i = 0; i < this.chats.size(); i++) {
            if (this.chats.get(i) instanceof ChatWindow) {
                ChatWindow chat = (ChatWindow) this.chats.get(i);
                // Matches on account id and on user id by equals; the first match wins, and null
                // is returned when none matches.
                if (chat.getContact().accountId == accountId && chat.getContact().userId.equals(userId)) {
                    return chat;
                }
            }
        }
        return null;
    }

    /**
     * The contact's chat, made and listed when there is none.
     */
    public final ChatWindow openChat(int accountId, String userId) {
        ChatWindow chat = findChat(accountId, userId);
        if (chat == null) {
            // When the roster lacks the user, a stand-alone Contact is made whose display name is
            // the user id and whose status stays at its default of 1.
            Contact contact = this.roster.findContact(accountId, userId, 0);
            if (contact == null) {
                contact = new Contact();
                contact.accountId = accountId;
                contact.userId = userId;
                contact.displayName = userId;
            }
            chat = new ChatWindow(this.chats, contact);
            // A new chat is listed only here, so each account and user pair gets one window.
            this.chats.addEntry(chat);
        }
        return chat;
    }

    /**
     * Adds the contact to the group and opens its chat.
     */
    public final void createChat(int group, String userId, int accountId) {
        // The roster entry is added before the chat opens, so openChat can find the new contact.
        this.roster.addContactEntry(accountId, group, userId, "", 1, true);
        openChat(accountId, userId).fire();
    }

    /**
     * The account's own avatar shows on its line of the account list.
     */
    public final void cacheAvatar(int accountId, Image image) {
        // Needs the account list to have been built, since listItem is set only there.
        Main.getAccount(accountId).listItem.icon = image;
        DefaultScreen.repaint();
    }
}
