/*
 * Draws text on a MIDP canvas, using either the system font or a sprite sheet of digit images, and
 * draws framed, shadowed boxes with optional decorations, an icon and a title. setFontSize and
 * setDigitSet fill static fields that the measure and draw methods read, so those setters must run
 * first. drawScrollFrame builds a box from fillRect and drawFrame rings and places SpriteSheet
 * frames around it. It then calls drawAlignedText, which measures the string and passes it to
 * drawFontText and drawOutlined. Methods that draw sprites point SpriteSheet's shared Graphics at
 * the given one and restore the previous one afterwards.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    /**
     * Starts at -1, so a first setFontSize(-1) returns at once and font stays null.
     */
    public static int fontSize = -1;
    public static Font font = null;
    public static int fontHeight = 0;

    public static SpriteSheet digitSet = null;
    public static int digitHeight = 0;
    public static int digitSpacing = 0;

    /**
     * -1 drops the font and zeroes fontHeight. Asking for the current size again does nothing.
     * Other sizes are the MIDP Font size constants, such as Font.SIZE_SMALL.
     */
    public static final void setFontSize(int size) {
        if (size == fontSize) {
            return;
        }
        fontSize = size;
        if (fontSize == -1) {
            font = null;
            fontHeight = 0;
            return;
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        fontHeight = font.getHeight();
    }

    /**
     * When sheet is null, digitHeight keeps its old value, and measureDigits and drawDigits then
     * do nothing.
     */
    public static final void setDigitSet(SpriteSheet sheet, int spacing) {
        digitSet = sheet;
        digitSpacing = spacing;
        if (digitSet != null) {
            digitHeight = digitSet.getFrameHeight(0);
        }
    }

    /**
     * Needs a font set by setFontSize with a size other than -1. The result is one pixel less than
     * Font.stringWidth.
     */
    public static final int measureWidth(String str) {
        return font.stringWidth(str) - 1;
    }

    public static final int measureDigits(String str) {
        if (str == null || digitSet == null) {
            return 0;
        }
        // Each digit takes frame 0's width plus the spacing, with no gap after the last one. For
        // example, 3 digits of width 8 with spacing 2 give 3 * 10 - 2 = 28, and an empty string
        // gives -digitSpacing.
        return str.length() * (digitSet.getFrameWidth(0) + digitSpacing) - digitSpacing;
    }

    public static final void drawDigits(Graphics g, String str, int x, int y) {
        if (digitSet == null) {
            return;
        }
        // SpriteSheet draws through a shared static Graphics, so it is pointed at g here and put
        // back after the loop.
        Graphics old_g = SpriteSheet.graphics;
        SpriteSheet.setGraphics(g);
        int draw_x = x;
        int step = digitSet.getFrameWidth(0) + digitSpacing;
        for (int i = 0; i < str.length(); i += 1) {
            // Each character's offset from '0' is used as the frame index, so '7' draws frame 7
            // and characters that are not digits give other indices.
            digitSet.drawFrame(str.charAt(i) - '0', draw_x, y);
            draw_x += step;
        }
        SpriteSheet.setGraphics(old_g);
    }

    /**
     * The nine low bits of mask pick positions in the 3x3 block around (x, y), row by row from the
     * top left. Bit 0 is (x-1, y-1), bit 4 is (x, y) and bit 8 is (x+1, y+1). Higher bits are
     * ignored.
     */
    public static final void drawOutlined(Graphics g, String str, int x, int y, int color, int mask) {
        // mx and my walk the block starting at (x-1, y-1), and bit holds the mask bit that matches
        // the current position.
        int mx = x - 1;
        int my = y - 1;
        int bit = 1;
        // An empty mask returns before setColor, leaving g's colour unchanged.
        if (mask == 0) {
            return;
        }
        // Graphics.setColor uses only the low 24 bits as RGB.
        g.setColor(color);
        while(true) {
            if ((bit & mask) != 0) {
                g.drawString(str, mx, my, Graphics.TOP | Graphics.LEFT);
            }
            // Stepping past x+1 wraps to the next row, and stepping past y+1 ends the loop after
            // nine positions, so bit never goes beyond 1 << 8.
            if (++mx > x + 1) {
                if (++my > y + 1) {
                    break;
                }
                mx = x - 1;
            }
            bit <<= 1;
        }
    }

    public static final void drawFontText(Graphics g, String str, int x, int y, int color, int outline_color, int state) {
        // When bit 0x40000 of state is set and the text starts with a digit, the digit sheet draws
        // it and both colours and masks are ignored. In that case str must not be empty, because
        // charAt(0) is read.
        if ((state & 0x00040000) != 0 && str.charAt(0) >= '0' && str.charAt(0) <= '9') {
            drawDigits(g, str, x, y);
            return;
        }
        g.setFont(font);
        // Bits 9 to 17 of state choose the outline offsets, which are drawn first so the body from
        // bits 0 to 8 lands on top. For example, state 0x10 | (0x02 << 9) draws the outline at (x,
        // y-1) and the body at (x, y).
        drawOutlined(g, str, x, y, outline_color, state >> 9);
        drawOutlined(g, str, x, y, color, state);
    }

    public static final void drawAlignedText(Graphics g, String str, int color, int outline_color, int x, int y, int w, int h, int state, int align) {
        int str_w = 0;
        int str_h = 0;
        // Takes the same digit-or-font path that drawFontText will take, so the size used for
        // alignment matches what is drawn.
        if ((state & 0x00040000) != 0 && str.charAt(0) >= '0' && str.charAt(0) <= '9') {
            str_w = measureDigits(str);
            str_h = digitHeight;
        }
        else {
            str_w = measureWidth(str);
            str_h = fontHeight;
        }

        // align takes the Graphics anchor flags LEFT or RIGHT and TOP or BOTTOM. With neither
        // flag of a pair set, the text is centred. Subtraction binds before >>, so w 100 and a
        // width of 40 give x + 30.
        if ((align & Graphics.LEFT) != 0) {
            // x stays.
        }
        else if ((align & Graphics.RIGHT) != 0) {
            x = x + w - str_w;
        }
        else {
            x = x + (w - str_w >> 1);
        }

        if ((align & Graphics.TOP) != 0) {
            // y stays.
        }
        else if ((align & Graphics.BOTTOM) != 0) {
            // Vertical placement mirrors the horizontal one: with h 20 and a fontHeight of 12,
            // centring puts the text at y + 4 and BOTTOM puts it at y + 8.
            y = y + h - str_h;
        }
        else {
            y = y + (h - str_h >> 1);
        }

        drawFontText(g, str, x, y, color, outline_color, state);
    }

    /**
     * Returns null when Image.createImage throws IOException, so callers test the result for null.
     */
    public static final Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        }
        catch(IOException e) {
            img = null;
        }
        return img;
    }

    /**
     * Each side covers its length minus one thickness and starts at a different corner, so the
     * four strips meet without overlap. With w 10, h 6 and thickness 1, the top is 9 wide from x,
     * the right is 5 tall from y, the bottom is 9 wide from x+1 and the left is 5 tall from y+1.
     */
    public static final void drawFrame(Graphics g, int x, int y, int w, int h, int thickness, int color) {
        fillRect(g, x, y, w - thickness, thickness, color);
        fillRect(g, x + w - thickness, y, thickness, h - thickness, color);
        fillRect(g, x + thickness, y + h - thickness, w - thickness, thickness, color);
        fillRect(g, x, y + thickness, thickness, h - thickness, color);
    }

    /**
     * pens holds, in order, the title text colour, the title outline colour, the shadow colour,
     * the fill colour and then one colour per border ring from the outside in. With fewer than
     * four entries nothing is drawn.
     */
    public static final void drawScrollFrame(Graphics g, 
    int x, int y, int w, int h, 
    int corner_style, int shadow_offset, String title_text, int title_state, int title_align, 
    SpriteSheet title_sheet, int title_frame, 
    int icon_size, int icon_align, SpriteSheet icon_sheet, int icon_frame, 
    SpriteSheet corner_sheet, int[] pens) {
        int i = 0;
        int border_width = 0;

        if (pens == null) {
            return;
        }
        if (pens.length < 4) {
            return;
        }

        // Each pen past the fourth adds a one-pixel ring, so six pens give a border 2 pixels wide.
        border_width = pens.length - 4;
        Graphics old_g = SpriteSheet.graphics;
        SpriteSheet.setGraphics(g);

        // drawTiled is called with frame 3 over the whole box before anything else, so the rings,
        // fill and corner pieces are drawn over it.
        if (corner_sheet != null) {
            corner_sheet.drawTiled(3, x, y, w, h, 0);
        }
        
        // Ring i sits i pixels inside the box edge and takes pens[i + 4]. The rings are drawn from
        // the innermost one outward.
        for (i = pens.length - 5; i >= 0; i -= 1) {
            drawFrame(g, x + i, y + i, w - (i << 1), h - (i << 1), 1, pens[i + 4]);
        }

        fillRect(g, x + border_width, y + border_width, w - (border_width << 1), h - (border_width << 1), pens[3]);

        // With shadow_offset 2, the right strip covers x+w to x+w+1 from y+2 down to y+h+1, and
        // the bottom strip covers x+2 to x+w-1 across y+h to y+h+1. Together they form an L with
        // no overlap.
        if (shadow_offset > 0) {
            fillRect(g, x + w, y + shadow_offset, shadow_offset, h, pens[2]);
            fillRect(g, x + shadow_offset, y + h, w - shadow_offset, shadow_offset, pens[2]);
        }

        if (corner_sheet != null) {
            switch(corner_style) {
                case 1: 
                    if (corner_sheet.count >= 2) {
                        // Frame 1 is centred along the top edge and centred on the top border
                        // band. For example, y 0, border 4 and frame height 10 put it at -3, so it
                        // spans -3 to 7 around the band's middle at 2. The bottom copy is placed
                        // the same way on the bottom band.
                        corner_sheet.drawFrame(1, x - (corner_sheet.getFrameWidth(1) - w >> 1), y - (corner_sheet.getFrameHeight(1) - border_width >> 1));
                        corner_sheet.drawFrameFlipped(
                            1, 
                            x - (corner_sheet.getFrameWidth(1) - w >> 1), 
                            y + h - (corner_sheet.getFrameHeight(1) + border_width >> 1), 1
                        );
                    }
                    if (corner_sheet.count >= 3) {
                        // Frame 2 goes on the left and right borders with flip codes 5 and 6. Its
                        // height sets the horizontal offset and its width the vertical one, which
                        // centres it on each side band and along h.
                        corner_sheet.drawFrameFlipped(2, x - (corner_sheet.getFrameHeight(2) - border_width >> 1), y - (corner_sheet.getFrameWidth(2) - h >> 1), 5);
                        corner_sheet.drawFrameFlipped(
                            2, 
                            x + w - (corner_sheet.getFrameHeight(2) + border_width >> 1), 
                            y - (corner_sheet.getFrameWidth(2) - h >> 1), 6
                        );
                    }
                break;

                case 2:
                    // A tiled form of style 1: frame 1 repeats along the top and bottom bands, and
                    // this step is skipped when frame 1 has zero width.
                    if (corner_sheet.count >= 2 && corner_sheet.getFrameWidth(1) > 0) {
                        int top_y = y - (corner_sheet.getFrameHeight(1) - border_width >> 1);
                        int bottom_y = y + h - (corner_sheet.getFrameHeight(1) + border_width >> 1);
                        corner_sheet.drawTiled(1, x, top_y, w, corner_sheet.getFrameHeight(1), 0);
                        corner_sheet.drawTiled(1, x, bottom_y, w, corner_sheet.getFrameHeight(1), 1);
                    }
                    if (corner_sheet.count >= 3 && corner_sheet.getFrameWidth(2) > 0) {
                        int left_x = x - (corner_sheet.getFrameHeight(2) - border_width >> 1);
                        int right_x = x + w - (corner_sheet.getFrameHeight(2) + border_width >> 1);
                        corner_sheet.drawTiled(2, left_x, y, corner_sheet.getFrameHeight(2), h, 5);
                        corner_sheet.drawTiled(2, right_x, y, corner_sheet.getFrameHeight(2), h, 6);
                    }
                break;
            }

            // Frame 0 is placed at all four corners, centred where the border bands meet, using
            // flip codes 2, 1 and 3 for three of them. It is drawn after the edge pieces, so it
            // covers their ends.
            if (corner_sheet.count >= 1) {
                corner_sheet.drawFrame(0, x - (corner_sheet.getFrameWidth(0) - border_width >> 1), y - (corner_sheet.getFrameHeight(0) - border_width >> 1));
                corner_sheet.drawFrameFlipped(
                    0, 
                    x + w - (corner_sheet.getFrameWidth(0) + border_width >> 1), 
                    y - (corner_sheet.getFrameHeight(0) - border_width >> 1), 2
                );
                corner_sheet.drawFrameFlipped(
                    0, 
                    x - (corner_sheet.getFrameWidth(0) - border_width >> 1), 
                    y + h - (corner_sheet.getFrameHeight(0) + border_width >> 1), 1
                );
                corner_sheet.drawFrameFlipped(
                    0, 
                    x + w - (corner_sheet.getFrameWidth(0) + border_width >> 1), 
                    y + h - (corner_sheet.getFrameHeight(0) + border_width >> 1), 3
                );
            }
        }

        // Height inside the border, shared by the icon area and the title area.
        int inner_h = h - (border_width << 1);

        if (icon_sheet != null && icon_frame >= 0) {
            icon_sheet.drawAligned(icon_frame, x + border_width, y + border_width, icon_size, inner_h, 0, icon_align);
        }

        // The title sheet and title text share the area right of the icon strip. The text is drawn
        // afterwards, so it lies on top of the sheet.
        if (title_sheet != null) {
            title_sheet.drawAligned(title_frame, x + border_width + icon_size, y + border_width, w - icon_size - (border_width << 1), inner_h, 0, title_align);
        }

        if (title_text != null) {
            drawAlignedText(
                g, title_text, 
                pens[0], pens[1], 
                x + border_width + icon_size, y + border_width, w - icon_size - (border_width << 1), inner_h, 
                title_state, title_align
            );
        }

        SpriteSheet.setGraphics(old_g);
    }

    public static final void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        // setARGBColor on the DirectGraphics view of g sets g's drawing colour, including alpha,
        // and g.fillRect then uses that colour.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.setARGBColor(color);
        g.fillRect(x, y, w, h);
    }

}
