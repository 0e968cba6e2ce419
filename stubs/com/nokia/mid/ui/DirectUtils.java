/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the members the
 * game calls, built on MicroEmulator's Java SE display (J2SEDisplayGraphics, J2SEMutableImage),
 * whose own mutable images are opaque and whose Graphics.setColor drops the alpha byte.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Imitates Nokia's ARGB drawing on MicroEmulator: colours keep their alpha on the underlying AWT
 * graphics, flipped and rotated images are drawn through drawRegion, and filled images get an ARGB
 * buffer set by reflection.
 */
public final class DirectUtils {

    /** MIDP transforms by clockwise quarter turns, without and with a mirror first. */
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
        {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
    };

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                g.setColor(argb);
                ((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argb, true));
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & 0x2000) != 0;
                boolean flipV = (manipulation & 0x4000) != 0;
                // A vertical flip is a horizontal flip followed by half a turn.
                int ccw = (manipulation & 0x1fff) + (flipV ? 180 : 0);
                int cw = (360 - ccw % 360) % 360;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[flipH != flipV ? 1 : 0][cw / 90], x, y, anchor);
            }
        };
    }

    /**
     * A mutable image of w by h filled with argb; unlike MicroEmulator's own, it keeps its alpha.
     */
    public static Image createImage(int w, int h, int argb) {
        Image image = Image.createImage(w, h);
        BufferedImage pixels = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[w * h];
        Arrays.fill(row, argb);
        pixels.setRGB(0, 0, w, h, row, 0, w);
        try {
            Field field = J2SEMutableImage.class.getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.toString());
        }
        return image;
    }
}
