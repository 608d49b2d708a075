import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and the game loop: loads the strings, the settings and GameScreen, then
 * updates and paints GameScreen until exit is requested. Keys are stored for GameScreen to handle.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * Set in paint before anything draws; Sprite and the menus draw through them.
     */
    static int screenWidth;
    static Graphics graphics;
    /**
     * The user's sound setting, saved with the player name in the record store "settings".
     */
    static boolean soundOn = true;

    int width;
    int height;
    /**
     * keyPressed stores the code and sets keyHandled; whoever handles the key clears it.
     */
    int keyCode;
    boolean keyHandled;
    boolean soundEnabled = true;
    boolean exitRequested;
    String[] strings;
    String playerName = "Player";
    GameMIDlet midlet;
    GameScreen screen;
    /**
     * Mode 1 while loading, 2 when running. Phase 1 says the settings changed and must be saved.
     */
    private byte mode;
    private byte phase;

    public Game(GameMIDlet m) {
        midlet = m;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        setMode((byte) 1);
    }

    final void setMode(byte b) {
        mode = b;
    }

    final void setPhase(byte b) {
        phase = b;
    }

    public final void run() {
        try {
            strings = loadStrings();
            loadSettings();
            screen = new GameScreen(this);
        } catch (Exception e) {
            System.out.println(" in load game " + e);
            return;
        }
        setMode((byte) 2);
        while (!exitRequested) {
            screen.update();
            repaint();
            serviceRepaints();
            screen.sound.playRequested();
            if (phase == 1) {
                saveSettings();
                phase = 0;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    protected final void paint(Graphics g) {
        graphics = g;
        screenWidth = width;
        if (mode == 2) {
            screen.paint();
        } else {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
    }

    protected final void keyPressed(int k) {
        keyCode = k;
        keyHandled = true;
    }

    protected final void hideNotify() {
        if (screen != null) {
            screen.sound.pause();
        }
    }

    protected final void showNotify() {
        if (screen != null) {
            screen.sound.resume();
        }
    }

    /**
     * Line n of /strings.txt (UTF-8) is string n.
     */
    private String[] loadStrings() throws Exception {
        InputStream in = getClass().getResourceAsStream("/strings.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        String text = new String(out.toByteArray(), "UTF-8");
        String[] s = new String[83];
        int start = 0;
        for (int i = 0; i < s.length; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            s[i] = text.substring(start, end);
            start = end < text.length() ? end + 1 : end;
        }
        return s;
    }

    /**
     * With no record yet, the defaults stay: sound on, name "Player".
     */
    private void loadSettings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("settings", true);
        if (rs.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            soundOn = in.readBoolean();
            playerName = in.readUTF();
        }
        rs.closeRecordStore();
    }

    private void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeUTF(playerName);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(" in save settings " + e);
        }
    }

    /**
     * Breaks s at spaces into lines no wider than w. A word wider than w stands on its own line.
     */
    static String[] wrapText(String s, Font f, int w) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            String word = s.substring(start, end);
            if (line.length() == 0) {
                line = word;
            } else if (f.stringWidth(line + " " + word) > w) {
                lines.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
