/*
 * Follows SplashScreen from launch. The slash image is loaded before the logo, then
 * MainCanvas.actors[0] holds the eight-line notice. After that, paintEnabled turns false while the
 * splash stays current, and the title comes last. start launches only once per JVM, so the splash
 * is seen only if this test is the first to start the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {

    @Test
    public void splashShowsBothImagesAndTheNoticeThenTheTitle() {
        GameDriver.start();
        GameDriver.await(() -> GameDriver.screen() instanceof SplashScreen);
        SplashScreen splash = (SplashScreen) GameDriver.screen();

        GameDriver.await(() -> GameDriver.get(splash, "slashSprite") != null);
        assertNull(GameDriver.get(splash, "logoSprite"));
        SpriteSheet slash = GameDriver.get(splash, "slashSprite");
        // A frame wider than 1 pixel shows that a real image was loaded.
        assertTrue("/Slash.png is loaded", slash.getFrameWidth(0) > 1);

        GameDriver.await(() -> GameDriver.get(splash, "logoSprite") != null);
        SpriteSheet logo = GameDriver.get(splash, "logoSprite");
        assertTrue("/Logo.png is loaded", logo.getFrameWidth(0) > 1);

        GameDriver.await(() -> MainCanvas.actors != null);
        ScrollMenu notice = MainCanvas.actors[0];
        assertEquals(8, notice.lastIndex);
        assertEquals("抵制不良游戏", notice.items[1]);
        assertEquals("享受健康生活", notice.items[8]);
        // The notice is painted once, then only update runs on to frame 90.
        GameDriver.await(() -> !MainCanvas.paintEnabled);
        assertSame(splash, GameDriver.screen());

        GameDriver.title();
    }
}
