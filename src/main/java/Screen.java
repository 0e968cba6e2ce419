/**
 * update advances a screen's logic each frame; paint2 draws its current state.
 */
public interface Screen {
    void update();
    void paint2();
}
