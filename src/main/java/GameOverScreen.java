/**
 * Shows a game-over icon centred in the view, then switches to scene 2 once MainCanvas.frameCount,
 * reset to 0 here, reaches 20. The constructor resets shared MainCanvas flags and cuts one 30 by
 * 32 frame from the loaded image.
 */
public final class GameOverScreen implements Screen {
    // Game over state data
    private SpriteSheet overIcon;

    public GameOverScreen() {
        GameMIDlet.frameDelay = 40;
        MainCanvas.running = false;
        MainCanvas.updateEnabled = true;
        MainCanvas.paintEnabled = true;
        MainCanvas.frameCount = 0;
        this.overIcon = new SpriteSheet(MainCanvas.loadImage("/over.png"), 1);
        this.overIcon.appendRegion(0, 0, 30, 32);
    }

    @Override
    public final void update() {
        // This is an equality test, so it fires only on a call where the counter is exactly 20.
        if (MainCanvas.frameCount == 20) {
            MainCanvas.setScene(2);
        }
    }

    public final void draw() {
        MainCanvas.clearScreen(0xFFFFFF);
        this.overIcon.drawFrameFlipped(0,
                                       MainCanvas.viewX + (MainCanvas.viewWidth >> 1) - (this.overIcon.getFrameWidth(0) >> 1),
                                       MainCanvas.viewY + (MainCanvas.viewHeight >> 1) - (this.overIcon.getFrameHeight(0) >> 1),
                                       0);
    }
}
