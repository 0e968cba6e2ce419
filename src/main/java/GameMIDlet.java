/*
 * Starts the application: the constructor shows a MainCanvas and launches a thread whose run loop
 * updates and repaints it once per frame interval. The loop runs until exiting is set, then
 * destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements Runnable {

    /**
     * Target milliseconds per frame. RegisterScreen changes it to 80.
     */
    public static int frameDelay = 100;
    public static GameMIDlet instance = null;
    public static boolean exiting = false;
    public static MainCanvas gameScreen;

    public GameMIDlet() {
        instance = this;
        gameScreen = new MainCanvas();
        Display.getDisplay(instance).setCurrent(gameScreen);
        new Thread(instance).start();
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void run() {
        long last_time = 0;
        long sleep_time = 0;
        while(true) {
            if (exiting) {
                break;
            }
            last_time = System.currentTimeMillis();
            if (gameScreen != null) {
                gameScreen.updateScene();
                gameScreen.repaint();
                // serviceRepaints blocks until painting finishes, so drawing time counts inside
                // the frame interval.
                gameScreen.serviceRepaints();
            }
            // Sleeps for whatever is left of frameDelay. If update and paint take 30 ms with a
            // delay of 100, it sleeps 70 ms. If they take 120 ms, the result of -20 is raised to
            // 1.
            sleep_time = last_time + (GameMIDlet.frameDelay - System.currentTimeMillis());
            if (sleep_time < 1L) {
                sleep_time = 1;
            }
            try {
                Thread.sleep(sleep_time);
            } catch(InterruptedException e) {}
        }
        // Reached only after exiting is seen at the top of a loop pass.
        destroyApp(true);
    }
}
