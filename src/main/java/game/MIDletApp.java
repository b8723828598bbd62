package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MIDletApp extends MIDlet {
    static MIDletApp midlet;

    protected void startApp() {
        // startApp runs again when the phone resumes the MIDlet; the game is made once.
        if (midlet == this) {
            return;
        }
        midlet = this;
        GameCanvas game = new GameCanvas();
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        midlet.notifyDestroyed();
    }
}
