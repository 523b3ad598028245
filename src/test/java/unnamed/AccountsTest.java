/*
 * Drives the account list by key presses to define accounts through the login form, restarts the
 * phone, and checks that accounts, passwords and the typing setting come back from the record
 * store. A second test stores a theme and checks that it survives a restart. It then shows that a
 * short theme raises an error and that an emptied record falls back to the default colours.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;

public class AccountsTest {
    @Before
    public void start() throws Exception {
        Phone.fresh();
        MultiTapInput.enabled = true;
    }

    private static ListEntry entry(int index) {
        return (ListEntry) Phone.screen().getItems().elementAt(index);
    }

    /** Fires the entry, types into the login form and chooses Set (menu 0) or Cancel (menu 1). */
    private static void define(int index, String id, String password, boolean invisible, int command) {
        // Focus is walked down and back up first, so each call counts index from the same entry
        // whatever focus the previous call left.
        Phone.press(-2, -2, -2, -2, -2, -2, -1, -1, -1, -1, -1, -1);
        for (int i = 0; i < index; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        // Characters are pressed as their own key codes, which the setup's MultiTapInput.enabled
        // lets through as typed.
        Phone.press(id.chars().toArray());
        Phone.press(-2);
        Phone.press(password.chars().toArray());
        Phone.press(-2);
        // When invisible is asked for, the field after the password is fired once; the restart
        // test reads invisible back as true.
        if (invisible) {
            Phone.press(-5);
        }
        Phone.press(-6);
        for (int i = 0; i < command; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    @Test
    public void accountsAndSettingsAreKeptOverARestart() throws Exception {
        define(0, "ymike", "pw1", false, 0);
        define(4, "2345", "pw2", true, 0);
        define(1, "msn", "pw3", true, 1);
        assertEquals("Yahoo!: ymike", entry(0).text());
        assertTrue(entry(4).enabled);
        // Cancel leaves this entry undefined and disabled, showing the srvDefine text after the
        // service name.
        assertEquals("MSN: " + Lang.get("srvDefine"), entry(1).text());
        assertTrue(!entry(1).enabled);

        Phone.press(-6, -1, -5);
        Phone.start();

        assertTrue(MultiTapInput.enabled);
        assertEquals("ICQ: 2345", entry(4).text());
        Account icq = (Account) Main.accounts.elementAt(4);
        // The id holds 4 in its high four bits and 4 in its low ones: 4 << 4 | 4 is 68.
        assertEquals(4 << 4 | 4, icq.id);
        assertTrue(icq.enabled && icq.invisible);
        assertEquals("pw2", icq.password);
        Account yahoo = (Account) Main.accounts.elementAt(0);
        assertTrue(yahoo.enabled && !yahoo.invisible);
        assertTrue(!((Account) Main.accounts.elementAt(1)).enabled);
    }

    @Test
    public void aPushedThemeIsKeptAndABrokenOneFallsBack() throws Exception {
        // A two-byte header holding the length 12 comes first, then four three-byte colours, which
        // storeTheme reads from offset 2; serialize below gives them back in the same order.
        byte[] theme = {0, 12, 0, 0, 0x20, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, (byte) 0xFF, 0, 0x40, 0x40, 0x40};
        Main.storeTheme(theme, 2, 12);
        assertEquals(0x20, Theme.backgroundColor);
        Phone.start();
        assertEquals(0xFFFFFF, Theme.textColor);
        assertEquals("000020ffffff00ff00404040", Theme.serialize());

        // Three bytes cannot fill four colours, and this raises the textThemeError alert.
        Main.storeTheme(new byte[] {0, 3, 1, 2, 3}, 2, 3);
        assertEquals(AppModel.textThemeError, MainCanvas.alert.text);
        // An empty table written over the theme record makes the next start fall back to a white
        // background, report no custom theme and leave no theme bytes to read.
        Storage.writeTable("shmessenger.theme", new java.util.Hashtable());
        Phone.start();
        assertEquals(0xFFFFFF, Theme.backgroundColor);
        assertNull(Theme.serialize());
        assertNull(Storage.readBytes("shmessenger.theme"));
    }
}
