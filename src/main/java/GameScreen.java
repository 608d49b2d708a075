import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Holds the menus, the sound, the fonts and the art, and switches between screen 1, the menus, and
 * screen 2, play. Draws what the menus share: the background, panels and key hints.
 */
public final class GameScreen implements CommandListener {

    Game game;
    MenuController menu;
    SoundPlayer sound;
    Level level;
    Font font;
    Font titleFont;
    /**
     * images: 0 header, 1 left side. sprites: 0 row, 1 cursor row, 2 greyed row, 3 marker over
     * the first row, 4 text-page frame, 5 down marker, 6 up marker.
     */
    Image[] images;
    Image[] sprites;
    int screen;
    /**
     * The screen to switch to on the next update, and the one the pause menu returns to.
     */
    int nextScreen;
    int returnScreen;
    /**
     * The level reached by the game in progress, 0 when none.
     */
    int currentLevel;
    boolean paused;
    /**
     * The high-score entry shown in red, -1 for none. itemLabels are the five entries, best first.
     */
    int selected = -1;
    String[] itemLabels = { "---  500", "---  400", "---  300", "---  200", "---  100" };
    private int[] scores = { 500, 400, 300, 200, 100 };
    /**
     * The wrapped text of the panel that is shown, and the panel's rectangle and scrolling.
     */
    String[] items;
    int itemCount;
    int panelX;
    int panelY;
    int panelW;
    int panelH;
    int scrollbarH;
    int scrollMax;
    int scrollOffset;

    GameScreen(Game g) throws IOException {
        game = g;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        images = new Image[] { Image.createImage("/header.png"), Image.createImage("/side.png") };
        sprites = new Image[] { Image.createImage("/row.png"), Image.createImage("/cursor.png"),
                Image.createImage("/grey.png"), Image.createImage("/marker.png"),
                Image.createImage("/frame.png"), Image.createImage("/down.png"),
                Image.createImage("/up.png") };
        sound = new SoundPlayer(g);
        sound.loadSounds();
        menu = new MenuController(g, this);
        menu.initLayout();
        level = new Level(this);
        screen = 1;
        nextScreen = 1;
    }

    final void update() {
        if (nextScreen != screen) {
            showScreen();
        }
        if (screen == 2) {
            level.update();
            return;
        }
        if (game.keyHandled) {
            menu.update();
        }
        // The menu music plays while the menus stay shown.
        if (screen == 1 && nextScreen == 1 && game.isShown()) {
            sound.request(8);
        }
    }

    final void paint() {
        if (screen == 2) {
            level.paint();
        } else {
            menu.paint();
        }
    }

    /**
     * Switches to nextScreen at once. Play with no game in progress starts one at level 1.
     */
    final void showScreen() {
        screen = nextScreen;
        if (screen == 2) {
            paused = false;
            if (currentLevel == 0) {
                currentLevel = 1;
                level.score = 0;
            }
        }
    }

    /**
     * Plays level n of the game in progress.
     */
    final void playLevel(int n) {
        currentLevel = n;
        showScreen();
    }

    /**
     * Starts a new game: score 0, level 1.
     */
    final void startNewGame() {
        currentLevel = 0;
        nextScreen = 2;
        showScreen();
    }

    /**
     * Leaves play for the pause menu, which returns to play.
     */
    final void pause() {
        paused = true;
        returnScreen = 2;
        menu.clearSlots();
        menu.rebuildVisible((byte) 2);
        nextScreen = 1;
        showScreen();
    }

    /**
     * Ends the game in progress. A score that beats an entry goes in at its rank, and the
     * high-score page opens with it in red; otherwise the main menu shows.
     */
    final void endGame(int score) {
        selected = -1;
        for (int i = 0; i < 5; i++) {
            if (score > scores[i]) {
                for (int j = 4; j > i; j--) {
                    scores[j] = scores[j - 1];
                    itemLabels[j] = itemLabels[j - 1];
                }
                scores[i] = score;
                itemLabels[i] = game.playerName + "  " + score;
                selected = i;
                break;
            }
        }
        currentLevel = 0;
        menu.clearSlots();
        menu.rebuildVisible((byte) 1);
        menu.setFlag(1, 5, 1);
        if (selected != -1) {
            menu.pushSlot((byte) 14, (byte) 13);
        }
        nextScreen = 1;
        showScreen();
    }

    final void openHelp() {
        menu.pushSlot((byte) 5, (byte) 10);
    }

    /**
     * Asks for the player name in a TextBox; commandAction takes it back.
     */
    final void openOptions() {
        TextBox box = new TextBox(game.strings[51], game.playerName, 16, TextField.ANY);
        box.addCommand(new Command(game.strings[61], Command.OK, 1));
        box.setCommandListener(this);
        Display.getDisplay(game.midlet).setCurrent(box);
    }

    /**
     * OK on the name box: stores the name and rebuilds the menu texts, so About shows it.
     */
    public final void commandAction(Command c, Displayable d) {
        game.playerName = ((TextBox) d).getString();
        game.setPhase((byte) 1);
        menu.clearSlots();
        menu.initLayout();
        Display.getDisplay(game.midlet).setCurrent(game);
    }

    /**
     * Header at the top and the side image below it; in the main menu also the game's title.
     */
    final void paintBackground(boolean main) {
        Graphics g = Game.graphics;
        g.setClip(0, 0, game.width, game.height);
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[1], 0, images[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        if (main) {
            int y = images[0].getHeight() - titleFont.getHeight() >> 1;
            g.setFont(titleFont);
            drawCenteredShadow(game.strings[0], game.width >> 1, y,
                    Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xfee440);
            g.drawString(game.strings[0], game.width >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws s in a dark colour 1 px right and down; the caller draws the text over it.
     */
    static void drawCenteredShadow(String s, int x, int y, int anchor) {
        Game.graphics.setColor(0x102020);
        Game.graphics.drawString(s, x + 1, y + 1, anchor);
    }

    final void drawPanel(int x, int y, int w, int h) {
        Graphics g = Game.graphics;
        g.setClip(0, 0, game.width, game.height);
        g.setColor(0x2b484e);
        g.fillRect(x, y, w, h);
        g.setColor(0xfee440);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws the items centred in the panel from scrollOffset. Text taller than the panel sets
     * scrollMax and gets a scrollbar thumb at the right edge.
     */
    final void drawItems() {
        Graphics g = Game.graphics;
        int lineH = font.getHeight();
        int textH = itemCount * lineH;
        scrollMax = textH > panelH ? textH - panelH : 0;
        int y = panelY + (scrollMax > 0 ? 0 : panelH - textH >> 1) - scrollOffset;
        g.setClip(panelX, panelY, panelW, panelH);
        g.setFont(font);
        g.setColor(0xfeee7f);
        for (int i = 0; i < itemCount; i++) {
            g.drawString(items[i], panelX + (panelW >> 1), y + i * lineH,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (scrollMax > 0) {
            g.fillRect(panelX + panelW - 4, panelY + (panelH - scrollbarH) * scrollOffset / scrollMax,
                    3, scrollbarH);
        }
        g.setClip(0, 0, game.width, game.height);
    }

    /**
     * strings[left] at the bottom left and strings[right] at the bottom right; -1 draws nothing.
     */
    final void drawHints(int left, int right) {
        if (left != -1) {
            Game.graphics.drawString(game.strings[left], 2, game.height - 2,
                    Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != -1) {
            Game.graphics.drawString(game.strings[right], game.width - 2, game.height - 2,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
