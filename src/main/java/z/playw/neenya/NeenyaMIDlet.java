package z.playw.neenya;

import javax.microedition.midlet.MIDlet;

import app.pager.Display;
import app.pager.KeyState;

/**
 * The start: creates the one game canvas, shows it and runs its game thread.
 */
public class NeenyaMIDlet extends MIDlet {

    public static NeenyaMIDlet instance;

    public NeenyaMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (Display.canvas == null) {
            KeyState canvas = new KeyState();
            canvas.setFullScreenMode(true);
            Display.canvas = KeyState.instance = canvas;
            // The game thread shows the canvas once the first screen is loaded
            new Thread(canvas).start();
        } else {
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(Display.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        KeyState.saveSettings();
    }
}
