/*
 * Runs the one game of the JVM for the tests and steers it from outside. start launches it, title
 * and round wait for known screens and states, and press and hold call the canvas key handlers
 * directly and then count paints through MainCanvas.frameCount. get and set reach private fields
 * by reflection. Every wait goes through await, which polls each millisecond and fails after 20
 * seconds. The game lives on between tests, so each test reaches a known point by waiting for the
 * title rather than by starting again.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless, as the emulator's window does on a 128x128
 * screen, and drives it through its canvas. Headless starts one MIDlet per JVM.
 */
final class GameDriver {

    /**
     * keyPressed gets these codes as they stand; the digit keys use their character codes, '1'
     * being 49 and '5' being 53.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int KEY_1 = 49;
    static final int KEY_5 = 53;

    private GameDriver() {
    }

    static void start() {
        // A non-null gameScreen counts as a started game, so later calls in the same JVM return
        // without launching.
        if (GameMIDlet.gameScreen == null) {
            Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "GameMIDlet"});
        }
    }

    /** Starts the game if needed and waits for the closed title screen. */
    static MenuScreen title() {
        start();
        // The one-element array lets the lambda hand out the screen it found, since a lambda can
        // capture only effectively final locals.
        MenuScreen[] title = new MenuScreen[1];
        await(() -> {
            Object screen = screen();
            title[0] = screen instanceof MenuScreen ? (MenuScreen) screen : null;
            // A MenuScreen with state 1 whose menu is neither moving nor reversing is taken as the
            // settled title.
            return title[0] != null && MenuScreen.state == 1
                    && !(Boolean) get(screen, "moving") && !(Boolean) get(screen, "reversing");
        });
        return title[0];
    }

    /** From the title, starts a round and waits for its 40-frame countdown to end. */
    static MatchGame round(boolean registered) {
        title();
        // With initialized false the left soft key leads through RegisterScreen, where FIRE goes
        // on to the round; with it true the round starts at once.
        MainCanvas.initialized = registered;
        press(LEFT_SOFT);
        if (!registered) {
            await(() -> screen() instanceof RegisterScreen);
            press(FIRE);
        }
        await(() -> screen() instanceof MatchGame);
        MatchGame game = (MatchGame) screen();
        // The frame counter restarts with the new screen, so more than 40 paints here means the
        // countdown is over.
        await(() -> MainCanvas.frameCount > 40 && (Integer) get(game, "state") == 1);
        return game;
    }

    /** Writes the five stored scores, at offsets 32 to 48 of the save. */
    static void storeScores(int... scores) {
        // Slot i goes to offset 32 + 4i, so the third value lands at 40; fewer than five values
        // leave the later slots as they were.
        for (int i = 0; i < scores.length; i++) {
            MainCanvas.writeInt(scores[i], 32 + i * 4);
        }
    }

    static Object screen() {
        return get(MainCanvas.class, "m_screen");
    }

    /** Presses and releases a key, then lets two frames take it. */
    static void press(int keyCode) {
        GameMIDlet.gameScreen.keyPressed(keyCode);
        GameMIDlet.gameScreen.keyReleased(keyCode);
        frames(2);
    }

    /**
     * The key stays down for the given number of paints, and one more paint after the release lets
     * the game see it.
     */
    static void hold(int keyCode, int frames) {
        GameMIDlet.gameScreen.keyPressed(keyCode);
        frames(frames);
        GameMIDlet.gameScreen.keyReleased(keyCode);
        frames(1);
    }

    /** Waits for n paints; a new screen resets the frame counter, which counts as one. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Any change counts as a paint, including the drop to a lower value when a new screen
            // resets the counter.
            final int frame = MainCanvas.frameCount;
            await(() -> MainCanvas.frameCount != frame);
        }
    }

    static void await(Callable<Boolean> condition) {
        // fail throws an AssertionError, which is an Error and not an Exception, so it passes
        // through the catch below. Exceptions from the condition, such as unboxing a null field,
        // become AssertionErrors instead.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting on the game");
                }
                Thread.sleep(1);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of an object, or a static field when target is a Class. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) {
        try {
            // For a static field the receiver passed to Field.get is null.
            return (T) field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        // getDeclaredField looks only at the class itself, so a field declared in a superclass is
        // not found and ends in an AssertionError.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
