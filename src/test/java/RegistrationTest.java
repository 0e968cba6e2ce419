/*
 * Follows the unregistered path from the title. RegisterScreen shows the serial kept at save
 * offset 16, arrow keys build the code and FIRE stores the entered code at offset 20 even when it
 * is wrong. The round then starts with initialized still false, both at once and after MatchGame
 * appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegistrationTest {

    @Test
    public void aWrongCodeIsStoredAndRefusedThenTheRoundStartsUnregistered() {
        GameDriver.title();
        assertFalse(MainCanvas.initialized);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await(() -> GameDriver.screen() instanceof RegisterScreen);
        RegisterScreen register = (RegisterScreen) GameDriver.screen();
        ScrollMenu layer = GameDriver.get(register, "layer");
        int serial = MainCanvas.readInt(16);
        GameDriver.await(() -> ("序列号:" + serial).equals(layer.items[1]));

        // From digit 0: RIGHT goes to digit 1, UP makes it 1, RIGHT goes to digit 2, DOWN turns
        // its 0 into 9, and three LEFTs wrap round to digit 5, giving 019000.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(5, register.selectedDigit);
        // The chosen digit blinks.
        GameDriver.await(() -> "验证码:019000".equals(layer.items[2]));
        // The chosen digit, the sixth, shows in turn as 0 and as an underscore.
        GameDriver.await(() -> "验证码:01900_".equals(layer.items[2]));

        GameDriver.press(GameDriver.FIRE);
        assertTrue(register.registered);
        // The code is stored as a number, so 019000 reads back as 19000.
        assertEquals(19000, MainCanvas.readInt(20));
        assertFalse(MainCanvas.initialized);
        GameDriver.await(() -> GameDriver.screen() instanceof MatchGame);
        assertFalse(MainCanvas.initialized);
    }
}
