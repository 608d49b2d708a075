import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start that the phone calls. The game canvas is made once; a later startApp, after a pause,
 * keeps it.
 */
public final class GameMIDlet extends MIDlet {

    private Game game;

    protected final void startApp() {
        if (game != null) {
            return;
        }
        game = new Game(this);
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
