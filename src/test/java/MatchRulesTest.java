/*
 * Lays out boards by hand in one shared registered round and lets the running game judge them.
 * board pauses the round with KEY_1, replaces every sprite and empties columnCells through
 * reflection, then stacks new items. resume presses KEY_1 again and waits for the chosen items to
 * reach flags 8. Because KEY_1 toggles the pause, every board must be followed by a resume or
 * another KEY_1 press before the next board. The methods are named a to e so that they run in that
 * order, and e ends the round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sets stacks up in a paused round and lets the running round clear them. The methods run by
 * name, so the one that ends the round comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest {

    /**
     * Opened once in startRound and shared by every method, so each method finds the board that
     * the previous one left.
     */
    private static MatchGame game;

    @BeforeClass
    public static void startRound() {
        game = GameDriver.round(true);
    }

    private static int field(String name) {
        return (Integer) GameDriver.get(game, name);
    }

    /** An item as spawnSprite makes it, placed on a stack at row. */
    private static Sprite item(int type, int col, int row) {
        // Column col is placed by the player's hit box col + 1, so column 0 uses box 1. Each row
        // is 9 pixels higher, starting 2 pixels above the top of the box: row 1 of column 0 sits
        // at offsetY + hitY[1] - 11.
        Sprite player = GameDriver.get(game, "player");
        Sprite item = new Sprite(type, 1);
        item.addFrame(0, 0, (SpriteSheet) GameDriver.get(game, "objectSheet"), 17);
        // For a 16 by 16 first frame the last four values passed are 4, 12, 8 and 4.
        item.setHitBox(0, 1, item.firstWidth >> 2, item.firstHeight - 4, item.firstWidth >> 1, 4);
        item.setPosition(player.offsetX + player.hitX[col + 1], player.offsetY + player.hitY[col + 1] - 2 - row * 9);
        // Flags 7 marks a landed item: assertStacked expects it, and RoundTest waits for it once
        // items land.
        item.flags = 7;
        return item;
    }

    /** Pauses the round, empties it and stacks items of the given types from row 1 up. */
    private static Sprite[][] board(int[]... stacks) {
        GameDriver.press(GameDriver.KEY_1);
        GameDriver.await(() -> field("state") == 2);
        Sprite[] sprites = GameDriver.get(game, "sprites");
        int[][] cells = GameDriver.get(game, "columnCells");
        // Slot 0 is left alone. Every other slot gets a disabled sprite, so no item from before
        // takes part in the new board.
        for (int i = 1; i < sprites.length; i++) {
            sprites[i] = new Sprite(0, 1);
            sprites[i].enabled = false;
            sprites[i].dirty = false;
        }
        // columnCells holds sprite indices by column and row, and 0 marks an empty cell; board
        // never fills row 0, so stacks start at row 1.
        for (int[] column : cells) {
            Arrays.fill(column, 0);
        }
        GameDriver.set(game, "combo", 0);
        GameDriver.set(game, "comboTimer", 0);
        Sprite[][] items = new Sprite[stacks.length][];
        // Slots are handed out in order: board({5, 5, 5}, {1}) puts slots 1 to 3 in column 0 at
        // rows 1 to 3 and slot 4 in column 1 at row 1.
        int next = 1;
        for (int col = 0; col < stacks.length; col++) {
            items[col] = new Sprite[stacks[col].length];
            for (int row = 0; row < stacks[col].length; row++) {
                items[col][row] = item(stacks[col][row], col, row + 1);
                sprites[next] = items[col][row];
                cells[col][row + 1] = next++;
            }
        }
        return items;
    }

    /** Drops an item onto the top of a stack that holds top items. */
    private static Sprite drop(int type, int col, int top) {
        // The item starts level with the current top item, 2 pixels higher, and falls with flags
        // 1. It takes the last sprite slot, so a board used with drop must leave that slot empty.
        Sprite item = item(type, col, top);
        item.offsetY -= 2;
        item.flags = 1;
        Sprite[] sprites = GameDriver.get(game, "sprites");
        sprites[sprites.length - 1] = item;
        return item;
    }

    /** Resumes the round until the given items are cleared; returns the points scored. */
    private static int resume(Sprite... cleared) {
        int score = field("score");
        GameDriver.press(GameDriver.KEY_1);
        for (Sprite item : cleared) {
            GameDriver.await(() -> item.flags == 8);
        }
        // One more paint before reading the score, so points added after the last item is marked
        // still count.
        GameDriver.frames(1);
        return field("score") - score;
    }

    private static void assertStacked(Sprite... items) {
        for (Sprite item : items) {
            assertEquals(7, item.flags);
        }
    }

    @Test
    public void aThreeInAStackARowOrADiagonalIsClearedForThreePoints() {
        // The three 5s in column 0 clear for 3 points, and the single items in the other columns
        // stay.
        Sprite[][] stack = board(new int[] {5, 5, 5}, new int[] {1}, new int[] {2});
        assertEquals(3, resume(stack[0]));
        assertStacked(stack[1][0], stack[2][0]);

        Sprite[][] row = board(new int[] {5, 1}, new int[] {5, 2}, new int[] {5});
        assertEquals(3, resume(row[0][0], row[1][0], row[2][0]));
        assertStacked(row[0][1], row[1][1]);

        // The down diagonal runs from column 0 at row 3 through column 1 at row 2 to column 2 at
        // row 1.
        Sprite[][] down = board(new int[] {1, 2, 5}, new int[] {3, 5}, new int[] {5});
        assertEquals(3, resume(down[0][2], down[1][1], down[2][0]));
        assertStacked(down[0][0], down[0][1], down[1][0]);

        Sprite[][] up = board(new int[] {5}, new int[] {1, 5}, new int[] {2, 3, 5});
        assertEquals(3, resume(up[0][0], up[1][1], up[2][2]));
        assertStacked(up[1][0], up[2][0], up[2][1]);
    }

    @Test
    public void bAQuickSecondClearRaisesTheComboAndDoublesThePoints() {
        // A lone clear leaves combo at 0 and starts comboTimer. board sets the timer back to 0, so
        // the saved value is written back to make the second clear count as quick: combo becomes 1
        // and 3 points become 6.
        assertEquals(3, resume(board(new int[] {5, 5, 5})[0]));
        assertEquals(0, field("combo"));
        int timer = field("comboTimer");
        assertTrue(timer > 0);
        Sprite[][] again = board(new int[] {4, 4, 4});
        GameDriver.set(game, "comboTimer", timer);
        assertEquals(6, resume(again[0]));
        assertEquals(1, field("combo"));
    }

    @Test
    public void cEnoughClearsRaiseTheLevelWithItsBanner() {
        int level = field("level");
        Sprite[][] stack = board(new int[] {5, 5, 5});
        // matchCount is set one short of the threshold for the current level, so this one clear
        // reaches it.
        GameDriver.set(game, "matchCount", ((int[]) GameDriver.get(MatchGame.class, "levelThresholds"))[level] - 1);
        resume(stack[0]);
        GameDriver.await(() -> field("level") == level + 1);
        assertTrue(field("flashTimer") > 0);
    }

    @Test
    public void dTheSpecialItemClearsEveryStackedItemOfTheTypeBeneathIt() {
        // The special item (type -1) falls onto column 1. It scores 3 and clears itself along with
        // the three stacked 5s, while the 2 and the 3 stay.
        Sprite[][] items = board(new int[] {5, 2}, new int[] {5}, new int[] {3, 5});
        Sprite special = drop(-1, 1, 1);
        assertEquals(3, resume(special, items[0][0], items[1][0], items[2][1]));
        assertStacked(items[0][1], items[2][0]);
    }

    @Test
    public void eAStackThatGrowsTooHighEndsTheRound() {
        // The stack is 3 shorter than a column and alternates 1 and 2, so nothing matches. The
        // dropped 3 makes it too high, the round ends in state 4 and the bottom item gets flags 9.
        int[] high = new int[((int[][]) GameDriver.get(game, "columnCells"))[0].length - 3];
        for (int row = 0; row < high.length; row++) {
            high[row] = 1 + row % 2;
        }
        Sprite[][] items = board(high);
        drop(3, 0, high.length);
        GameDriver.press(GameDriver.KEY_1);
        GameDriver.await(() -> field("state") == 4);
        assertEquals(9, items[0][0].flags);
    }
}
