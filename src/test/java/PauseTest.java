/*
 * Checks pausing in a registered round. KEY_1 gives state 2, where a held key moves nothing, and
 * the left soft key resumes to state 1. hideNotify pauses the round by itself. The right soft key
 * pauses a running round, and pressed again while paused it ends the round in state 4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class PauseTest {

    private static MatchGame game;

    private static int state() {
        return (Integer) GameDriver.get(game, "state");
    }

    private static int[] positions() {
        Sprite[] sprites = GameDriver.get(game, "sprites");
        // Every sprite's y goes in first and the player's x in the extra last slot, so one array
        // comparison covers both falling items and player moves.
        int[] ys = new int[sprites.length + 1];
        for (int i = 0; i < sprites.length; i++) {
            ys[i] = sprites[i].offsetY;
        }
        ys[sprites.length] = ((Sprite) GameDriver.get(game, "player")).offsetX;
        return ys;
    }

    @Test
    public void pauseFreezesTheRoundUntilResumedOrEnded() {
        game = GameDriver.round(true);
        GameDriver.press(GameDriver.KEY_1);
        assertEquals(2, state());
        int[] frozen = positions();
        GameDriver.hold(GameDriver.RIGHT, 10);
        assertArrayEquals(frozen, positions());

        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(1, state());
        GameDriver.frames(2);
        assertFalse(Arrays.equals(frozen, positions()));

        GameMIDlet.gameScreen.hideNotify();
        GameDriver.await(() -> state() == 2);
        GameDriver.press(GameDriver.KEY_1);
        assertEquals(1, state());
        // After the resume that follows hideNotify, MainCanvas.hidden is back to false.
        assertFalse(MainCanvas.hidden);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, state());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(4, state());
    }
}
