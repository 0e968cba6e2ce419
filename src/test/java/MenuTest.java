/*
 * Walks the title menu by keys only. Each test waits for the settled title, slides the menu in
 * with the right soft key, moves with UP and DOWN and chooses with the left soft key. open treats
 * reversing without moving as a fully shown menu. The methods run by name from job2 to job6, so
 * exit comes last; it stops the MIDlet for the rest of the JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Walks one game through the title menu and its panels, ending with exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static ScrollMenu menu(MenuScreen screen) {
        return GameDriver.get(screen, "menu");
    }

    private static boolean open(MenuScreen screen) {
        return (Boolean) GameDriver.get(screen, "reversing") && !(Boolean) GameDriver.get(screen, "moving");
    }

    /** Slides the title menu in, moves the cursor down to index and chooses it. */
    private static MenuScreen choose(int index, int state) {
        // index is the number of DOWN presses from cursor 0, and state is the MenuScreen.state the
        // chosen panel must reach: 2 for help, 3 for scores and 4 for about.
        MenuScreen title = GameDriver.title();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await(() -> open(title));
        for (int i = 0; i < index; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
        MenuScreen[] panel = new MenuScreen[1];
        GameDriver.await(() -> {
            Object screen = GameDriver.screen();
            // The panel is a new MenuScreen, so the title instance is ruled out here.
            panel[0] = screen instanceof MenuScreen && screen != title ? (MenuScreen) screen : null;
            return panel[0] != null && MenuScreen.state == state && open(panel[0]);
        });
        return panel[0];
    }

    @Test
    public void job2TitleMenuSlidesInWithItsBounceAndOut() {
        MenuScreen title = GameDriver.title();
        ScrollMenu menu = menu(title);
        assertArrayEquals(new String[] {"", "帮助", "成绩", "关于", "退出"}, menu.items);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        Set<Integer> xs = new HashSet<Integer>();
        // Every originX seen while the menu slides is kept, so the bounce positions 46 and 50 can
        // be checked afterwards.
        GameDriver.await(() -> {
            xs.add(menu.originX);
            return open(title);
        });
        // Slid in from the right edge, 20 pixels a frame, to 48, bouncing 2 pixels either way.
        assertEquals(48, menu.originX);
        assertTrue(xs.toString(), xs.contains(46) && xs.contains(50));

        // Cursor 0 is the first choice, items[1], since items[0] is empty. UP from 0 wraps to 3,
        // the last choice, and DOWN wraps back to 0.
        GameDriver.press(GameDriver.UP);
        assertEquals(3, menu.cursor);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, menu.cursor);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await(() -> !(Boolean) GameDriver.get(title, "moving"));
        // The second right soft press slides the menu out past x 128, the screen width, and the
        // title stays the current screen.
        assertTrue(menu.originX >= 128);
        assertEquals(title, GameDriver.screen());
    }

    @Test
    public void job3HelpShowsTheControlsAndReturnsToTheTitle() {
        MenuScreen help = choose(0, 2);
        assertArrayEquals(new String[] {"", "左键：向左移", "右键：向右移"}, menu(help).items);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.title();
    }

    @Test
    public void job4ScoresShowsTheStoredScoresSorted() {
        // The scores are stored unsorted and must show from highest to lowest.
        GameDriver.storeScores(30, 50, 10, 40, 20);
        ScrollMenu scores = menu(choose(1, 3));
        assertArrayEquals(new String[] {"", " 状元： 50", " 榜眼： 40", " 探花： 30", " 进士： 20", " 举人： 10"}, scores.items);
        assertArrayEquals(new String[] {"排行榜"}, scores.lines);
        // FIRE leaves the scores panel, the right soft key leaves about and the left soft key
        // leaves help; each is followed by a wait for the title.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.title();
    }

    @Test
    public void job5AboutShowsTheAboutLines() {
        ScrollMenu about = menu(choose(2, 4));
        assertEquals(5, about.lastIndex);
        assertEquals("示例工作室荣誉出品", about.items[1]);
        assertEquals("010-55550100", about.items[5]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.title();
    }

    @Test
    public void job6ExitEndsTheLoopAndTheMIDlet() {
        MenuScreen title = GameDriver.title();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.await(() -> open(title));
        // UP from cursor 0 wraps to the last choice, exit.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await(() -> GameMIDlet.exiting);
        GameDriver.await(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
        // Once the MIDlet is gone, a frame count unchanged over 300 ms shows that the loop no
        // longer paints.
        int frame = MainCanvas.frameCount;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals(frame, MainCanvas.frameCount);
    }
}
