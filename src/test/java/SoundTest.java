/*
 * These tests drive the game through key presses, the menus and direct SoundPlayer calls, then
 * check clip state through the player's internal fields. They cover the menu music, turning sound
 * on and off, mute, the priority of sound requests, and pausing and resuming when the game is
 * hidden. The last test also checks that the player name and the sound setting are still there
 * after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The clips, the menu music, sound on and off, mute, the player name and the saved settings, and
 * the rules that SoundPlayer keeps.
 */
@RunWith(MIDletRunner.class)
public class SoundTest extends GameTest {

    /**
     * Reads the SoundPlayer's player field and returns its Player state, so tests can compare it
     * with Player.STARTED.
     */
    static int state(SoundPlayer s) throws Exception {
        return ((Player) field(s, "player")).getState();
    }

    @Test
    public void clipsLoadAndMenuMusicStarts() throws Throwable {
        // The loop checks only the first ten entries of midiData, and each must have loaded to a
        // non-empty byte array.
        byte[][] clips = (byte[][]) field(screen.sound, "midiData");
        for (int i = 0; i < 10; i++) {
            assertTrue(clips[i].length > 0);
        }
        // One empty press lets the game run a frame, and after that the menu music, clip index 8,
        // should be playing.
        press();
        assertEquals(Player.STARTED, state(screen.sound));
        assertEquals(new Integer(8), field(screen.sound, "playingIndex"));
    }

    @Test
    public void soundRowTurnsMusicOffAndOn() throws Throwable {
        // Four DOWN presses and FIRE open menu state 3, the sound screen, whose row at first shows
        // strings[21].
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(3, menu.state);
        assertTrue(paint().shows(game.strings[21]));
        // Each FIRE on the sound row flips Game.soundOn and the row text, and the player stops or
        // starts to match.
        press(FIRE);
        assertTrue(!Game.soundOn && paint().shows(game.strings[22]));
        assertTrue(state(screen.sound) != Player.STARTED);
        press(FIRE);
        assertTrue(Game.soundOn && paint().shows(game.strings[21]));
        assertEquals(Player.STARTED, state(screen.sound));
    }

    @Test
    public void muteAsksThenTurnsSoundOff() throws Throwable {
        // After DOWN moves to the mute row, FIRE opens confirmation state 17, and sound stays on
        // until the player answers.
        press(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertEquals(17, menu.state);
        assertTrue(paint().shows(game.strings[82]) && Game.soundOn);
        // LEFT_SOFT confirms the mute, which returns to state 3 with sound off and the clip
        // stopped.
        press(LEFT_SOFT);
        assertEquals(3, menu.state);
        assertTrue(!Game.soundOn && paint().shows(game.strings[22]));
        assertTrue(state(screen.sound) != Player.STARTED);
    }

    @Test
    public void requestsCompeteByPriority() throws Exception {
        SoundPlayer s = new SoundPlayer(game);
        s.loadSounds();
        // Requests 1, 0 and 7 are all pending before one playRequested call, and clip 0 is the one
        // that plays.
        s.request(1);
        s.request(0);
        s.request(7);
        s.playRequested();
        assertEquals(new Integer(0), field(s, "playingIndex"));
        s.request(1);
        s.playRequested();
        assertEquals(new Integer(0), field(s, "playingIndex"));
        s.request(2);
        s.playRequested();
        assertEquals(new Integer(2), field(s, "playingIndex"));
        // pause drops the pending request 3, so requestIndex goes back to -1, and the playing clip
        // stops.
        s.request(3);
        s.pause();
        assertEquals(new Integer(-1), field(s, "requestIndex"));
        assertTrue(state(s) != Player.STARTED);
        s.resume();
        assertEquals(Player.STARTED, state(s));
    }

    @Test
    public void aClipThatFailedToLoadLeavesTheOthersPlaying() throws Exception {
        SoundPlayer s = new SoundPlayer(game);
        s.loadSounds();
        ((byte[][]) field(s, "midiData"))[2] = null;
        // Requesting clip 2, whose data was set to null, and then pausing and resuming must not
        // stop clip 0 from playing again.
        s.request(0);
        s.playRequested();
        s.request(2);
        s.playRequested();
        s.pause();
        s.resume();
        s.request(0);
        s.playRequested();
        assertEquals(new Integer(0), field(s, "playingIndex"));
        assertEquals(Player.STARTED, state(s));
    }

    @Test
    public void hidingPausesTheClipAndShowingResumesIt() throws Throwable {
        Display display = Display.getDisplay(game.midlet);
        // The second pass hides the game during play, not in the menu, and checks that resume
        // brings back clip 2.
        for (int i = 0; i < 2; i++) {
            // Showing some other Displayable hides the game, and the press that follows lets it
            // pause the clip.
            display.setCurrent(new Form(""));
            press();
            assertTrue(state(screen.sound) != Player.STARTED);
            display.setCurrent(game);
            press();
            assertEquals(Player.STARTED, state(screen.sound));
            // Then in play, where no music is requested and only resume restarts the clip.
            press(DOWN, FIRE, FIRE);
            // Fire in a level requests clip 2, the level-complete sound.
            assertEquals(new Integer(2), field(screen.sound, "playingIndex"));
        }
    }

    @Test
    public void soundAndNameSurviveARestart() throws Throwable {
        // The FIRE on the sound row turns sound off, and the last steps open the name TextBox,
        // which holds "Player" at first.
        press(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE, LEFT_SOFT);
        final TextBox box = (TextBox) Display.getDisplay(game.midlet).getCurrent();
        assertEquals("Player", box.getString());
        box.setString("Ann");
        // The command is run through serially, so the game handles it as it would handle a real
        // command.
        serially(new Runnable() {
            public void run() {
                screen.commandAction(null, box);
            }
        });
        press();
        assertTrue(game.isShown());
        press(UP, UP, FIRE);
        assertEquals(11, menu.state);
        assertTrue(paint().shows("Ann"));
        // restart.call() returns a new MIDlet, and the name and soundOn must come back with it
        // from the saved settings.
        Object restarted = Display.getDisplay((MIDlet) restart.call()).getCurrent();
        assertEquals("Ann", field(restarted, "playerName"));
        assertEquals(Boolean.FALSE, field(restarted, "soundOn"));
    }
}
