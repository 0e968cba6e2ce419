/*
 * Shows the end-of-game ranking. It reads five stored scores and the last game's score, sorts the
 * stored scores and looks for a row equal to the last score to pick one of three result lines.
 * setupState builds a ScrollMenu of five titled rows plus that line. update drops the box in from
 * above, bounces it, waits for any key, lifts it back out and then calls MainCanvas.setScene(10).
 * While the box rests, the cursor of a matched row alternates each frame.
 */
import javax.microedition.lcdui.Font;

public final class ResultScreen implements Screen {

    private int boxX;
    private int closeY;
    private int openY;
    private int boxWidth;
    private int boxHeight;
    private int textX;
    private int boxY;
    public String[] rowLabels = null;
    public String[] resultMessages = {"恭喜你高中状元！", "恭喜你榜上有名！", "你未能进入前五！"};
    public String[] titles = {"状元：", "榜眼：", "探花：", "进士：", "举人："};

    /**
     * Index of the sorted row equal to the last score, or -1 when none matches or the score is not
     * positive.
     */
    private int rank = -1;
    private ScrollMenu rankMenu;
    private int speed = 20;
    private int rollRemaining = 0;
    private int rollStart = 36;
    private SpriteSheet background;
    private int bgX;
    private int bgY;
    /**
     * scrolling means the box is moving. closing is set once the box has opened, and it makes the
     * next scroll go up instead of down.
     */
    private boolean scrolling = false;
    private boolean closing = false;

    private void setupState() {
        background = new SpriteSheet(MainCanvas.loadImage("/bg60_3.png"), 8);
        background.appendFrame();
        bgX = 0;
        bgY = 0;

        int[] scores = new int[5];
        String[] texts = new String[6];
        for (int i = 0; i < 5; i++) {
            scores[i] = MainCanvas.readInt(32 + i * 4);
        }
        // The last game's score is read from offset 52; the five stored scores come from offsets
        // 32 to 48.
        int score = MainCanvas.readInt(52);
        MainCanvas.writeInt(0, 52);
        SineTable.sortInts(scores, '>');
        for (int i = 0; i < 5; i++) {
            texts[i] = String.valueOf(scores[i]);
        }
        texts[5] = resultMessages[2];
        rank = -1;
        if (score > 0) {
            // Searched from the bottom row up and stopped at the first match, so among tied rows
            // the lowest one wins: sorted [900, 500, 500, 200, 0] with score 500 gives rank 2.
            for (int i = 4; i >= 0; i--) {
                if (score == scores[i]) {
                    rank = i;
                    if (rank == 0) {
                        texts[5] = resultMessages[0];
                    } else {
                        texts[5] = resultMessages[1];
                    }
                    break;
                }
            }
        }

        scrolling = true;
        closing = false;
        rollRemaining = rollStart;
        boxWidth = 100;
        boxHeight = 100 + FontRenderer.fontHeight;
        boxX = MainCanvas.viewX + (MainCanvas.viewWidth >> 1) - (boxWidth >> 1);
        // closeY parks the box fully above the view and openY works out to -8. With a 12-pixel
        // font, for example, boxHeight is 112 and closeY is -120.
        closeY = -boxHeight - 8;
        openY = closeY + boxHeight;
        textX = boxX;
        boxY = closeY;

        rankMenu = new ScrollMenu(1);
        rankMenu.keyMasks = new int[]{4100, 0, 8448, 0, 262176, 0};
        rankMenu.setFrames(0, null, new int[]{0xff000000, 0, 0, 0xffff9900, 0xff000000, 0xffff9900, 0xff000000}, 0, null, new int[]{0xff000000, 0, 0, 0}, null, new int[]{0xff000000, 0, 0, Integer.MAX_VALUE}, null, 16, 6, 6);
        rankMenu.setLayout(FontRenderer.fontHeight, 2, 2, 2, 0, 0, 0);
        rowLabels = titles;
        rankMenu.setFirstItem(-1, 16, 0, 0);
        for (int i = 0; i < rowLabels.length; i++) {
            rankMenu.addItem(rowLabels[i] + texts[i]);
        }
        rankMenu.addItem(texts[texts.length - 1]);
        rankMenu.setArea(boxWidth, boxHeight);
        rankMenu.setOrigin(textX, boxY);
        rankMenu.setWrappedText("排行榜");
        rankMenu.cursor = rank;
    }

    public ResultScreen() {
        MainCanvas.clearPollState();
        GameMIDlet.frameDelay = 50;
        MainCanvas.running = true;
        MainCanvas.updateEnabled = true;
        MainCanvas.paintEnabled = true;
        MainCanvas.frameCount = 0;
        FontRenderer.setFontSize(Font.SIZE_SMALL);
        setupState();
    }

    public final void update() {
        if (scrolling) {
            if (!closing) {
                // The box drops by speed until it is past openY. Bounce frames then subtract
                // sineValue(rollRemaining) / 128 from boxY itself, so these shifts add up instead
                // of resetting.
                if (boxY <= openY) {
                    boxY += speed;
                } else if (rollRemaining > 0) {
                    rollRemaining -= 9;
                    boxY -= SineTable.sineValue(rollRemaining) / 128;
                } else {
                    scrolling = false;
                    closing = true;
                }
            } else if (boxY >= closeY) {
                boxY -= speed;
            } else {
                scrolling = false;
                closing = false;
                MainCanvas.setScene(10);
            }
            rankMenu.setOrigin(textX, boxY);
            return;
        }
        // Any key starts the lift out, because closing is already set.
        if (MainCanvas.isPressed(-1)) {
            scrolling = true;
        }
        if (rank != -1) {
            // Even frames put the cursor on rank and odd frames on rank + 10: rank 2 gives 2, 12,
            // 2, 12.
            rankMenu.cursor = rank + 10 * (MainCanvas.frameCount % 2);
        }
    }

    public final void draw() {
        background.drawFrame(0, bgX, bgY);
        rankMenu.draw();
    }
}
