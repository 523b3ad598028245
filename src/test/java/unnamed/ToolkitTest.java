/*
 * Checks the shared screen toolkit on a fresh phone's account list: focus, the menu and Back, the
 * clock, key repeat, and Notifier's notes, status, error alert and blocking confirm.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

public class ToolkitTest {
    @Before
    public void start() throws Exception {
        Phone.fresh();
    }

    @Test
    public void focusMovesAndTheMenuRunsACommandAndBackCloses() throws Exception {
        Form list = Phone.screen();
        // Two -2 presses take focus from 0 to 2, and -1 brings it back to 1.
        Phone.press(-2, -2);
        assertEquals(2, list.focusIndex);
        Phone.press(-1);
        assertEquals(1, list.focusIndex);
        // The second menu entry leads to the roster, and -7 returns to the very same list object.
        Phone.press(-6, -2, -5);
        assertSame(AppModel.current.roster, Phone.screen());
        Phone.press(-7);
        assertSame(list, Phone.screen());
    }

    @Test
    public void theClockShowsTheTime() throws Exception {
        Calendar now = Calendar.getInstance();
        String minute = (now.get(Calendar.MINUTE) < 10 ? "0" : "") + now.get(Calendar.MINUTE);
        // The minute is padded to two digits as the clock shows it, and the wait lets the clock
        // catch up.
        Phone.waitFor(() -> Phone.canvas().clockText.endsWith(":" + minute));
    }

    @Test
    public void aHeldKeyRepeatsUntilReleased() throws Exception {
        Form list = Phone.screen();
        // Only pressed, never released, so focus keeps moving by repeat until it reaches at least
        // 3.
        Phone.canvas().keyPressed(-2);
        Phone.waitFor(() -> list.focusIndex >= 3);
        Phone.canvas().keyReleased(-2);
        int focus = list.focusIndex;
        // After release, 300 ms pass with focus unchanged, so the repeat has stopped.
        Thread.sleep(300);
        assertEquals(focus, list.focusIndex);
    }

    @Test
    public void noticesShowAndGo() throws Exception {
        // A note shown for 100 goes away by itself, which the wait checks.
        Notifier.showNote("note", 100);
        assertEquals("note", MainCanvas.popupText);
        Phone.waitFor(() -> MainCanvas.popupText == null);

        Notifier.showStatus("busy");
        // A key press leaves the status in place; it goes only with hideStatus.
        Phone.press(-2);
        assertEquals("busy", Notifier.status);
        Notifier.hideStatus();
        assertNull(Notifier.status);

        Notifier.showError("bad");
        assertTrue(MainCanvas.alert instanceof ErrorSoundAlert);
        assertSame(Theme.errorIcon, MainCanvas.alert.icon);
        // This press only closes the alert: focus stays at 1, where the press during the status
        // had moved it from 0.
        Phone.press(-2);
        assertNull(MainCanvas.alert);
        assertEquals(1, Phone.screen().focusIndex);

        int[] answers = new int[2];
        // confirm blocks until it is answered, so both questions are asked on their own thread
        // while this one presses keys.
        Thread asker = new Thread(() -> {
            answers[0] = Notifier.confirm("yes?");
            answers[1] = Notifier.confirm("no?");
        });
        asker.start();
        Phone.waitFor(() -> "yes?".equals(Notifier.question));
        // -2 does not answer; -6 then gives 0 for the first question, and -7 gives 1 for the
        // second.
        Phone.press(-2, -6);
        Phone.waitFor(() -> "no?".equals(Notifier.question));
        Phone.press(-7);
        asker.join(2000);
        assertEquals(0, answers[0]);
        assertEquals(1, answers[1]);
    }
}
