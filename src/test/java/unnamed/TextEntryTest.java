/*
 * Types into the login form's ID field by pressing the digit characters as key codes. It checks
 * multi-tap letters, the # mode cycle, wrap-around on a key, the timed commit, the * symbol list
 * and the password field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TextEntryTest {
    private TextInput id;

    /** Opens the login form of the first account, its ID field focused. */
    @Before
    public void openLoginForm() throws Exception {
        Phone.fresh();
        // Fire on the fresh account list opens the first account's login form.
        Phone.press(-5);
        id = (TextInput) Phone.screen().getItems().elementAt(0);
        assertTrue(Phone.screen() instanceof LoginForm);
    }

    private void tap(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            if (key == ' ') {
                // A space in the key string pauses 800 ms so the pending letter is committed and
                // the next press of the same key starts a new letter.
                Thread.sleep(800);
            } else {
                Phone.press(key);
            }
        }
    }

    @Test
    public void multiTapTypesWords() throws Exception {
        // 44 gives h, 33 e, 555 l, then after the pause 555 another l and 666 o.
        tap("4433555 555666");
        assertEquals("hello", id.getText());
        // -8 removes the last character.
        Phone.press(-8);
        assertEquals("hell", id.getText());
    }

    @Test
    public void poundStepsTheModesAndAbcCapitalizesOneLetter() throws Exception {
        // # steps the modes abc, Abc, ABC, 123 and back to abc. Abc capitalises only the next
        // letter and then drops to abc, which is why, after H, two presses of # reach ABC.
        tap("2#");
        assertEquals("Abc", MainCanvas.popupText);
        tap("4433##");
        assertEquals("ABC", MainCanvas.popupText);
        tap("#");
        assertEquals("123", MainCanvas.popupText);
        tap("22#");
        assertEquals("abc", MainCanvas.popupText);
        // a, H and e are letters, and the two 2 presses typed in 123 mode stay digits.
        assertEquals("aHe22", id.getText());
    }

    @Test
    public void keysWrapAroundTheirLetters() throws Exception {
        // Key 7 cycles p, q, r, s, 7 and then wraps: four presses give s, five give 7, six give p
        // again.
        tap("7777 77777 777777");
        assertEquals("s7p", id.getText());
    }

    @Test
    public void thePendingLetterIsCommittedAfterASecond() throws Exception {
        tap("2");
        // Waiting past a second commits the a without a pause; enabling MultiTapInput then lets x
        // go in as typed.
        Thread.sleep(1200);
        MultiTapInput.enabled = true;
        Phone.press('x');
        assertEquals("ax", id.getText());
    }

    @Test
    public void starPicksASymbol() throws Exception {
        // * opens the symbol list; one step down and fire picks the comma.
        tap("2*");
        Phone.press(-2, -5);
        assertEquals("a,", id.getText());
    }

    @Test
    public void thePasswordShowsStarsAndAFullKeyboardTypesStraight() throws Exception {
        // With MultiTapInput.enabled set, # goes in as a character instead of stepping modes; -2
        // first moves focus to the password field.
        MultiTapInput.enabled = true;
        Phone.press(-2, 'p', 'w', '#');
        PasswordInput password = (PasswordInput) Phone.screen().getItems().elementAt(1);
        assertEquals("pw#", password.getText());
        // The field keeps the real text and shows one star per character.
        assertEquals("***", password.shownText());
    }
}
