/**
 * update advances a screen's logic each frame; draw paints its current state.
 */
public interface Screen {
    void update();
    void draw();
}
