/*
 * The tests drive play through the menus with key presses, then check GameScreen's fields as well
 * as the painted text. The fields checked include screen, currentLevel, level.score, paused,
 * selected and itemLabels. The tests rely on FIRE during play finishing a level and CLEAR ending
 * the game. endGame and Sprite are also called directly on the paint thread, where nothing paints
 * meanwhile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Play, pause, continue, new game and the high scores, and the hero's Sprite.
 */
@RunWith(MIDletRunner.class)
public class PlayTest extends GameTest {

    @Test
    public void playStartsAGameAtLevelOne() throws Throwable {
        // currentLevel is 0 at start, so showScreen makes it 1 and sets the score to 0.
        press(DOWN, FIRE);
        assertEquals(2, screen.screen);
        assertEquals(1, screen.currentLevel);
        assertEquals(0, screen.level.score);
        assertTrue(paint().shows("Level 1"));
    }

    @Test
    public void softKeyPausesAndResumeReturnsToPlay() throws Throwable {
        press(DOWN, FIRE, FIRE, LEFT_SOFT);
        // pause sets paused, returns to screen 1 and rebuilds menu 2.
        assertTrue(screen.paused && screen.screen == 1 && menu.state == 2);
        assertEquals(game.strings[80], paint().in(TITLE));
        press(CLEAR);
        assertEquals(13, menu.state);
        // Resuming through showScreen clears paused. It keeps currentLevel 2 and score 100,
        // because currentLevel is not 0.
        press(RIGHT_SOFT, FIRE);
        assertTrue(!screen.paused && screen.screen == 2);
        assertEquals(2, screen.currentLevel);
        assertEquals(100, screen.level.score);
        // The private player is read by reflection. It is expected not to be started during play,
        // since update requests sound 8 only while screen 1 stays shown.
        assertTrue(((Player) field(screen.sound, "player")).getState() != Player.STARTED);
    }

    @Test
    public void mainMenuKeepsTheGameForContinue() throws Throwable {
        press(DOWN, FIRE, FIRE, RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE, LEFT_SOFT);
        assertTrue(!screen.paused && screen.screen == 1 && menu.state == 1);
        press(DOWN, DOWN, DOWN);
        Recorder r = paint();
        // With currentLevel 2 kept, no row is greyed and strings[2] can take the cursor.
        assertNull(r.in(GREYED));
        assertEquals(game.strings[2], r.in(CURSOR));
        press(FIRE);
        assertEquals(2, screen.screen);
        assertEquals(2, screen.currentLevel);
    }

    @Test
    public void newGameStartsAtOnceOrAsksFirst() throws Throwable {
        press(DOWN, DOWN, FIRE);
        assertEquals(2, screen.screen);
        // With a game in progress, the same row is expected to open a confirmation panel, state
        // 18, instead of starting play.
        press(FIRE, LEFT_SOFT, DOWN, DOWN, DOWN, FIRE, LEFT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(18, menu.state);
        // The panel text is strings[14] wrapped at 60% of the width: 240 × 60 / 100 = 144 px.
        assertTrue(paint().shows(Game.wrapText(game.strings[14], screen.font, game.width * 60 / 100)[0]));
        press(RIGHT_SOFT);
        assertEquals(1, screen.screen);
        assertEquals(2, screen.currentLevel);
        // RIGHT_SOFT declined and kept level 2. LEFT_SOFT accepts, and startNewGame sets
        // currentLevel to 0 so that showScreen restarts at level 1 with score 0.
        press(FIRE, LEFT_SOFT);
        assertEquals(2, screen.screen);
        assertEquals(1, screen.currentLevel);
        assertEquals(0, screen.level.score);
    }

    @Test
    public void aRankingScoreOpensTheHighScores() throws Throwable {
        press(DOWN, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, CLEAR);
        Recorder r = paint();
        assertTrue(screen.screen == 1 && menu.state == 14 && screen.selected == 0);
        // 1500 beats 500 at i = 0, so every entry shifts down one rank. The label uses "Player",
        // the default name kept while the record store is empty.
        assertEquals("Player  1500", screen.itemLabels[0]);
        assertTrue(r.in(0xff0000).endsWith(screen.itemLabels[0]) && r.shows(game.strings[61]));
        press(FIRE);
        assertTrue(menu.state == 1 && screen.selected == -1);
        // endGame set currentLevel to 0, so strings[2] is greyed again.
        assertEquals(game.strings[2], paint().in(GREYED));
        press(DOWN, FIRE, FIRE, FIRE, CLEAR);
        assertTrue(menu.state == 14 && screen.selected == 4);
        press(RIGHT_SOFT);
        assertTrue(menu.state == 1 && screen.selected == -1);
        press(DOWN, FIRE, LEFT_SOFT, DOWN, DOWN, DOWN, FIRE, LEFT_SOFT, DOWN, DOWN, DOWN, FIRE, CLEAR);
        assertTrue(screen.screen == 1 && menu.state == 1 && screen.selected == -1);
        assertEquals(game.strings[2], paint().in(GREYED));
    }

    @Test
    public void highScoresGoInAtTheirRank() throws Throwable {
        serially(new Runnable() {
            public void run() {
                // For 350: 500 and 400 are not beaten, but 300 is at i = 2. j runs 4 then 3,
                // moving 200 to rank 4 and 300 to rank 3, and 100 drops out. For 200: the entries
                // are 500, 400, 350, 300 and 200, and 200 > 200 is false, so nothing is inserted.
                screen.endGame(350);
                assertEquals(2, screen.selected);
                assertEquals("Player  350", screen.itemLabels[2]);
                assertEquals("---  300", screen.itemLabels[3]);
                assertEquals("---  200", screen.itemLabels[4]);
                screen.endGame(200);
                assertEquals(-1, screen.selected);
                assertEquals("---  200", screen.itemLabels[4]);
            }
        });
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the mask drops alpha and keeps the RGB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void spriteDrawsEachFrameFromItsStrip() throws Throwable {
        serially(new Runnable() {
            public void run() {
                Image img = Image.createImage(240, 100);
                // Sprite draws through Game.graphics and Game.screenWidth, so they point at a 240
                // × 100 mutable image, which starts white, and width 200.
                Game.graphics = img.getGraphics();
                Game.screenWidth = 200;
                Sprite hero = new Sprite("/hero", false);
                assertEquals(4, hero.frameCount);
                for (int i = 0; i < 4; i++) {
                    hero.setFrame(i);
                    hero.drawFrame(i * 30, 0);
                }
                // Frame 3 shares frame 1's strip; frame 2 owns the strip after it.
                assertEquals(0xd04040, pixel(img, 15, 10));
                assertEquals(0x40b040, pixel(img, 49, 10));
                assertEquals(0x4060d0, pixel(img, 73, 10));
                assertEquals(pixel(img, 49, 10), pixel(img, 109, 10));
                assertFalse(pixel(img, 113, 10) == 0x40b040);
                hero.setFrame(0);
                hero.drawFrameClipped(150, 40, 0, 50, 240, 50);
                // The clip starts at y 50. Row 49 is expected to stay white and row 50 to be
                // drawn.
                assertEquals(0xffffff, pixel(img, 155, 49));
                assertEquals(0xd04040, pixel(img, 155, 50));
                hero.drawFrame(200, 40);
                // x 200 equals screenWidth, and nothing is expected drawn at x 205.
                assertEquals(0xffffff, pixel(img, 205, 50));
            }
        });
    }
}
