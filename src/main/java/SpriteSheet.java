/*
 * Holds a fixed number of frame images taken from one source image and draws them at a position,
 * anchored in a box, or tiled across a rectangle. The constructor reserves the slots, and
 * appendFrame or appendRegion fills them in order; once the last slot is filled the source image
 * reference is dropped. Drawing goes through the static Graphics and DirectGraphics that
 * setGraphics stores, and MainCanvas.paint sets them each frame, so drawing must happen after that
 * call. Transforms 4 to 7 swap a frame's width and height when it is placed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    public SpriteSheet(Image image, int n)
    {
        allocFrames(n);
        this.image = image;
    }

    // transform codes passed to DirectGraphics.drawImage, indexed by transform
    private static final short[] flipTable =
            {
                    0,
                    16384,
                    8192,
                    24576,
                    8282,
                    270,
                    90,
                    16474,
            };

    public static Graphics graphics;
    private static DirectGraphics directGraphics;
    public int count;
    public Image image;

    private Image frames[];
    private int index;

    public final int getFrameWidth(int frame)
    {
        return frames[frame].getWidth();
    }

    public final int getFrameHeight(int frame)
    {
        return frames[frame].getHeight();
    }

    /**
     * With count zero or below, frames stays null and count stays 0, so later appends store
     * nothing and return false.
     */
    public final void allocFrames(int count)
    {
        reset();
        if(count > 0)
        {
            this.count = count;
            frames = new Image[count];
        }
    }

    public static final void setGraphics(Graphics graphics)
    {
        SpriteSheet.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(SpriteSheet.graphics);
    }


    public final void reset()
    {
        index = 0;
        count = 0;
        frames = null;
    }

    /**
     * Stores the whole source image, or a 1x1 image filled with colour 0x00000000 when there is
     * none. It returns true while slots remain, e.g. with count 3 it returns true, true, false;
     * once full it does nothing and returns false.
     */
    public final boolean appendFrame()
    {
        if(index < count)
        {
            if(image == null) frames[index] = DirectUtils.createImage(1, 1, 0x00000000);
            else frames[index] = image;
            index++;
        }
        if(index >= count)
        {
            image = null;
            return false;
        }
        return true;
    }

    /**
     * Drawing the source at -x,-y puts the region's top-left at the new image's origin, and the w
     * by h size cuts off the rest; a non-positive size stores a 1x1 image instead.
     */
    public final boolean appendRegion(int x,int y,int w,int h)
    {
        if(index < count)
        {
            if(w > 0 && h > 0)
            {
                frames[index] = DirectUtils.createImage(w, h, 0x00000000);
                frames[index].getGraphics().drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
            }
            else frames[index] = DirectUtils.createImage(1, 1, 0x00000000);
            index++;
        }
        if(index >= count)
        {
            image = null;
            return false;
        }
        return true;
    }

    public final void drawFrame(int frame, int x, int y)
    {
        graphics.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawFrameFlipped(int frame, int x, int y, int transform)
    {
        directGraphics.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT, flipTable[transform]);
    }

    /**
     * LEFT wins over RIGHT and TOP over BOTTOM; with neither bit set the frame is centred, e.g.
     * w=40 and a 16-pixel frame give dx = x + 12.
     */
    public final void drawAligned(int frame,int x,int y,int w,int h, int transform, int anchor)
    {
        if(frame < 0 || frame >= count) return;
        int dw;
        int dh;
        if(transform < 4)
        {
            dw = getFrameWidth(frame);
            dh = getFrameHeight(frame);
        }
        else
        {
            dh = getFrameWidth(frame);
            dw = getFrameHeight(frame);
        }
        int dx, dy;
        if((anchor & Graphics.LEFT)!=0)dx = x;
        else if((anchor & Graphics.RIGHT)!=0)dx = x+w-dw;
        else dx = x+((w-dw)>>1);
        if((anchor & Graphics.TOP)!=0)dy = y;
        else if((anchor & Graphics.BOTTOM)!=0)dy = y+h-dh;
        else dy = y+((h-dh)>>1);
        drawFrameFlipped(frame,dx ,dy ,transform);
    }

    /**
     * Uses ceiling division for the tile count, e.g. w=50 with 16-pixel tiles gives colmax 3, so
     * four tiles cover 64 pixels and the clip trims them to 50. The caller's clip is saved and
     * restored around the loop.
     */
    public final void drawTiled(int frame,int x,int y,int w,int h, int transform)
    {
        if(frame < 0 || frame >= count) return;

        if(getFrameWidth(frame) <= 0 || getFrameHeight(frame) <= 0) return;
        int sy = y;
        int kx , ky;
        int row , col , rowmax , colmax;
        if(transform < 4)
        {
            kx = getFrameWidth(frame);
            ky = getFrameHeight(frame);
            colmax = (w+getFrameWidth(frame)-1)/getFrameWidth(frame)-1;
            rowmax = (h+getFrameHeight(frame)-1)/getFrameHeight(frame)-1;
        }
        else
        {
            ky = getFrameWidth(frame);
            kx = getFrameHeight(frame);
            rowmax = (h+getFrameWidth(frame)-1)/getFrameWidth(frame)-1;
            colmax = (w+getFrameHeight(frame)-1)/getFrameHeight(frame)-1;
        }
        row = rowmax;
        col = colmax;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x,y,w,h);

        while(row >=0)
        {
            int sx = x;
            col = colmax;
            while(col >=0)
            {
                drawFrameFlipped(frame,sx,sy,transform);
                sx += kx;
                col--;
            }
            sy += ky;
            row--;
        }
        graphics.setClip(clipX,clipY,clipWidth,clipHeight);
    }

}
