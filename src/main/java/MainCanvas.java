/*
 * Sets up a full-screen canvas that drives the game loop, turns key events into per-frame
 * bitmasks, switches between scene screens and keeps a 128-byte save record in a record store. Key
 * callbacks OR bits into accumulating masks, and each paint snapshots them with pollKeys before
 * calling the current screen's update and draw. setScene only queues a scene id, and updateScene
 * later builds the matching screen object. The save block is cached in saveData, but readInt and
 * hasValidSave reload it from the store, and writeInt writes the whole block back on every call.
 * The static Graphics set in paint is what the drawing helpers here and in SpriteSheet use.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Screen
{

    /**
     * Key bitmasks from keyCodeToMask: held bits are set on press and cleared on release, while
     * pressed and released bits pile up until taken.
     */
    public static int m_heldKeys = 0;
    public static int m_pressedKeys = 0;
    public static int m_releasedKeys = 0;
    /**
     * Per-frame snapshots taken by pollKeys, so isPressed and isHeld give the same answer for the
     * whole of one update.
     */
    public static int m_heldState = 0;
    public static int m_pressedState = 0;
    public static Graphics graphics = null;
    public static boolean running = true;
    public static boolean updateEnabled = true;
    public static boolean paintEnabled = true;
    public static int frameCount = 0;
    /**
     * Current scene object, and a pending scene request that updateScene applies.
     */
    private static Screen m_screen = null;
    private static boolean m_bSetScene = false;
    private static int m_sceneID = 0;
    public static ScrollMenu actors[] = null;

    public static Font font;
    public static byte saveData[];

    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;

    public static boolean hidden;
    public static boolean initialized;

    public static boolean bstartup;
    public static int lastX;
    public static int lastY;

    public static ScrollMenu titleMenu;
    public static ScrollMenu pauseMenu;

    static
    {
        String[] strings = {"", "", "", "", ""};
    }

    /**
     * The record store is read here, so initialized reflects whether the stored serial and
     * checksum match at startup.
     */
    public MainCanvas()
    {
        //calculate screen size and offset
        bstartup = false;
        // Width and height of the play area are capped at 128 and centred on larger screens; e.g.
        // screenWidth=176 gives viewWidth=128 and offsetX=(176-128)/2=24.
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewWidth = screenWidth >= 128 ? 128 : screenWidth;
        viewHeight = screenHeight >= 128 ? 128 : screenHeight;
        offsetX = screenWidth >= viewWidth ? (screenWidth - viewWidth) >> 1 : (screenWidth - viewWidth);
        offsetY = screenHeight >= viewHeight ? (screenHeight - viewHeight) >> 1 : (screenHeight - viewHeight);
        viewX = offsetX;
        viewY = offsetY;
        System.out.println("W=" + screenWidth);
        System.out.println("H=" + screenHeight);

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        font.getHeight();

        // The splash screen is only queued here; it is built on the first updateScene call.
        setScene(1); //splash screen

        titleMenu = new ScrollMenu(1);
        pauseMenu = new ScrollMenu(1);

        initSave();
        initialized = hasValidSave();
        bstartup = true;
    }

    /**
     * Maps a key code to one bit, e.g. KEY_NUM5 gives 1 << 5 = 32; unknown codes give 0, so
     * pressing them changes no state.
     */
    private static final int keyCodeToMask(int keyCode)
    {
        switch(keyCode)
        {
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 1 << 1;
            case KEY_NUM2:
                return 1 << 2;
            case KEY_NUM3:
                return 1 << 3;
            case KEY_NUM4:
                return 1 << 4;
            case KEY_NUM5:
                return 1 << 5;
            case KEY_NUM6:
                return 1 << 6;
            case KEY_NUM7:
                return 1 << 7;
            case KEY_NUM8:
                return 1 << 8;
            case KEY_NUM9:
                return 1 << 9;

            case KEY_POUND:
                return 1 << 10;
            case KEY_STAR:
                return 1 << 11;

            // arrow key codes and their game actions
            case -1:
            case 1:
                return 1 << 12;
            case -2:
            case 6:
                return 1 << 13;
            case -3:
            case 2:
                return 1 << 14;
            case -4:
            case 5:
                return 1 << 15;

            case -6:
            case 21:
                return 1 << 16;
            case -7:
            case 22:
                return 1 << 17;
            case -5:
            case 20:
                return 1 << 18;
        }
        return 0;
    }

    public final void keyPressed(int keyCode)
    {
        int mask = keyCodeToMask(keyCode);
        m_pressedKeys |= mask;
        m_heldKeys |= mask;
    }

    /**
     * The pressed bit is left as it is, so a tap that is pressed and released between two polls
     * still reads as pressed for one frame, even though its held bit is already clear.
     */
    public final void keyReleased(int keyCode)
    {
        int mask = keyCodeToMask(keyCode);
        m_releasedKeys |= mask;
        m_heldKeys &= ~mask;
    }

    /**
     * Reading clears the mask, so each press is reported by only one poll.
     */
    public static final int takePressed()
    {
        int tmp = m_pressedKeys;
        m_pressedKeys = 0;
        return tmp;
    }

    public static final int takeReleased()
    {
        int tmp = m_releasedKeys;
        m_releasedKeys = 0;
        return tmp;
    }

    public static final int getHeldKeys()
    {
        return m_heldKeys;
    }

    public static final void clearKeys()
    {
        m_heldKeys = 0;
        m_pressedKeys = 0;
        m_releasedKeys = 0;
    }

    /**
     * Released bits are taken and thrown away here, so they do not pile up across frames.
     */
    public static final void pollKeys()
    {
        m_pressedState = takePressed();
        m_heldState = getHeldKeys();
        takeReleased();
    }

    public static final void clearPollState()
    {
        m_pressedState = 0;
        m_heldState = 0;
    }

    public static final boolean isPressed(int mask)
    {
        if((m_pressedState & mask) != 0)
        {
            return true;
        }
        return false;
    }

    public static final boolean isHeld(int mask)
    {
        if((m_heldState & mask) != 0)
        {
            return true;
        }
        return false;
    }

    public static final void setScene(int id)
    {
            // The switch is deferred to updateScene, so the current screen finishes its frame
            // before it is replaced.
            m_bSetScene = true;
            m_sceneID = id;
    }

    /**
     * A new screen object is built on each request, even when the id is the same as the current
     * one; the old screen is dropped. Nothing changes until this runs after setScene.
     */
    public final void updateScene()
    {
        if(m_bSetScene)
        {
            m_bSetScene = false;
            m_screen = null;
            switch(m_sceneID)
            {
                case 1:
                    m_screen = new SplashScreen();
                    break;
                case 2:
                    m_screen = new MenuScreen();
                    break;
                case 6:
                    m_screen = new MatchGame();
                    break;
                case 7:
                    m_screen = new ResultScreen();
                    break;
                case 9:
                    m_screen = new BlankScreen();
                    break;
                case 10:
                    m_screen = new GameOverScreen();
                    break;
                case 11:
                    m_screen = new RegisterScreen();
                    break;
                // Unlisted ids fall back to this canvas, whose update and draw do nothing.
                default:
                    m_screen = this;
                    break;
            }
        }

    }


    public final void update()
    {
    }

    public final void draw()
    {
    }

    public static final void setClipFull()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills with the current clip left as it is, unlike clearScreen, which resets the clip first
     * so the fill covers the whole screen.
     */
    public static final void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final void clearScreen(int color)
    {
        setClipFull();
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Keys are polled before update, so the screen sees every press since the previous frame;
     * while running is false, all key state is wiped instead.
     */
    public final void paint(Graphics graphics)
    {
        MainCanvas.graphics = graphics;
        SpriteSheet.setGraphics(graphics);
        if(running)
        {
            pollKeys();
        }
        else
        {
            clearKeys();
        }
        // Stays null until updateScene has run once, and nothing is drawn until then.
        if(m_screen != null)
        {
            if(updateEnabled) m_screen.update();
            if(paintEnabled) m_screen.draw();
        }
        frameCount++;
    }

    /**
     * Returns null when the resource cannot be read, so callers must check before use.
     */
    public static final Image loadImage(String filename)
    {
        Image image = null;
        try
        {
            image = Image.createImage(filename);
        }
        catch(IOException e)
        {
            image = null;
            System.out.println("Exception: " + e.getMessage());
        }
        return image;
    }

    /**
     * Opens the store, creating it if needed; a missing or unreadable record 1 is caught and the
     * method returns null, as it does when the store cannot be opened.
     */
    public static final byte[] loadSave()
    {
        byte[] data = null;
        try
        {
            RecordStore r = RecordStore.openRecordStore("GameSave", true);
            try
            {
                data = r.getRecord(1);
            }
            catch(Exception ex)
            {
            }
            r.closeRecordStore();
        }
        catch(Exception ex)
        {
            System.out.println("Exception: " + ex.getMessage());
        }
        return data;
    }

    /**
     * On an empty store the data is added first so that record 1 exists before setRecord writes
     * it; the finally block closes the store even when a write throws.
     */
    public static final void writeSave(byte dat[])
    {
        try
        {
            RecordStore r;
            r = RecordStore.openRecordStore("GameSave", true);
            try
            {
                if(r.getNumRecords() <= 0)
                {
                    r.addRecord(dat, 0, dat.length);
                }
                r.setRecord(1, dat, 0, dat.length);
            }
            finally
            {
                r.closeRecordStore();
            }
        }
        catch(Exception ex)
        {
            System.out.println("Exception: " + ex.getMessage());
        }
    }

    public final void hideNotify()
    {
        hidden = true;
   }

    public final void showNotify()
    {
    }

    /**
     * Loaded data is kept only if it is exactly 128 bytes; otherwise a zeroed block with default
     * values at offsets 10 to 14 and a new serial is built and stored.
     */
    public static final void initSave()
    {
        System.out.println("Save Init ");
        saveData = loadSave();
        if(saveData != null && saveData.length == 128)
        {
        }
        else
        {
            saveData = new byte[128];
            for (int i=0;i<128;i++)
            {
                saveData[i] = 0;
            }
            saveData[10] = 0;
            saveData[10+1] = 0xa;
            saveData[10+2] = 0x32;
            saveData[10+3] = 0;
            saveData[10+4] = 0x5;
            generateSerial();
            writeSave(saveData);
        }
    }

    /**
     * Stores value little-endian at offset, e.g. 0x01020304 becomes bytes 04 03 02 01, then saves
     * all 128 bytes.
     */
    public static final void writeInt(int value,int offset)
    {
        if(saveData != null)
        {
            int k = value;
            byte a = (byte)((k & 0xff000000) >> 24);//H
            byte b = (byte)((k & 0x00ff0000) >> 16);//M
            byte c = (byte)((k & 0x0000ff00) >> 8);//L
            byte d = (byte)(k & 0x000000ff);
            saveData[offset + 0] = d;
            saveData[offset + 1] = c;
            saveData[offset + 2] = b;
            saveData[offset + 3] = a;
            writeSave(saveData);
        }
        else System.out.println("SaveData Error !");
    }

    /**
     * Each byte is sign-extended when shifted, so masking keeps only its own 8 bits; e.g. byte
     * 0xFF at offset+1 becomes -1 << 8 = 0xFFFFFF00, masked to 0x0000FF00.
     */
    public static final int readInt(int offset)
    {
        int k = 0;
        saveData = loadSave();
        if (saveData != null)
        {
            int a = saveData[offset + 0] << 0;//L
            int b = saveData[offset + 1] << 8;
            int c = saveData[offset + 2] << 16;
            int d = saveData[offset + 3] << 24;//H
            k = d & 0xff000000;
            k = k | (c & 0x00ff0000);
            k = k | (b & 0x0000ff00);
            k = k | (a & 0x000000ff);
        }
        else System.out.println("SaveData Error !");
        return k;
    }

    /**
     * replace the lowest rank score if the new score is higher; return its index or -1.
     */
    public static final int insertScore(int score)
    {
        int kscore;
        int index = 0;
        int lowest = 0x7fffffff;
        int lowestIndex = 0;
        for(int i=0;i<5;i++)
        {
            kscore = readInt(32+i*4);
            if(kscore < lowest)
            {
                lowest = kscore;
                lowestIndex = i;
            }
        }
        if(score > lowest) //override lowest score value.
        {
            writeInt(score,32+lowestIndex*4);
            writeInt(score,52);
            return lowestIndex;
        }
        return -1;
    }

    /**
     * Valid when the int at offset 20 matches the checksum computed from the serial at offset 16;
     * on a freshly built block offset 20 is still zero, so this returns false.
     */
    public static final boolean hasValidSave()
    {
        saveData = loadSave();
        int k = readInt(20);
        int sn = readInt(16);
        if(checkChecksum(k,sn) == true) return true;
        return false;
    }

    /**
     * The serial is always six digits: e.g. a millisecond remainder of 4321 with a random digit 3
     * gives 4321 + 300000 = 304321.
     */
    public static final void generateSerial()
    {
        int sn = (int)Math.abs(System.currentTimeMillis()%1000000);
        if(sn<100000) sn += (Math.abs(new Random().nextInt()%9)+1)*100000;
        writeInt(sn,16);
        System.out.println("SN="+sn);
    }

    /**
     * Takes the integer square root of value, multiplies it twice by the constant with wrapping
     * int overflow, and compares the last six decimal digits of the absolute result with checksum;
     * a zero on either side fails.
     */
    public static final boolean checkChecksum(int checksum,int value)
    {
        if(value == 0 || checksum == 0)return false;
        int k =0;
        int a =0;
        a = value;
        k = a;
        k = isqrt(a);
        k *= 1103515245;
        k *= 1103515245;

        a = Math.abs(k%1000000);
        if(a == checksum) return true;
        return false;
    }

    /**
     * Bit-by-bit square root that tests one bit pair per step from place down; e.g. a=100 yields
     * 10.
     */
    public static final int isqrt(int a)
    {
        int sqrt = 0;
        int remainder = a;
        int place = 0x100000; //1048576;
        while(place!=0)
        {
            int temp = sqrt+place;
            sqrt = sqrt>>1;
            if(temp<=remainder)
            {
                remainder-=temp;
                sqrt+=place;
            }
            place = place>>2;
        }
        return sqrt;
    }
}
