/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
 * game calls. DirectUtils hands out the implementation, built on MicroEmulator's Java SE display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Unlike Nokia's interface, has two methods and no FLIP constants.
 */
public interface DirectGraphics {

    /**
     * Sets the colour with its alpha byte for the drawing that follows on the same Graphics.
     */
    void setARGBColor(int argb);

    /**
     * manipulation sums FLIP_HORIZONTAL 0x2000, FLIP_VERTICAL 0x4000 and one rotation of 90, 180
     * or 270 degrees counter-clockwise; the image is flipped first, then rotated.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
