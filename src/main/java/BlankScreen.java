/**
 * Screen that requests scene 6 when constructed and does nothing per frame.
 */
public final class BlankScreen implements Screen {

    public BlankScreen() {
        MainCanvas.setScene(6);
    }

    public final void update() {
    }

    public final void draw() {
    }
}
