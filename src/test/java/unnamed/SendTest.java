/*
 * Exercises file sending, group messages, language packs, raw packets and avatars against a
 * logged-in first account. HTTP requests go through a proxy on the gateway's HTTP port, so every
 * URL, whatever its host, is served by the gateway. The gateway answers /files/ paths from its
 * uploads and its files folder.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;

public class SendTest {
    private Account alice;

    @Before
    public void connect() throws Exception {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "5080");
        Phone.fresh();
        alice = Phone.connect(0, "alice", "alice1");
    }

    @Test
    public void aGroupMessageGoesToTheCheckedGroupsOnly() throws Exception {
        // The menu's first choice opens the group message form, which has four items.
        Phone.press(-6, -5);
        Form form = Phone.screen();
        assertEquals(4, form.getItemCount());
        // Two presses of key 4 give h; after the 800 ms pause commits it, three more give i, so
        // the text is hi.
        Phone.press('4', '4');
        Thread.sleep(800);
        Phone.press('4', '4', '4');
        // Both groups are checked with -2 and -5 each, then the menu sends the message and the
        // roster comes back.
        Phone.press(-2, -5, -2, -5, -6, -5);
        assertSame(AppModel.current.roster, Phone.screen());
        // The contacts of both groups get the message; the gateway adds not logged in for a
        // recipient with no session.
        Phone.waitFor(() -> Phone.gatewayLog().contains("message from alice to dave: hi (not logged in)"));
        assertTrue(Phone.gatewayLog().contains("message from alice to bob: hi (not logged in)"));
        assertTrue(Phone.gatewayLog().contains("message from alice to carol: hi"));

        // The count below stays at three, so this second send, with a single toggle, reached no
        // contact.
        Phone.press(-6, -5, -2, -5, -6, -5);
        Phone.gateway.command("msg bob alice done");
        Phone.waitFor(() -> Phone.gatewayLog().contains("message from bob"));
        // split yields one more piece than there are matches, hence the minus one.
        assertEquals(3, Phone.gatewayLog().split("message from alice").length - 1);

        Main.instance.disconnect();
        alice.enabled = false;
        // With only the sixth account connected, the same menu choice shows the info alert and
        // stays on the roster.
        Phone.connect(5, "gina", "gina1");
        Phone.press(-6, -5);
        assertSame(Alerts.info, MainCanvas.alert);
        assertSame(AppModel.current.roster, Phone.screen());
    }

    @Test
    public void aSentFileIsLinkedInTheChatAndServed() throws Exception {
        ChatWindow chat = AppModel.current.openChat(alice.id, "bob");
        byte[] data = "notes\n".getBytes();
        // The gateway stores the upload under up/ and its upload count and keeps the name it is
        // sent, so the underscore in the URL shows the phone replaced the space.
        Main.instance.sendFileBytes(chat.getContact(), "my notes.txt", data);
        String url = "http://www.chatapp.example/files/up/0/my_notes.txt";
        assertTrue(chat.messages.getText().endsWith("Me: " + url));
        Phone.waitFor(() -> Phone.gatewayLog().contains("message from alice to bob: " + url));
        // The example host is reached through the proxy set in the setup, so the gateway serves
        // back the stored bytes.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    public void aLanguagePackIsDownloadedAndKept() throws Exception {
        // Pack 1 is fetched over HTTP and applied at once, then read back from storage after the
        // restart.
        Main.downloadLanguage(1);
        assertEquals("Conturi", Lang.get("accTitle"));
        Phone.start();
        assertEquals("Conturi", Lang.get("accTitle"));
        try {
            // A failed download throws with the message Download failed. and leaves the kept pack
            // in place.
            Main.downloadLanguage(0);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Download failed.", expected.getMessage());
        }
        assertEquals("Conturi", Lang.get("accTitle"));
    }

    @Test
    public void rawTextGoesOutAndAnInactiveAccountIsRefused() throws Exception {
        // The text goes out as a raw packet, which the gateway logs.
        Main.forwardToConnection("PING 1");
        Phone.waitFor(() -> Phone.gatewayLog().contains("raw: PING 1"));
        assertTrue(Main.checkAccountActive(alice.id));
        // The second account is not enabled, so the check gives false and raises the
        // msgAccountInactive alert.
        assertFalse(Main.checkAccountActive(((Account) Main.accounts.elementAt(1)).id));
        assertEquals(Lang.get("msgAccountInactive"), MainCanvas.alert.text);
    }

    @Test
    public void aChangedAvatarIsFetchedForTheChat() throws Exception {
        ChatWindow chat = AppModel.current.openChat(alice.id, "bob");
        // Each avatar command makes the gateway tell watchers that the avatar changed, and the
        // open chat then asks for a new one; the second round's log shows the 64 by 64 size it
        // requests.
        Phone.gateway.command("avatar bob");
        Phone.waitFor(() -> chat.avatar != null);
        Phone.gateway.command("avatar bob");
        Phone.waitFor(() -> Phone.gatewayLog().contains("avatar of bob 64x64"));
        // The chat header shows the same image object that the chat holds.
        assertSame(chat.avatar, chat.header.icon);
    }
}
