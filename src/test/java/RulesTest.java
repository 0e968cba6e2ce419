/*
 * Calls helpers of SineTable, Sprite, SpriteSheet, FontRenderer and ScrollMenu directly and checks
 * their results. The drawing tests need MicroEmulator's images, so solidFrame starts the game and
 * sets GameMIDlet.exiting to stop its loop. From then on the MIDlet stays stopped for the rest of
 * the JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DirectUtils;

public class RulesTest {

    @Test
    public void sineValueCoversAllFourQuadrants() {
        assertEquals(0, SineTable.sineValue(0));
        // 9 and 45, which are 36 apart, both give 256, while 20 and 30 give negative values.
        assertEquals(256, SineTable.sineValue(9));
        assertEquals(196, SineTable.sineValue(13));
        assertEquals(-88, SineTable.sineValue(20));
        assertEquals(-222, SineTable.sineValue(30));
        assertEquals(256, SineTable.sineValue(45));
    }

    @Test
    public void sortIntsSortsBothWays() {
        int[] values = {3, -1, 7, 0, 7};
        // '>' sorts from high to low and '<' from low to high; the two 7s end up side by side
        // either way.
        SineTable.sortInts(values, '>');
        assertArrayEquals(new int[] {7, 7, 3, 0, -1}, values);
        SineTable.sortInts(values, '<');
        assertArrayEquals(new int[] {-1, 0, 3, 7, 7}, values);
    }

    @Test
    public void rectanglesOverlapWhenACornerLiesInsideTheOtherEdgesIncluded() {
        assertTrue(Sprite.rectsOverlap(0, 0, 10, 10, 5, 5, 10, 10));
        // A rectangle starting at 10,10 shares only the first one's corner point and still counts,
        // while one starting at 11 does not.
        assertTrue(Sprite.rectsOverlap(0, 0, 10, 10, 10, 10, 4, 4));
        assertTrue(Sprite.rectsOverlap(0, 0, 20, 20, 5, 5, 4, 4));
        assertFalse(Sprite.rectsOverlap(0, 0, 10, 10, 11, 0, 4, 4));
        assertFalse(Sprite.rectsOverlap(0, 0, 10, 10, 0, 11, 4, 4));
    }

    @Test
    public void transformsCombineAsMirrorsAndTurns() {
        // The expected codes show that 1 combined with 1 gives 0, and that 0 leaves the other
        // value, 6, unchanged.
        assertEquals(0, Sprite.combineTransforms(1, 1));
        assertEquals(6, Sprite.combineTransforms(0, 6));
        assertEquals(3, Sprite.combineTransforms(2, 1));
        assertEquals(3, Sprite.combineTransforms(5, 5));
        assertEquals(0, Sprite.combineTransforms(5, 6));
    }

    /** Starts MicroEmulator for its images and fonts, then stops the game loop so nothing else draws. */
    private static SpriteSheet solidFrame(int w, int h) {
        GameDriver.title();
        GameMIDlet.exiting = true;
        // Waiting until MIDletBridge no longer reports the game keeps its paints from racing with
        // the drawing done here.
        GameDriver.await(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
        // The frame is w by h of opaque 0xffff0000, and appendFrame gives the sheet its one frame.
        SpriteSheet sheet = new SpriteSheet(DirectUtils.createImage(w, h, 0xffff0000), 1);
        sheet.appendFrame();
        return sheet;
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void spritesCycleOnlyThroughTheFramesAdded() {
        // The sprite has room for three frames but gets two, so advance from 0 shows 1, 0 and 1
        // and never the empty third.
        Sprite sprite = new Sprite(0, 3);
        SpriteSheet sheet = solidFrame(4, 2);
        sprite.addFrame(0, 0, sheet, 0);
        sprite.addFrame(0, 0, sheet, 0);
        sprite.setCurrent(0);
        for (int shown : new int[] {1, 0, 1}) {
            sprite.advance();
            assertTrue(sprite.enabledFlags[shown]);
            assertFalse(sprite.enabledFlags[1 - shown]);
        }
    }

    @Test
    public void turnedTilesFillATallBox() {
        SpriteSheet sheet = solidFrame(4, 2);
        Image box = Image.createImage(2, 8);
        SpriteSheet.setGraphics(box.getGraphics());
        // The 4 by 2 frame is tiled into a 2 by 8 box with the last argument 5, and every pixel
        // must come out red, so the tiles leave no gap.
        sheet.drawTiled(0, 0, 0, 2, 8, 5);
        for (int pixel : pixels(box)) {
            assertEquals(0xffff0000, pixel);
        }
    }

    @Test
    public void theDigitFlagLeavesTextThatStartsWithALetterInTheFontsPlace() {
        FontRenderer.setDigitSet(solidFrame(4, 2), 1);
        FontRenderer.setFontSize(8);
        Image[] texts = {Image.createImage(60, 20), Image.createImage(60, 20)};
        // The two states differ only in bit 0x00040000, and "A1" must draw the same pixels with it
        // and without it.
        int[] states = {0x10, 0x00040010};
        for (int i = 0; i < 2; i++) {
            Graphics g = texts[i].getGraphics();
            FontRenderer.drawAlignedText(g, "A1", 0xff000000, 0, 0, 0, 60, 20, states[i], 0);
        }
        assertArrayEquals(pixels(texts[0]), pixels(texts[1]));
    }

    private static ScrollMenu tenItems() {
        ScrollMenu menu = new ScrollMenu(1);
        menu.setFrames(0, null, new int[] {0, 0, 0, 0}, 0, null, null, null, null, null, 0, 0, 0);
        menu.setLayout(10, 2, 2, 0, 0, 0, 0);
        menu.setArea(60, 50);
        menu.addItems(new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"});
        return menu;
    }

    private static void key(ScrollMenu menu, int mask) {
        // The mask is set for exactly one update and then cleared, so the next update sees no key.
        MainCanvas.m_pressedState = mask;
        menu.update();
        MainCanvas.m_pressedState = 0;
    }

    @Test
    public void theMenuCursorWrapsAndPagesStopAtTheEnds() {
        ScrollMenu menu = tenItems();
        assertEquals(4, menu.visibleRows);
        // Ten items with 4 visible rows. keyMasks[0] wraps 0 to 9 and scrolls the top to 6 so rows
        // 6 to 9 show, and [2] wraps back to 0. [3] pages 0 to 4, then stops at top 6, which is 10
        // minus 4. [1] pages back to 2, then stops the top at 0 while the cursor stays at 2. [4]
        // selects the cursor and [5] gives -2.
        key(menu, menu.keyMasks[0]);
        assertEquals(9, menu.cursor);
        assertEquals(6, menu.scrollTop);
        key(menu, menu.keyMasks[2]);
        assertEquals(0, menu.cursor);
        assertEquals(0, menu.scrollTop);

        key(menu, menu.keyMasks[3]);
        assertEquals(4, menu.cursor);
        key(menu, menu.keyMasks[3]);
        assertEquals(6, menu.scrollTop);
        assertEquals(6, menu.cursor);
        key(menu, menu.keyMasks[1]);
        assertEquals(2, menu.scrollTop);
        assertEquals(2, menu.cursor);
        key(menu, menu.keyMasks[1]);
        assertEquals(0, menu.scrollTop);
        assertEquals(2, menu.cursor);

        key(menu, menu.keyMasks[4]);
        assertEquals(2, menu.selected);
        key(menu, menu.keyMasks[5]);
        assertEquals(-2, menu.selected);
    }
}
