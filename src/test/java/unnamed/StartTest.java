/*
 * Writes settings and one account record straight into storage on a fresh phone, restarts, and
 * checks that startPoint applied them before the licence check stopped it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import shm.mobile.shmessenger.Main;

public class StartTest {
    @Test
    public void startReadsStoredSettingsAndAccountsBeforeTheLicenceCheck() throws Exception {
        Phone.fresh();
        Hashtable settings = new Hashtable();
        settings.put("fullKeyb", "true");
        settings.put("sound", "false");
        Storage.writeTable("shmessenger.settings", settings);
        Hashtable accounts = new Hashtable();
        // An account record is a set of NUL-separated fields stored under its list index; this one
        // becomes the first entry, and the list still holds six.
        accounts.put("0", "4\0" + "1\0" + "0\0" + "erin\0erin1");
        Storage.writeTable("shmessenger.accounts", accounts);

        Phone.start();

        assertEquals("false", Main.settings.get("sound"));
        assertTrue(!Notifier.soundEnabled);
        assertTrue(MultiTapInput.enabled);
        assertTrue(Phone.screen() instanceof AccountListScreen);
        ListEntry first = (ListEntry) Phone.screen().getItems().elementAt(0);
        assertEquals("ICQ: erin", first.text());
        assertEquals(6, Phone.screen().getItemCount());
    }
}
