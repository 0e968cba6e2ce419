/*
 * Ends rounds through GameDriver and checks what happens to the five stored scores at save offsets
 * 32 to 48. An unregistered round goes to GameOverScreen and keeps nothing. A registered round
 * goes to ResultScreen, puts its score in place of the lowest stored one and moves the rank
 * table's cursor. Both tests go through end, which writes the score by reflection while the round
 * is paused, so the running round cannot change it before the right soft key ends it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndOfRoundTest {

    /** Pauses the round, sets its score and ends it with the right soft key. */
    private static void end(MatchGame game, int score) {
        GameDriver.press(GameDriver.KEY_1);
        GameDriver.set(game, "score", score);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // State 4 is the ended state; PauseTest reaches the same value with two right soft
        // presses.
        GameDriver.await(() -> (Integer) GameDriver.get(game, "state") == 4);
    }

    private static int[] scores() {
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            // Each score takes four bytes, so slot i sits at 32 + 4i: 32, 36, 40, 44 and 48.
            scores[i] = MainCanvas.readInt(32 + i * 4);
        }
        return scores;
    }

    @Test
    public void unregisteredTheScoreIsNotKeptAndTheTitleReturns() {
        end(GameDriver.round(false), 25);
        GameDriver.await(() -> GameDriver.screen() instanceof GameOverScreen);
        GameDriver.title();
        assertArrayEquals(new int[5], scores());
    }

    @Test
    public void registeredTheScoreReplacesTheLowestAndTheResultBlinksItsRow() {
        GameDriver.title();
        GameDriver.storeScores(10, 20, 30, 40, 50);
        end(GameDriver.round(true), 35);
        GameDriver.await(() -> GameDriver.screen() instanceof ResultScreen);
        ResultScreen result = (ResultScreen) GameDriver.screen();
        // 35 beats only 10, the lowest, so it takes slot 0, while the rank table below lists all
        // five sorted from highest to lowest.
        assertArrayEquals(new int[] {35, 20, 30, 40, 50}, scores());
        assertEquals(0, MainCanvas.readInt(52));

        ScrollMenu table = GameDriver.get(result, "rankMenu");
        assertArrayEquals(new String[] {"", "状元：50", "榜眼：40", "探花：35", "进士：30", "举人：20", "恭喜你榜上有名！"}, table.items);
        GameDriver.await(() -> (Boolean) GameDriver.get(result, "closing"));
        // The cursor has to reach 2 and later 12 after closing turns true, or await fails after 20
        // seconds.
        GameDriver.await(() -> table.cursor == 2);
        GameDriver.await(() -> table.cursor == 12);

        // KEY_5 leaves the result for GameOverScreen, and title then waits for the settled title
        // so the next test starts there.
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.await(() -> GameDriver.screen() instanceof GameOverScreen);
        GameDriver.title();
    }
}
