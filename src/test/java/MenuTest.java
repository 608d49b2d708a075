/*
 * Each test starts with a freshly started game and empty record stores, presses keys through
 * press, which waits for the game loop to take them, and then checks a Recorder from paint. Rows
 * are told apart by the colour they are drawn in: TITLE for a title, CURSOR for the cursor row and
 * GREYED for a greyed row. Other tests use serially to call MenuController directly on the paint
 * thread. They set up cases the keys can't reach, such as a deep parent stack or a menu with no
 * selectable row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The menus as a user meets them: the main menu, navigation, submenus, panels, text pages and the
 * high-score page, and the rules they rest on.
 */
@RunWith(MIDletRunner.class)
public class MenuTest extends GameTest {

    @Test
    public void startShowsMainMenuWithContinueGreyed() throws Throwable {
        // With no game in progress, the test expects row strings[2] in the greyed colour and the
        // cursor on strings[19]. strings[13] is expected on screen and strings[10] is not.
        Recorder r = paint();
        assertEquals(1, menu.state);
        assertEquals(game.strings[0], r.in(TITLE));
        assertTrue(r.shows(game.strings[13]));
        assertFalse(r.shows(game.strings[10]));
        assertEquals(game.strings[2], r.in(GREYED));
        assertEquals(game.strings[19], r.in(CURSOR));
    }

    @Test
    public void upAndDownWrapSkipGreyedRowsAndScroll() throws Throwable {
        // The number keys 2 and 8 are pressed as well as the arrow keys. Each step's expected
        // cursor row is checked by its colour.
        press(DOWN, DOWN, DOWN);
        assertEquals(game.strings[20], paint().in(CURSOR));
        press(Canvas.KEY_NUM2);
        assertEquals(game.strings[38], paint().in(CURSOR));
        press(UP, UP, UP);
        Recorder r = paint();
        assertEquals(game.strings[9], r.in(CURSOR));
        assertFalse(r.shows(game.strings[19]));
        // strings[19] has scrolled out of view, so both scroll markers, sprites[5] and sprites[6],
        // are expected.
        assertTrue(r.images.contains(screen.sprites[5]) && r.images.contains(screen.sprites[6]));
        press(Canvas.KEY_NUM8);
        assertEquals(game.strings[19], paint().in(CURSOR));
    }

    @Test
    public void submenusOpenWithTitleAndBackOut() throws Throwable {
        // Five DOWN presses and FIRE open state 4 with strings[6] as its title. KEY_NUM5 then
        // opens a page titled strings[15].
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        Recorder r = paint();
        assertEquals(4, menu.state);
        assertEquals(game.strings[6], r.in(TITLE));
        assertTrue(r.shows(game.strings[10]));
        press(Canvas.KEY_NUM5);
        assertEquals(game.strings[15], paint().in(TITLE));
        press(RIGHT_SOFT);
        assertEquals(4, menu.state);
        press(CLEAR);
        assertEquals(1, menu.state);
        press(LEFT_SOFT);
        assertEquals(4, menu.state);
        // After backing out, the cursor is expected back on strings[6], the row that opened the
        // submenu.
        press(CLEAR, RIGHT_SOFT);
        assertEquals(1, menu.state);
        assertEquals(game.strings[6], paint().in(CURSOR));
    }

    @Test
    public void exitPanelAsksAndYesEndsTheMIDlet() throws Throwable {
        // CLEAR on the main menu opens state 12, which shows strings[58] with strings[23] and
        // strings[24]. RIGHT_SOFT leaves it without exiting.
        press(CLEAR);
        Recorder r = paint();
        assertEquals(12, menu.state);
        assertTrue(r.shows(game.strings[58]) && r.shows(game.strings[23]) && r.shows(game.strings[24]));
        press(RIGHT_SOFT);
        assertEquals(1, menu.state);
        press(CLEAR, FIRE);
        assertEquals(12, menu.state);
        assertFalse(game.exitRequested);
        // send is used here, not press. Once exit is requested the loop ends, so press's extra key
        // 0 would never be taken and would wait out send's limit of 500 sleeps of 10 ms.
        send(LEFT_SOFT);
        assertTrue(game.exitRequested);
        // Polls up to 100 times, 20 ms apart, until MicroEmulator reports a different current
        // MIDlet.
        for (int i = 0; i < 100 && currentMIDlet.call() == game.midlet; i++) {
            Thread.sleep(20);
        }
        assertTrue(currentMIDlet.call() != game.midlet);
    }

