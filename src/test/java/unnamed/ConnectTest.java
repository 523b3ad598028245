/*
 * Tests the connected phone against a gateway on the local port: the login, the framing of wire
 * packets, and what each gateway command does to the roster, chats, alerts and notes. Each test
 * starts from an empty phone with the first account logged in. Most steps wait with Phone.waitFor,
 * because the gateway's packets reach the phone on another thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import gateway.Gateway;
import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;

public class ConnectTest {
    private Account alice;

    @Before
    public void connect() throws Exception {
        Phone.fresh();
        alice = Phone.connect(0, "alice", "alice1");
    }

    /**
     * Flattens the roster into one string, each entry's trimmed text followed by | when it is
     * enabled and / when it is not, so a whole roster can be compared at once.
     */
    private static String roster() {
        StringBuilder text = new StringBuilder();
        for (Object item : AppModel.current.roster.getItems().toArray()) {
            text.append(((ListEntry) item).text().trim()).append(((ListEntry) item).enabled ? "|" : "/");
        }
        return text.toString();
    }

    @Test
    public void connectShowsTheRosterAndTheOwnAvatar() throws Exception {
        assertSame(AppModel.current.roster, Phone.screen());
        // Group headings come out enabled and every contact disabled; the presence test shows bob
        // turning enabled once the gateway reports him with 0.
        assertEquals("Friends|bob/carol/Work|dave/", roster());
        assertTrue(alice.connected);
        // The own avatar arrives some time after the login, hence the wait before its width is
        // checked.
        Phone.waitFor(() -> alice.listItem.icon != null);
        assertEquals(32, alice.listItem.icon.getWidth());
    }

    @Test
    public void aWrongPasswordDisablesTheAccountAndNoGatewayLeavesNoSession() throws Exception {
        // The first session is dropped before a second account tries a bad password.
        Main.instance.disconnect();
        Phone.screen().handleKey(-7);
        Account erin = Phone.connect(4, "erin", "wrong");
        assertEquals("Login failed for erin: wrong ID or password.", MainCanvas.alert.text);
        // The gateway answers the failed login with this text; the phone shows it as an alert and
        // leaves the account disabled and unconnected.
        assertFalse(erin.enabled || erin.listItem.enabled || erin.connected);

        Main.instance.disconnect();
        // With the gateway closed nothing listens on its port, so the connect started by these
        // keys ends in a refused-connection alert.
        Phone.gateway.close();
        try {
            Phone.press(-7, -6, -5);
            Phone.waitFor(() -> MainCanvas.alert != null && MainCanvas.alert.text.contains("Connection refused"));
            assertFalse(Main.isConnected());
        } finally {
            // A fresh gateway is started whatever happened, for the tests that follow.
            Phone.gateway();
        }
    }

    @Test
    public void packetsAreFramedAndAnUnknownOneEndsTheSession() throws Exception {
        Main.instance.disconnect();
        Phone.gateway.close();
        // A bare server on the gateway's port sees the client's bytes exactly as they are sent.
        try (ServerSocket server = new ServerSocket(5050)) {
            Phone.press(-7, -6, -5);
            try (Socket line = server.accept()) {
                DataInputStream in = new DataInputStream(line.getInputStream());
                // Each packet is a UTF kind followed by its fields: here hello carries two empty
                // strings, and login the int account id 0, the user, the password and an int 0 for
                // not invisible.
                assertEquals("hello|||login|0|alice|alice1|0", in.readUTF() + "|" + in.readUTF() + "|" + in.readUTF()
                        + "|" + in.readUTF() + "|" + in.readInt() + "|" + in.readUTF() + "|" + in.readUTF() + "|" + in.readInt());
                // A kind the phone does not know ends the session and disables the account, which
                // the wait below checks.
                new DataOutputStream(line.getOutputStream()).writeUTF("bogus");
                Phone.waitFor(() -> !Main.isConnected() && !alice.enabled);
                Thread.sleep(100);
                assertEquals(Lang.get("msgConnectionLost"), MainCanvas.alert.text);
            }
        } finally {
            Phone.gateway();
        }
    }

    @Test
    public void presenceUpdatesTheRosterAndTheChat() throws Exception {
        Phone.gateway.command("presence bob 0");
        // A presence of 0 enables bob's entry and shows a note.
        Phone.waitFor(() -> roster().startsWith("Friends|bob|"));
        assertEquals("bob - online.", MainCanvas.popupText);
        ChatWindow chat = AppModel.current.openChat(alice.id, "bob");
        Phone.gateway.command("presence bob 1");
        // The offline presence makes the phone send a markOffline packet with account 0 and bob,
        // which the gateway only logs.
        Phone.waitFor(() -> Phone.gatewayLog().contains("markOffline 0 bob"));
        assertEquals("bob - offline.", MainCanvas.popupText);
        // The open chat also gets an Offline line as its first entry.
        assertEquals("Offline", ((ListEntry) chat.conversation.getItems().elementAt(0)).text());
    }

    @Test
    public void messagesBuzzStatusAndMoodReachTheChat() throws Exception {
        Phone.gateway.command("msg bob alice hi there");
        Phone.waitFor(() -> "Msg. from bob".equals(MainCanvas.popupText));
        ChatWindow chat = AppModel.current.findChat(alice.id, "bob");
        // The unread count shows in the chat's title; once the chat has been fired, a new message
        // leaves the title bare.
        assertEquals("bob (1)", chat.text());
        assertTrue(chat.messages.getText().endsWith("bob: hi there"));
        Phone.gateway.command("buzz bob alice");
        Phone.gateway.command("status bob at work");
        Phone.gateway.command("mood bob glad");
        // Status and mood are joined with a dash in the chat header; waiting on the header also
        // covers the buzz, which was sent before them.
        Phone.waitFor(() -> "at work - glad".equals(chat.header.text()));
        assertEquals("BUZZ from bob", MainCanvas.popupText);
        chat.fire();
        assertTrue(chat.isFocused());
        Phone.gateway.command("msg bob alice again");
        Phone.waitFor(() -> chat.messages.getText().endsWith("again"));
        assertEquals("bob", chat.text());
    }

    @Test
    public void aLinkInAMessageOpensUntilTheTextIsReplaced() throws Exception {
        Vector<String> opened = new Vector<>();
        // Opening a link is reported through the emulator's Message listeners, so the texts they
        // receive record each open.
        Message.addListener((level, title, text, thrown) -> opened.add(text));
        Phone.gateway.command("msg bob alice see https://x.example/a");
        Phone.waitFor(() -> "Msg. from bob".equals(MainCanvas.popupText));
        AppModel.current.findChat(alice.id, "bob").fire();
        // Fire inside the chat opens the link in the message text. Once that text is replaced, the
        // same key opens nothing, and the sleep gives a late open time to show up.
        Phone.press(-5);
        Phone.waitFor(() -> !opened.isEmpty());
        assertTrue(opened.get(0).endsWith(": https://x.example/a"));
        ((ChatTextView) Phone.screen().getItems().elementAt(1)).setText("plain");
        Phone.press(-5);
        Thread.sleep(300);
        assertEquals(1, opened.size());
    }

    @Test
    public void contactRequestsAskAndAddContacts() throws Exception {
        Phone.gateway.command("add frank alice let me in");
        // The request first asks about the sender, shown as nick then id. Answering it leads to a
        // second question about adding the contact, and answering that one too accepts.
        Phone.waitFor(() -> Notifier.question != null && Notifier.question.startsWith("Frank (frank)"));
        Phone.press(-6);
        Phone.waitFor(() -> "Add Frank (frank) to your contacts?".equals(Notifier.question));
        Phone.press(-6);
        Phone.waitFor(() -> AppModel.current.findChat(alice.id, "frank") != null);
        // Accepting sends an addAnswer of 0, which the gateway logs as accepted, and frank joins
        // the first group as an offline contact.
        Phone.waitFor(() -> Phone.gatewayLog().contains("add request of frank to account 0 accepted"));
        assertEquals("Friends|bob/carol/frank/Work|dave/", roster());

        // The gateway puts the user into this account's first group and sends added with its nick,
        // so the roster gains Erin, offline.
        Phone.gateway.command("added erin alice");
        Phone.waitFor(() -> roster().contains("Erin/"));
        Phone.gateway.command("reject carol alice");
        Phone.waitFor(() -> MainCanvas.alert != null);
        assertEquals("carol has rejected your add request.", MainCanvas.alert.text);
        // A rejection raises an alert and marks the contact with the rosterRejected text.
        assertTrue(roster().contains("carol " + Lang.get("rosterRejected")));
    }

    @Test
    public void gatewayNoticesThemeRemovalAndClosing() throws Exception {
        Phone.gateway.command("notice alice maintenance at noon");
        Phone.waitFor(() -> MainCanvas.alert != null);
        assertEquals("maintenance at noon", MainCanvas.alert.text);
        // The 24 hex digits reach the phone as a theme packet with a two-byte length header, and
        // the first colour becomes the background.
        Phone.gateway.command("theme alice 102030405060708090a0b0c0");
        Phone.waitFor(() -> Theme.backgroundColor == 0x102030);
        // Once the status note is gone, the theme record is expected to be in storage.
        Phone.waitFor(() -> Notifier.status == null);
        assertNotNull(Storage.readBytes("shmessenger.theme"));
        // remove names the account; the phone disables it and raises an alert with its user name.
        Phone.gateway.command("remove alice");
        Phone.waitFor(() -> !alice.enabled);
        assertEquals("The account alice was removed.", MainCanvas.alert.text);
        // The phone sees the socket being closed from the gateway's side as a lost connection.
        Phone.gateway.command("disconnect alice");
        Phone.waitFor(() -> Lang.get("msgConnectionLost").equals(MainCanvas.alert.text));
        assertFalse(Main.isConnected());
    }

    @Test
    public void disconnectEndsTheSessionAtTheGateway() throws Exception {
        // Disconnecting the one account logs it out at the gateway and empties the roster.
        Main.disconnectAccount(alice.id);
        Phone.waitFor(() -> Phone.gatewayLog().contains("alice logged out"));
        assertEquals("", roster());
        // This menu choice also clears the session object.
        Phone.press(-6, -2, -2, -5);
        assertNull(Main.session);
        Phone.connect(0, "alice", "alice1");
        // Switching the connection type right after connecting leaves nothing connected, and the
        // gateway sees the line closed.
        Main.instance.setConnType(1);
        assertFalse(Main.isConnected() || alice.connected);
        Phone.waitFor(() -> Phone.gatewayLog().contains("connection closed"));
    }
}
