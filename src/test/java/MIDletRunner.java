import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test in a freshly started GameMIDlet, as a phone starts it: MicroEmulator starts it
 * headless at 240x320 with empty record stores, and the test runs in a copy of its class loaded by
 * the MIDlet's class loader, so that it sees the game's own classes and resources.
 */
public final class MIDletRunner extends BlockJUnit4ClassRunner {

    private MIDlet midlet;
    private Object game;

    public MIDletRunner(Class<?> c) throws InitializationError {
        super(c);
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, Object unused) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                delete(new File(System.getProperty("user.home"), ".microemulator"));
                start();
                Class<?> c = midlet.getClass().getClassLoader().loadClass(getTestClass().getName());
                Callable<MIDlet> restart = new Callable<MIDlet>() {
                    public MIDlet call() throws Exception {
                        stop();
                        start();
                        return midlet;
                    }
                };
                Callable<MIDlet> current = new Callable<MIDlet>() {
                    public MIDlet call() {
                        return MIDletBridge.getCurrentMIDlet();
                    }
                };
                c.getMethod("start", MIDlet.class, Callable.class, Callable.class)
                        .invoke(null, midlet, restart, current);
                try {
                    c.getMethod(method.getName()).invoke(c.getConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } finally {
                    stop();
                }
            }
        };
    }

    /**
     * Starts the MIDlet and waits until the game has loaded its screens.
     */
    private void start() throws Exception {
        Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320", "GameMIDlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        game = null;
        for (int i = 0; i < 500 && (game == null || field("screen").get(game) == null); i++) {
            Thread.sleep(20);
            game = Display.getDisplay(midlet).getCurrent();
        }
    }

    /**
     * Asks the game to exit and waits until MicroEmulator has destroyed the MIDlet.
     */
    private void stop() throws Exception {
        field("exitRequested").setBoolean(game, true);
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
    }

    private Field field(String name) throws NoSuchFieldException {
        Field f = game.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