    @Test
    public void textPagesShowNameAndScrollByALine() throws Throwable {
        press(UP, UP, FIRE);
        Recorder r = paint();
        assertEquals(11, menu.state);
        // The page is expected to contain the player name and no '#' character.
        assertTrue(r.shows(game.playerName) && !r.shows("#"));
        press(RIGHT_SOFT, UP, UP, UP, UP, UP, UP, FIRE);
        // The expected lines are wrapped with the page's font at the frame sprite's width less 22,
        // so that they match the page's own lines.
        String[] lines = Game.wrapText(game.strings[16], screen.font, screen.sprites[4].getWidth() - 22);
        r = paint();
        assertEquals(game.strings[19], r.in(TITLE));
        assertTrue(r.shows(lines[0]) && r.images.contains(screen.sprites[5]));
        assertFalse(r.images.contains(screen.sprites[6]));
        press(DOWN);
        paint();
        paint();
        paint();
        r = paint();
        // One DOWN is expected to move the text by exactly one line: lines[0] is gone, lines[1]
        // shows and the up marker appears.
        assertTrue(!r.shows(lines[0]) && r.shows(lines[1]) && r.images.contains(screen.sprites[6]));
        press(UP, UP);
        paint();
        paint();
        paint();
        assertTrue(paint().shows(lines[0]));
        press(RIGHT_SOFT);
        assertEquals(1, menu.state);
    }

    @Test
    public void highScorePageListsFiveEntries() throws Throwable {
        press(DOWN, DOWN, DOWN, FIRE);
        Recorder r = paint();
        assertEquals(14, menu.state);
        for (int i = 0; i < 5; i++) {
            // Each entry is expected as its rank, a dot, two spaces and its label, best first.
            assertTrue(r.shows((i + 1) + ".  " + screen.itemLabels[i]));
        }
    }

    @Test
    public void parentStackKeepsFiveMenusAndRestoresCursorAndScroll() throws Throwable {
        press(UP, UP, UP, UP);
        serially(new Runnable() {
            public void run() {
                for (int i = 0; i < 6; i++) {
                    // Six slots are pushed, alternating 4 and 3. The test expects four backs to
                    // keep state 4 and a fifth to return to the main menu. The cursor and scroll
                    // are expected to be where the four UP presses left them.
                    menu.pushSlot((byte) (i % 2 == 0 ? 4 : 3), (byte) 1);
                }
            }
        });
        assertEquals(4, menu.state);
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(4, menu.state);
        press(RIGHT_SOFT);
        Recorder r = paint();
        assertEquals(1, menu.state);
        assertEquals(game.strings[3], r.in(CURSOR));
        assertTrue(r.shows(game.strings[9]));
    }

    @Test
    public void cursorStaysWhenNoRowIsSelectable() throws Throwable {
        serially(new Runnable() {
            public void run() {
                // Flags are set on menu 2 and it is rebuilt. DOWN and UP are then expected to
                // leave the cursor at 0.
                menu.setFlag(2, 6, 1);
                menu.setFlag(2, 1, 1);
                menu.rebuildVisible((byte) 2);
            }
        });
        press(DOWN, UP);
        assertEquals(2, menu.state);
        assertEquals(new Integer(0), field(menu, "cursor"));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndKeepsLongWords() {
        Font f = screen.font;
        // A line exactly as wide as w is kept, because wrapText breaks only when the joined line
        // is wider than w. "longerword" is wider than w, so it stands alone.
        assertArrayEquals(new String[] { "aaa bbb", "ccc" },
                Game.wrapText("aaa bbb ccc", f, f.stringWidth("aaa bbb")));
        assertArrayEquals(new String[] { "a", "longerword", "b" },
                Game.wrapText("a longerword b", f, f.stringWidth("a b")));
    }
}
