/*
 * Starts a registered round by hand so that the countdown can be watched: countdownFrame passes 3,
 * 2 and 1 before state 1. After the first item falls (flags 1), the right key and then the left
 * key are held 40 paints each to push the player against both edges. The test then waits for a
 * landed item (flags 7) or for points.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {

    private static boolean any(Sprite[] sprites, int flags) {
        for (Sprite sprite : sprites) {
            if (sprite.flags == flags) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void countdownThenItemsFallThePlayerMovesAndItemsLand() {
        GameDriver.title();
        MainCanvas.initialized = true;
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await(() -> GameDriver.screen() instanceof MatchGame);
        MatchGame game = (MatchGame) GameDriver.screen();
        for (int count = 3; count >= 1; count--) {
            // The loop variable changes, so the lambda captures this final copy instead.
            final int frame = count;
            GameDriver.await(() -> (Integer) GameDriver.get(game, "countdownFrame") == frame);
        }
        GameDriver.await(() -> (Integer) GameDriver.get(game, "state") == 1);
        Sprite[] sprites = GameDriver.get(game, "sprites");
        GameDriver.await(() -> any(sprites, 1));

        // The middle stack's hit box is kept inside the view, moving 4 pixels a frame.
        Sprite player = GameDriver.get(game, "player");
        int start = player.offsetX;
        GameDriver.hold(GameDriver.RIGHT, 40);
        int right = player.offsetX + player.hitX[2];
        assertTrue(player.offsetX > start);
        // At 4 pixels a frame, the box stops less than 4 pixels from the limit: with viewWidth 128
        // and hitW[2] 16, its x must be 112 to 115.
        assertTrue("right edge " + right, right >= MainCanvas.viewWidth - player.hitW[2] && right < MainCanvas.viewWidth - player.hitW[2] + 4);
        GameDriver.hold(GameDriver.LEFT, 40);
        int left = player.offsetX + player.hitX[2];
        assertTrue("left edge " + left, left <= 0 && left > -4);

        GameDriver.await(() -> any(sprites, 7) || (Integer) GameDriver.get(game, "score") > 0);
    }
}
