import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN: the game's levels are not part of this code. This plain stand-in lets the screens
 * around play run: it shows the level number, the score and the animated hero, and takes the keys
 * that pause, complete a level (fire) or end the game (clear).
 */
public final class Level {

    int score;
    private GameScreen screen;
    private Sprite hero;
    private int ticks;

    Level(GameScreen s) {
        screen = s;
        hero = new Sprite("/hero", false);
    }

    final void update() {
        ticks++;
        hero.setFrame(ticks / 4 % hero.frameCount);
        Game game = screen.game;
        if (!game.keyHandled) {
            return;
        }
        game.keyHandled = false;
        switch (game.keyCode) {
        case -6:
        case -7:
            screen.pause();
            break;
        case -5:
        case Canvas.KEY_NUM5:
            score += 100 * screen.currentLevel;
            screen.currentLevel++;
            screen.sound.request(2);
            break;
        case -8:
            screen.endGame(score);
            break;
        default:
            break;
        }
    }

    /**
     * One hero stands in the middle; a second climbs from the bottom and is cut off at the play
     * area's top, below the header.
     */
    final void paint() {
        Graphics g = Game.graphics;
        Game game = screen.game;
        int top = screen.images[0].getHeight();
        g.setClip(0, 0, game.width, game.height);
        g.setColor(0x203040);
        g.fillRect(0, 0, game.width, game.height);
        g.drawImage(screen.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(screen.font);
        g.setColor(0xfee440);
        g.drawString("Level " + screen.currentLevel + "   Score " + score, game.width >> 1,
                top - screen.font.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        hero.drawFrame(game.width / 2 - hero.anchorX, game.height / 2 - hero.anchorY);
        int climb = game.height - ticks * 2 % (game.height - top + 40);
        hero.drawFrameClipped(game.width / 4 - hero.anchorX, climb, 0, top, game.width,
                game.height - top);
        g.setClip(0, 0, game.width, game.height);
    }
}
