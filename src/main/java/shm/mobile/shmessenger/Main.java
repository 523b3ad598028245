/*
 * Main is the MIDlet's lifecycle and event hub. startPoint initializes once: it reads device
 * properties, then loads settings, labels, theme and accounts from record stores, and destroyApp
 * writes settings and accounts back. The static session and the accounts vector are shared by
 * every method. connectAccounts opens the session and logs in each enabled account, while
 * disconnect, onDisconnected and clearConnection tear it down. The session callbacks (presence,
 * messages, buzz, add requests, avatars) update the AppModel roster and chat windows and fire the
 * sound, vibration and backlight notices. An account id holds the protocol index in its high bits
 * and the account's slot in the accounts vector in its low four bits.
 */
package shm.mobile.shmessenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.AccountListScreen;
import unnamed.AppModel;
import unnamed.ChatWindow;
import unnamed.HandlerUI;
import unnamed.HandlerUIIFace;
import unnamed.Lang;
import unnamed.ListEntry;
import unnamed.MultiTapInput;
import unnamed.Notifier;
import unnamed.Storage;
import unnamed.Theme;
import unnamed.Transfer;

/**
 * Acts as its own PlayerListener so that playerUpdate can clear the sound-busy flag, and takes
 * protocolNames and capabilityMasks from Protocols.
 */
public final class Main extends MIDlet implements PlayerListener, Protocols, HandlerUIIFace {
    public static Main instance;
    /**
     * A null session means not connected; isConnected and getConnType rely on this, and
     * clearConnection resets it.
     */
    public static Session session;
    public static boolean hasFileConnection = false;
    public static boolean hasVideoSnapshot = false;
    public static String appVersion = "";
    public static String deviceId = "";
    /**
     * String values such as "true"/"false"; loadSettings supplies defaults for the keys that later
     * code calls equals on, so those lookups never return null.
     */
    public static Hashtable settings;
    /**
     * Accounts in slot order; the low four bits of each account's id equal its index here, which
     * is why onPresenceChanged and onBuzzReceived can use elementAt(accountId & 0xF).
     */
    public static Vector accounts = new Vector();
    private static AppModel appModel;
    private static final String[] languageCodes = {"EN", "RO"}; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The player is reused while the same sound path is requested and replaced when the path
     * changes.
     */
    private Player player;
    /**
     * Set while a sound plays so overlapping requests are dropped; cleared by playerUpdate or by a
     * failed start.
     */
    private boolean soundPlaying;
    private String lastSoundPath = ""; //$NON-NLS-1$
    private boolean initialized;
    /**
     * Time of the last vibration, used to throttle vibrateIfDue to one vibration per 10 seconds.
     */
    private long lastVibrateTime;

