/*
 * Plays a timed start-up sequence keyed on MainCanvas.frameCount, which the constructor resets to
 * 0. update loads each asset on the exact frame it first appears (0, 30 and 60) and sets
 * paintEnabled. draw clears the screen to white and shows the first image for frames 0 to 29, the
 * second for frames 30 to 59, and then an eight-line ScrollMenu notice kept in MainCanvas.actors.
 * At frame 90 update calls MainCanvas.setScene(2).
 */
import javax.microedition.lcdui.Font;

public final class SplashScreen implements Screen {

    private SpriteSheet slashSprite;
    private SpriteSheet logoSprite;

    public SplashScreen() {
        FontRenderer.setFontSize(Font.SIZE_SMALL);
        GameMIDlet.frameDelay = 50;
        MainCanvas.running = false;
        MainCanvas.updateEnabled = true;
        MainCanvas.frameCount = 0;
    }

    /**
     * The cases match exact frame numbers only, so each asset is built once, provided frameCount
     * passes through that value.
     */
    public final void update() {
        switch (MainCanvas.frameCount) {
            case 0:
                slashSprite = new SpriteSheet(FontRenderer.loadImage("/Slash.png"), 1);
                slashSprite.appendFrame();
                MainCanvas.paintEnabled = true;
                return;
            case 30:
                logoSprite = new SpriteSheet(FontRenderer.loadImage("/Logo.png"), 1);
                logoSprite.appendFrame();
                MainCanvas.paintEnabled = true;
                return;
            case 60:
                MainCanvas.actors = new ScrollMenu[1];
                MainCanvas.actors[0] = new ScrollMenu(1);
                MainCanvas.actors[0].setFrames(1, null, new int[]{0xff000000, 0, 0, 0xfffecd07, 0xff621e01, 0xfffe8107, 0xfffdfa02, 0xfffe8107}, 0, null, new int[]{0xff000000, 0xffffffff, 0, 0}, null, new int[]{0xff000000, 0xffffffff, 0, 0}, null, 16, 0, 0);
                MainCanvas.actors[0].setLayout(FontRenderer.fontHeight, 3, 2, 0, 0, 0, 0);
                MainCanvas.actors[0].addItems(new String[]{"抵制不良游戏", "拒绝盗版游戏", "注意自我保护", "谨防受骗上当", "适度游戏益脑", "沉迷游戏伤身", "合理安排时间", "享受健康生活"});
                // Width fits the second line plus 16 pixels. Height is eight rows of font height
                // plus 2, plus 14 more pixels: 126 with a 12-pixel font.
                MainCanvas.actors[0].setArea(FontRenderer.measureWidth(MainCanvas.actors[0].items[1]) + 16, (FontRenderer.fontHeight + 2) * 8 + 2 + 12);
                // Subtraction binds tighter than >>, so this centres the menu: a 100-pixel-wide
                // area on a 176-pixel screen starts at x = 38.
                MainCanvas.actors[0].setOrigin(MainCanvas.screenWidth - MainCanvas.actors[0].areaWidth >> 1, MainCanvas.screenHeight - MainCanvas.actors[0].areaHeight >> 1);
                MainCanvas.paintEnabled = true;
                return;
            case 90:
                MainCanvas.setScene(2);
                return;
                default:
                 break;
        }
    }

    public final void draw() {
        MainCanvas.fillScreen(0xffffffff);
        if (MainCanvas.frameCount < 30) {
            if (slashSprite != null) {
                slashSprite.drawFrame(0, MainCanvas.screenWidth - slashSprite.getFrameWidth(0) >> 1, MainCanvas.screenHeight - slashSprite.getFrameHeight(0) >> 1);
            }
        } else if (MainCanvas.frameCount >= 30 && MainCanvas.frameCount < 60) {
            if (logoSprite != null) {
                logoSprite.drawFrame(0, MainCanvas.screenWidth - logoSprite.getFrameWidth(0) >> 1, MainCanvas.screenHeight - logoSprite.getFrameHeight(0) >> 1);
            }
        } else {
            // Relies on update having built actors[0] at frame 60. Clearing paintEnabled means the
            // notice is painted once, until something sets the flag again.
            MainCanvas.actors[0].draw();
            MainCanvas.paintEnabled = false;
        }
    }
}
