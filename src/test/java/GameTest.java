import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the tests that MIDletRunner runs inside the started game. It presses keys as a user
 * does and records what the game paints.
 */
public abstract class GameTest {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int CLEAR = -8;
    static final int CURSOR = 0xf9ed6b;
    static final int GREYED = 0xb0b0b0;
    static final int TITLE = 0xfee440;

    static Game game;
    static GameScreen screen;
    static MenuController menu;
    /**
     * Restarts the MIDlet, keeping the record stores, and returns the new one.
     */
    static Callable restart;
    /**
     * Returns the MIDlet that MicroEmulator runs now.
     */
    static Callable currentMIDlet;

    public static void start(MIDlet midlet, Callable r, Callable c) {
        restart = r;
        currentMIDlet = c;
        game = (Game) Display.getDisplay(midlet).getCurrent();
        screen = game.screen;
        menu = screen.menu;
    }

    /**
     * Presses the keys one by one, as a user does, then waits until the game loop has finished
     * the tick that took the last one and the display has handled what was asked of it.
     */
    static void press(int... keys) throws Throwable {
        for (int i = 0; i < keys.length; i++) {
            send(keys[i]);
        }
        // A key the game ignores: once it is taken, the tick before it has ended.
        send(0);
        serially(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Presses one key and waits until the game loop takes it.
     */
    static void send(int key) throws InterruptedException {
        game.keyPressed(key);
        for (int i = 0; i < 500 && game.keyHandled; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Runs r on the thread that paints, so that nothing paints meanwhile.
     */
    static void serially(final Runnable r) throws Throwable {
        final Throwable[] error = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(game.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            if (!done[0]) {
                done.wait(5000);
            }
        }
        if (error[0] != null) {
            throw error[0];
        }
    }

    /**
     * Paints the game once and returns what it drew.
     */
    static Recorder paint() throws Throwable {
        final Recorder r = new Recorder();
        serially(new Runnable() {
            public void run() {
                game.paint(r);
            }
        });
        return r;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A Graphics that keeps each string drawn, with its colour, and each image drawn.
     */
    static final class Recorder extends Graphics {
        final Vector texts = new Vector();
        final Vector images = new Vector();
        private int color;

        public void setClip(int x, int y, int w, int h) {
        }

        public void clipRect(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void setFont(Font f) {
        }

        public void setColor(int c) {
            color = c;
        }

        public void drawString(String s, int x, int y, int anchor) {
            texts.addElement(new Object[] { new Integer(color), s });
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            images.addElement(img);
        }

        /**
         * The first string drawn in colour c, or null.
         */
        String in(int c) {
            for (int i = 0; i < texts.size(); i++) {
                Object[] t = (Object[]) texts.elementAt(i);
                if (((Integer) t[0]).intValue() == c) {
                    return (String) t[1];
                }
            }
            return null;
        }

        boolean shows(String s) {
            for (int i = 0; i < texts.size(); i++) {
                if (((String) ((Object[]) texts.elementAt(i))[1]).indexOf(s) >= 0) {
                    return true;
                }
            }
            return false;
        }
    }
}