    /**
     * Initialization runs only on the first call, guarded by initialized, but the property
     * comparison at the end runs on every call.
     */
    public final void startPoint() {
        instance = this;
        if (!this.initialized) {
            String appVer = this.getAppProperty("MIDlet-Version");
            if (appVer != null) {
                appVersion = appVer;
            }
            String platform = System.getProperty("microedition.platform"); //$NON-NLS-1$
            // Each vendor property is tried in turn until one is non-null; if none is set, string
            // concatenation gives a deviceId such as "platform/null".
            String imei = System.getProperty("phone.imei"); //$NON-NLS-1$
            if (imei == null) {
                imei = System.getProperty("com.sonyericsson.imei"); //$NON-NLS-1$
            }
            if (imei == null) {
                imei = System.getProperty("com.siemens.IMEI"); //$NON-NLS-1$
            }
            if (imei == null) {
                imei = System.getProperty("com.nokia.mid.imei"); //$NON-NLS-1$
            }
            if (imei == null) {
                imei = System.getProperty("com.nokia.IMEI"); //$NON-NLS-1$
            }
            if (imei == null) {
                imei = System.getProperty("IMEI"); //$NON-NLS-1$
            }
            if (imei == null) {
                imei = System.getProperty("com.samsung.imei"); //$NON-NLS-1$
            }
            if (imei == null) {
                imei = System.getProperty("com.motorola.IMEI"); //$NON-NLS-1$
            }
            deviceId = platform + "/" + imei; //$NON-NLS-1$
            hasFileConnection = System.getProperty(
                    "microedition.io.file.FileConnection.version") != null; //$NON-NLS-1$
            hasVideoSnapshot = System.getProperty(
                    "video.snapshot.encodings") != null; //$NON-NLS-1$

            // This must run before anything below reads settings or Lang.strings.
            loadSettings();
            // The bundled English labels replace the stored language table when it has no
            // "version" entry or its version differs from appVersion.
            if (Lang.strings.get("version") == null || //$NON-NLS-1$
                    !Lang.strings.get("version").equals(appVersion)) { //$NON-NLS-1$
                try {
                    final InputStream is = getClass().getResourceAsStream(
                            "/res/l10n/labels_EN.pak");
                    Lang.load(is);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
            // These equals calls depend on the defaults that loadSettings put in place.
            MultiTapInput.enabled = settings.get("fullKeyb").equals("true");
            AppModel.setFontSize(Integer.parseInt(settings.get("fontSize").toString()));
            appModel = AppModel.current;

            Notifier.setSoundEnabled(settings.get("sound").equals("true"));

            // theme stuff
            byte[] themeBuf = Storage.readBytes("shmessenger.theme");
            // If the stored theme fails to parse, the default theme is applied and the store is
            // deleted, so the same bad data is not parsed again on the next start.
            if (themeBuf != null) {
                try {
                    AppModel.parseTheme(themeBuf, 0, themeBuf.length);
                } catch (Exception ex) {
                    AppModel.applyTheme("");
                    final String storeName = "shmessenger.theme";
                    try {
                        RecordStore.deleteRecordStore(storeName);
                    } catch (Exception deleteEx) {
                        System.err.println("Store name: " + storeName);
                        deleteEx.printStackTrace();
                    }
                }
            } else {
                AppModel.applyTheme("");
            }
            // Runs after the font size and theme are set.
            appModel.load();
            this.initialized = true;
        }

        Object obp2 = null;
        byte[] b1 = {115,91,101,32,49,39,78,55,73,110,87,100,101,101,77,54};
        byte[] b2 = {77,60,60,89,101,98,25,61,73,109,88};
        // k1 is what Handler1 returns for b1, k2 is the application property whose name comes from
        // b2, and k3 is the first b1.length (16) characters of a second property; if either
        // property differs from k1, the MIDlet destroys itself. A missing or shorter k3 property
        // makes the call throw.
        String k1 = AccountListScreen.Handler1(b1);
        String k2 = this.getAppProperty(AccountListScreen.Handler1(b2));
        String k3 = this.getAppProperty(AccountListScreen.Handler1("M<<Yeb".getBytes()) + "-1").substring(0, b1.length);
        if (!k1.equals(k2) || !k1.equals(k3)) {
            System.out.println(AccountListScreen.Handler1("P\\jNcg".getBytes()));
            this.notifyDestroyed();
        }
    }

    /**
     * The session is closed first, then the theme, settings and accounts are saved, and
     * notifyDestroyed comes last.
     */
    public final void destroyApp(final boolean unconditional) {
        if (session != null) {
            Notifier.showStatus(Lang.get("msgDisconnecting")); //$NON-NLS-1$
            session.close();
            session = null;
        }

        Notifier.showStatus(Lang.get("msgSavingSettings")); //$NON-NLS-1$

        // A null serialization removes any stale "theme" key instead of leaving the old value.
        final String theme = Theme.serialize();
        if (theme == null) {
            settings.remove("theme");
        } else {
            settings.put("theme", theme);
        }
        settings.put("fullKeyb", MultiTapInput.enabled ? "true" : "false");
        Storage.writeTable("shmessenger.settings", settings);
        Hashtable accountTable = new Hashtable();
        for (int i = 0; i < accounts.size(); ++i) {
            final Account account = (Account) accounts.elementAt(i);
            // Each account becomes "protocol\0enabled\0invisible\0userName\0password" under its
            // position as key; for example, id 0x21, enabled, visible, "bob", "pw" gives
            // "2\01\00\0bob\0pw", which loadSettings parses back.
            accountTable.put("" + i, "" + (account.id >> 4) + '\0' + (account.enabled ? '1' : '0') + '\0' + (account.invisible ? '1' : '0') + '\0' + account.userName + '\0' +
                    account.password);
        }
        Storage.writeTable("shmessenger.accounts", accountTable);
        Notifier.hideStatus();

        this.notifyDestroyed();
    }

    public final void pauseApp() {
        System.gc();
        this.notifyPaused();
    }

    /**
     * Synchronized so the check and set of soundPlaying, and the player swap, cannot interleave
     * between threads.
     */
    public final synchronized void playSound(String path) {
        if (this.soundPlaying || settings.get("sound").equals("false")) {
            return;
        }
        this.soundPlaying = true;
        try {
            // A new player is created only for a different path; repeating the same sound restarts
            // the existing player.
            if (!path.equals(this.lastSoundPath)) {
                this.lastSoundPath = path;
                if (this.player != null) {
                    this.player.close();
                }
                this.player = Manager.createPlayer(getClass().getResourceAsStream(
                        path), "audio/x-wav"); //$NON-NLS-1$
                this.player.addPlayerListener(this);
            }
            this.player.start();
        } catch (final Exception ex) {
            // Clearing the path forces the next call to build a fresh player instead of reusing
            // one that failed.
            this.lastSoundPath = ""; //$NON-NLS-1$
            this.soundPlaying = false;
        }
    }

    public final void playerUpdate(final Player player,
            final String event,
            final Object eventData) {
        // These are the event strings that end playback, so any of them frees the player for the
        // next playSound.
        if (event.equals("endOfMedia") //$NON-NLS-1$
                || event.equals("error") //$NON-NLS-1$
                || event.equals("closed")) { //$NON-NLS-1$
            this.soundPlaying = false;
        }
    }

    private void vibrateIfDue() {
        if (settings.get("vibration").equals("false")) {
            return;
        }

        // A vibration happens only if more than 10000 ms have passed; messages at 0 s and 4 s
        // vibrate once, and a third at 11 s vibrates again.
        if (System.currentTimeMillis() - this.lastVibrateTime > 10000) {
            this.lastVibrateTime = System.currentTimeMillis();
            Notifier.vibrate(500);
        }
    }

    private static void flashBacklight() {
        if (settings.get("backlight").equals("false")) {
            return;
        }
        Notifier.backlight(5000);
    }

    /**
     * A linear search by full id, including the slot bits; it returns null when nothing matches,
     * and several callers dereference the result directly, so they need an existing id.
     */
    public static Account getAccount(final int id) {
        int i = 0;
        Account account = null;
        while (i < accounts.size()
                && (account = (Account) accounts.elementAt(i)).id != id) {
            ++i;
        }
        if (i == accounts.size()) {
            return null;
        }
        return account;
    }

    private void loadSettings() {
        Lang.strings = Storage.readTable("shmessenger.lang");
        settings = Storage.readTable("shmessenger.settings");

        // Defaults are added only for missing keys, so stored values always win.
        if (settings.get("vibration") == null) {
            settings.put("vibration", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (settings.get("sound") == null) {
            settings.put("sound", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (settings.get("backlight") == null) {
            settings.put("backlight", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (settings.get("connType") == null) {
            settings.put("connType", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (settings.get("fullKeyb") == null) {
            settings.put("fullKeyb", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (settings.get("confirmExit") == null) {
            settings.put("confirmExit", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (settings.get("fontSize") == null) {
            settings.put("fontSize", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (settings.get("imAvatars") == null) {
            settings.put("imAvatars", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        final Hashtable accountTable = Storage.readTable("shmessenger.accounts");
        // Keys "0" to "14" are read in order, and the first missing key stops loading, so at most
        // 15 accounts load and their slots fit in four bits.
        for (int i = 0; i < 15; ++i) {
            final Object data = accountTable.get("" + i);
            if (data == null) {
                break;
            }
            final String text = data.toString();
            final Account account = new Account();
            int pos = text.indexOf('\0');
            // The stored protocol index is shifted into the high bits and the slot is ORed in; for
            // example, protocol "2" loaded as the third account gives (2<<4)|2 = 34.
            account.id = (Integer.parseInt(text.substring(0, pos)) << 4) | (accounts.size() &
                    0xF);
            final String right = text.substring(pos + 1);
            // Each flag is one character followed by a NUL, so the flags sit at indexes 0 and 2
            // and substring(4) skips both.
            account.enabled = (right.charAt(0) == '1');
            account.invisible = (right.charAt(2) == '1');
            final String right2 = right.substring(4);
            pos = right2.indexOf('\0');
            account.userName = right2.substring(0, pos);
            // The password is everything after the first NUL that follows the user name, so only
            // the user name ends at a NUL.
            account.password = right2.substring(pos + 1);
            accounts.addElement(account);
        }
    }

    public static boolean checkAccountActive(final int accountId) {
        // Shows the error and returns false when the account is not connected; getAccount must
        // find the id.
        if (!getAccount(accountId).connected) {
            Notifier.showError(Lang.get("msgAccountInactive")); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * The new type is stored first; if a session with another type is open it is closed, and the
     * next connectAccounts builds the session from the stored type.
     */
    public final void setConnType(final int type) {
        settings.put("connType", "" + type); //$NON-NLS-1$ //$NON-NLS-2$

        if (session != null && session.getConnType() != type) {
            this.disconnect();
        }
    }

    public static boolean isConnected() {
        return session != null;
    }

    /**
     * Returns 0 when disconnected, the same value loadSettings stores as the default.
     */
    public static int getConnType() {
        if (session == null) {
            return 0;
        }
        return session.getConnType();
    }

    public static boolean hasCapability(final int accountId, final int cap) {
        // The mask is chosen by protocol index; for example, id 0x13 uses mask 0xFE3F, and 0xFE3F
        // & 64 is 0, so false, while protocol 5 has mask 64, so true.
        return (capabilityMasks[accountId >> 4] & cap) != 0;
    }

    public static void connectAccounts() {
        // The session is created with the stored connType only when none exists; a non-null result
        // from connect is an error text that discards the new session and aborts.
        if (session == null) {
            String res = (session = new Session(Integer.parseInt((String) settings.get(
                    "connType")))).connect((String) settings.get("proxyUsername"),
                    (String) settings.get("proxyPassword"));
            if (res != null) {
                session = null;
                Notifier.hideStatus();
                Notifier.showError(res);
                System.gc();
                return;
            }
        }
        appModel.prepare();
        boolean allLoggedIn = true;

        for (int i = 0; i < Main.accounts.size(); ++i) {
            final Account account = (Account) Main.accounts.elementAt(i);
            // Only accounts that are enabled but not yet connected are attempted, so calling again
            // retries just the failed or newly enabled ones.
            if (account.enabled && !account.connected) {
                Notifier.showStatus(Lang.format(AppModel.textConnecting,
                        new String[] {protocolNames[account.id >> 4]}));
                String res = session.login(account.id, account.userName, account.password,
                        account.invisible);
                if (res != null) {
                    // A failed login disables the account and shows the returned text; a success
                    // marks it connected and, where capability bit 64 is set, requests the user's
                    // own 32x32 avatar.
                    AccountListScreen.disableAccount(account.id);
                    Notifier.showError(res);
                } else {
                    account.connected = true;
                    if (Main.hasCapability(account.id, 64)) {
                        Main.session.requestAvatar(account.id, account.userName, 32, 32);
                    }
                }
                // This is updated only for accounts attempted in this call, so the flag stays true
                // when nothing needed logging in.
                allLoggedIn &= account.connected;
            }
        }

        // The roster is always cleared, and contacts come back through the session callbacks.
        appModel.roster.clearAll();

        // Only when every attempted login succeeded are open chats re-marked online and the roster
        // and chat lists refreshed.
        if (allLoggedIn) {
            for (int idx = 0; idx < appModel.chats.size(); idx++) {
                final ListEntry entry = appModel.chats.get(idx);
                if (entry instanceof ChatWindow) {
                    final ChatWindow cw = (ChatWindow) entry;
                    final Contact c = cw.getContact();
                    if (getAccount(c.accountId).connected) {
                        Main.session.markOnline(c.accountId, c.userId);
                    }
                }
            }
            appModel.refreshRoster();
            appModel.refreshChats();
        }

        Notifier.hideStatus();
    }

    public static void disconnectAccount(final int accountId) {
        // The session must be open here, and getAccount must find the id.
        session.disconnectAccount(accountId);
        getAccount(accountId).connected = false;
        appModel.roster.removeAccountContacts(accountId);
    }

    public final void disconnect() {
        // The session is closed before clearConnection drops the reference; any exception is shown
        // as its text instead of propagating.
        try {
            if (session == null) {
                return;
            }
            Notifier.showStatus(Lang.get("msgDisconnecting")); //$NON-NLS-1$
            session.close();
            clearConnection();
            Notifier.hideStatus();
        } catch (final Exception ex) {
            Notifier.showError(ex.toString());
        }
    }

    public final void sendFileBytes(final Contact target, final String fileName,
            final byte[] data) {
        sendFileStream(target, fileName, new ByteArrayInputStream(data),
                data.length);
    }

    /**
     * The transfer is registered, the upload goes through the session, which returns a URL, and
     * that URL is announced to target and added to its open chat. A null target only uploads.
     * Exceptions propagate, but finally always ends a transfer that began.
     */
    public static void sendFileStream(final Contact target,
            final String fileName,
            final InputStream in,
            final int size) {
        Transfer t = null;
        try {
            t = appModel.transfers.begin(fileName, size);
            StringBuffer text = new StringBuffer(fileName);
            // Spaces become underscores in the sent name, so "my photo.jpg" is sent as
            // "my_photo.jpg".
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    text.setCharAt(i, '_');
                }
            }
            appModel.prepareTransfer();
            String url = session.sendFileData(t, text.toString(), in, size);
            if (target != null) {
                session.announceFile(target.accountId, target.userId, url);
                ChatWindow cw = appModel.findChat(target.accountId, target.userId);
                if (cw != null) {
                    cw.addMessage(url, 1,
                            Theme.AI_MESSAGE, -1, true);
                }
            }
        } finally {
            if (t != null) {
                appModel.transfers.end(t);
            }
        }
    }

    /**
     * Index 0 fetches the EN pack and 1 the RO pack, from a path that includes appVersion. A
     * non-200 status throws. The body is buffered in 1024-byte chunks, loaded into Lang, and
     * persisted under the name that loadSettings reads on the next start.
     */
    public static void downloadLanguage(int index) {
        HttpConnection conn = null;
        InputStream in = null;
        try {
            final String url = HandlerUI.QueryTheUrl("http://www.chatapp.example/"
                    + "files/" + "langPacks/v" + appVersion + "/labels_" + languageCodes[index] +
                    ".pak");
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod("GET"); //$NON-NLS-1$
            HandlerUI.Request(conn);
            final int status = conn.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                conn.close();
                throw new RuntimeException("Download failed."); //$NON-NLS-1$
            }
            in = conn.openInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            final ByteArrayInputStream bais = new ByteArrayInputStream(out.toByteArray());
            Lang.load(bais);
            bais.close();
            conn.close();
            Storage.writeTable("shmessenger.lang", Lang.strings); //$NON-NLS-1$
        } catch (Throwable thrown) {
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Every account is marked disconnected and the model is reset, so a later connectAccounts logs
     * all enabled accounts in again.
     */
    private static void clearConnection() {
        Main.session = null;

        for (int i = 0; i < Main.accounts.size(); ++i) {
            ((Account) Main.accounts.elementAt(i)).connected = false;
        }
        appModel.reset();

        System.gc();
    }

    public static void removeAccount(final int accountId) {
        getAccount(accountId).connected = false;
        Notifier.showError(Lang.format(AppModel.textRemoved,
                new String[] {getAccount(accountId).userName}));
        appModel.roster.removeAccountContacts(accountId);
        AccountListScreen.disableAccount(accountId);
    }

    public final void onDisconnected(final String reason) {
        Notifier.hideStatus();
        clearConnection();
        Notifier.showError(reason);
    }

    /**
     * nameData holds two leading entries, then triples of name, message and status text starting
     * at index 2; a length of 8 yields two contacts, at j = 2 and 5. The length must be 2 plus a
     * multiple of 3, and the status must parse as an int.
     */
    public static void loadAccountContacts(final int accountId,
            final String groupName,
            final String[] nameData) {
        final int groupIdx = appModel.roster.addAccountGroup(accountId, groupName);
        for (int j = 2; j < nameData.length; j += 3) {
            appModel.roster.addContactEntry(accountId, groupIdx, nameData[j],
                    nameData[j + 1], Integer.parseInt(nameData[j + 2]), false);
        }
    }

    public final void onPresenceChanged(final int accountId,
            final String userId,
            final int status) {
        // Updates for contacts missing from the roster are ignored entirely.
        final Contact c = appModel.roster.findContact(accountId, userId, 0);
        if (c == null) {
            return; // unknown account or contact
        }
        final Account account = (Account) accounts.elementAt(accountId & 0xF);
        // In this code status 1 means offline: leaving 1 plays the online sound and entering 1
        // plays the offline sound. Notices appear only while the account is connected.
        if (account.connected) {
            if (c.status == 1 && status != 1) {
                playSound("/res/snd/online.wav");
                Notifier.showNote(c.displayName + " - online.", 2000); //$NON-NLS-1$
            } else if (c.status != 1 && status == 1) {
                playSound("/res/snd/offline.wav");
                Notifier.showNote(c.displayName + " - offline.", 2000); //$NON-NLS-1$
            }
        }

        appModel.roster.updatePresence(accountId, userId, status);
        final ChatWindow chat = appModel.findChat(accountId, userId);
        if (chat != null) {
            // The open chat's online state follows the new status, and status 1 also sets its
            // status text to "Offline".
            if (status == 1) {
                chat.setStatusText("Offline");
                session.markOffline(accountId, userId);
            } else {
                session.markOnline(accountId, userId);
            }
        }
    }

    public final void onMessageReceived(final int accountId,
            final String userId,
            final String text,
            final long sendTime) {
        // The chat is opened or found, the message is appended as incoming, and the chat is put in
        // the chat list.
        final ChatWindow cw = appModel.openChat(accountId, userId);
        cw.addMessage(text, 0, -1, sendTime, false);
        appModel.chats.addEntry(cw);

        // Notices, vibration, backlight and sound fire only for an unfocused chat and a sendTime
        // of -1; messages carrying a timestamp are added silently.
        if (!cw.isFocused() && sendTime == -1) {
            Notifier.showNote("Msg. from " + cw.getContact().displayName, 2000); //$NON-NLS-1$
            this.vibrateIfDue();
            flashBacklight();
            this.playSound("/res/snd/message.wav");
        }
    }

    public final void onBuzzReceived(final int accountId, final String userId) {
        final ChatWindow cw = appModel.openChat(accountId, userId);

        cw.setUnread(0);
        appModel.chats.addEntry(cw);

        // Vibration and backlight follow only their settings, but the note also needs an unfocused
        // chat and a connected account.
        this.vibrateIfDue();
        flashBacklight();
        boolean connected = ((Account) accounts.elementAt(accountId & 0xF)).connected;
        if (!cw.isFocused() && connected) {
            Notifier.showNote("BUZZ from " + userId, 2000); //$NON-NLS-1$
        }
    }

    public static void onAddRequest(final int accountId,
            final String userId,
            final String nick,
            final String details) {
        // Shows "nick (userId)" unless the nick equals the id; for example, nick "Ann" and id
        // "ann1" give "Ann (ann1)".
        final String name = userId.equals(nick) ? userId : nick + " (" + userId + ")";
        int answer = Notifier.confirm(Lang.format(AppModel.textAuthRequest, new String[] {name, details}));
        session.answerAddRequest(accountId, userId, answer);
        // The answer is always sent; only an answer of 0 goes on to offer adding a contact not yet
        // in the roster, and a second 0 creates a chat in the default group.
        if (answer == 0) {
            if (appModel.roster.findContact(accountId, userId, 0) == null) {
                answer = Notifier.confirm(Lang.format(AppModel.textAddNotice,
                        new String[] {name}));
                if (answer == 0) {
                    appModel.createChat(appModel.roster.defaultGroup(),
                            userId, accountId);
                }
            }
        }
    }

    public static void addContact(final int accountId,
            final String userId,
            final String nick,
            final int status,
            final String message) {
        // The group comes from the roster's own lookup for this contact, and the final true sets
        // addContactEntry's last flag, which loadAccountContacts passes as false.
        final int groupIdx = appModel.roster.groupIndexOf(accountId, userId);
        appModel.roster.addContactEntry(accountId, groupIdx, nick, message, status, true);
    }

    public static void onAddRejected(final int accountId,
            final String userId) {
        // getAccount is not used, so this works for any account id; the contact found is passed to
        // markRejected even if the lookup returns null.
        final Contact contact = appModel.roster.findContact(accountId, userId, 0);
        appModel.roster.markRejected(contact, true);
        Notifier.showInfo(userId + " has rejected your add request."); //$NON-NLS-1$
    }

    public static void setStatus(final int accountId,
            final String userId,
            final String status) {
        final ChatWindow chat = appModel.findChat(accountId, userId);
        if (chat != null) {
            chat.setStatusText(status);
        }
    }

    public static void setExtraStatus(final int accountId,
            final String userId,
            final String extraStatus) {
        final ChatWindow chat = appModel.findChat(accountId, userId);
        if (chat != null) {
            chat.setMood(extraStatus);
        }
    }

    public static void setAvatar(final int accountId,
            final String userId,
            final Image image) {
        // mark the small one as own avatar
        if (userId.equals(getAccount(accountId).userName) &&
                image.getWidth() == 32) {
            appModel.cacheAvatar(accountId, image);
        }
        final ChatWindow chat = appModel.findChat(accountId, userId);
        if (chat != null) {
            chat.setAvatarImage(image);
        }
    }

    public static void refreshAvatar(final int accountId, final String userId) {
        final ChatWindow chat = appModel.findChat(accountId, userId);
        if (chat != null) {
            // A larger avatar is requested only when the chat already has one: 64x64 on displays
            // narrower than 208 pixels, otherwise 96x96, so a 176-pixel screen gets 64.
            if (chat.avatar != null) {
                // request a better quality avatar
                session.requestAvatar(accountId, userId,
                        Notifier.getDisplay().getWidth() < 208 ? 64 : 96,
                        Notifier.getDisplay().getWidth() < 208 ? 64 : 96);
            }
            // A 32x32 thumbnail is also requested whenever the "imAvatars" setting is "true".
            if (settings.get("imAvatars").equals("true")) {
                // request a thumbnail as well
                session.requestAvatar(accountId, userId, 32, 32);
            }
        }
    }

    public static void showMessage(String message) {
        Notifier.showInfo(message);
    }

    public static void forwardToConnection(String what) {
        // Needs an open session.
        session.sendRaw(what);
    }

    public static void storeTheme(final byte[] data,
            final int off,
            final int len) {
        Notifier.showStatus(AppModel.textThemeSaving);
        try {
            // The theme bytes start at index 2 of data and span len bytes, both for parsing and
            // for the stored record; nothing is stored if parsing throws.
            AppModel.parseTheme(data, 2, len);
            // While Notifier.locked is set the parsed theme stays in effect but is not saved.
            if (!Notifier.locked) {
                Notifier.showStatus(AppModel.textThemeStoring);
                final String storeName = "shmessenger.theme";
                try {
                    RecordStore store = RecordStore.openRecordStore(storeName, true);
                    try {
                        RecordEnumeration records = store.enumerateRecords(null, null, false);
                        // Every old record is deleted before the new one is added, so the store
                        // holds the single record that startPoint reads back with
                        // Storage.readBytes.
                        for (int i = 0; i < records.numRecords(); i++) {
                            store.deleteRecord(records.nextRecordId());
                        }
                        store.addRecord(data, 2, len);
                    } finally {
                        store.closeRecordStore();
                    }
                } catch (Exception storeEx) {
                    Notifier.showError(AppModel.textThemeError);
                }
            }
        } catch (final Exception ex) {
            Notifier.showError(AppModel.textThemeError);
        }
        // Runs on every path, so the status shown at entry is always removed.
        Notifier.hideStatus();
    }

    HandlerUI ui;

    /**
     * Only builds the HandlerUI, passing this MIDlet as its HandlerUIIFace.
     */
    public void startApp() {
        ui = new HandlerUI(this);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no check and the throwable passes through as it is;
        // the RuntimeException return type lets callers write "throw sneakyThrow(x)" so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
