/*
 * Plays ten MIDI clips held in memory through one MIDP Player, choosing among requests by
 * priority. loadSounds reads /s0.mid to /s9.mid into midiData and prepares clip 8. Callers queue
 * clips with request, which keeps only the highest-priority one; playRequested then starts that
 * clip, reusing the player when the same clip is already loaded, and clears the request. pause and
 * resume stop and restart the current player. Every method does nothing when
 * gameCanvas.soundEnabled is false, and request, resume and playRequested also do nothing when
 * Game.soundOn is false.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    /**
     * Priority per clip index; a higher value replaces a lower pending request and can cut off a
     * clip that is playing.
     */
    private byte priorities[] = {
        4, 3, 5, 5, 3, 3, 5, 4, 3, 4
    };
    private Player player;
    /**
     * Raw bytes of each clip, kept so that a player can be rebuilt from memory.
     */
    private byte midiData[][] = new byte[10][];
    private int currentPriority;
    /**
     * Priority of the pending request; 0 means there is none, so any clip's priority beats it.
     */
    private int requestedPriority;
    private int playingIndex;
    private int requestIndex;
    /**
     * Clip the current player was built from, or -1 when there is none; playRequested compares
     * against it to skip rebuilding the player.
     */
    private int loadedIndex;
    /**
     * Clip stopped by pause; resume acts only while this is set, and starting any clip clears it.
     */
    private int pausedIndex;
    private Game gameCanvas;

    public final void pause() {
        if(!gameCanvas.soundEnabled) {
            return;
        }
        // Stopping drops any pending request so sound does not restart at once, and remembers the
        // clip for resume.
        if(playingIndex != -1 && player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
                pausedIndex = playingIndex;
                requestIndex = -1;
                requestedPriority = 0;
            }
            catch(Exception e) {
            }
        }
    }

    public final void resume() {
        if(!gameCanvas.soundEnabled) {
            return;
        }
        if(!Game.soundOn) {
            return;
        }
        if(pausedIndex != -1 && player != null && player.getState() != Player.STARTED) {
            try {
                player.start();
            }
            catch(Exception e) {
            }
        }
    }

    public final void request(int i) {
        if(!gameCanvas.soundEnabled) {
            return;
        }
        if(!Game.soundOn) {
            return;
        }
        // A tie keeps the earlier request: request(0) and then request(7), both priority 4, leave
        // clip 0, and request(2), at 5, then replaces it.
        if(priorities[i] > requestedPriority) {
            requestIndex = i;
            requestedPriority = priorities[i];
        }
    }

    public final void playRequested() {
        if(!gameCanvas.soundEnabled) {
            return;
        }
        if(!Game.soundOn) {
            return;
        }
        // A request plays when it outranks the current clip or when nothing is playing; for
        // example, while clip 2 (priority 5) plays, a priority-4 request is dropped.
        if(requestIndex != -1 && (requestedPriority > currentPriority || player == null || player.getState() != Player.STARTED)) {
            try {
                if(player != null && player.getState() == Player.STARTED) {
                    player.stop();
                }
            }
            catch(Exception e) {
                System.out.println(" in stop play sound :" + e);
            }
            try {
                // For the same clip the loaded player is restarted; for another clip the old
                // player is closed and a new one is built from midiData.
                if(requestIndex != loadedIndex) {
                    if(player != null) {
                        player.close();
                    }
                    player = null;
                    loadedIndex = -1;
                    player = Manager.createPlayer(new ByteArrayInputStream(midiData[requestIndex]), "audio/midi");
                    player.realize();
                    player.prefetch();
                }
                player.start();
                playingIndex = requestIndex;
                loadedIndex = requestIndex;
                currentPriority = requestedPriority;
                pausedIndex = -1;
            }
            catch(Exception e) {
                System.out.println(" in start play sound :" + requestIndex + " " + e);
            }
        }
        // The request is cleared whether or not it played, so each request lasts one call.
        requestIndex = -1;
        requestedPriority = 0;
    }

    public final void loadSounds() {
        if(!gameCanvas.soundEnabled) {
            return;
        }
        try {
            // One 4000-byte buffer serves all clips. Reading stops at the end of the stream or
            // when the buffer is full, so at most 4000 bytes of each clip are kept.
            byte buffer[] = new byte[4000];
            for(int clip = 0; clip < 10; clip++) {
                int buffered = 0;
                InputStream in = getClass().getResourceAsStream("/s" + clip + ".mid");
                do {
                    int bytesRead;
                    if((bytesRead = in.read(buffer, buffered, buffer.length - buffered)) != -1) {
                        buffered += bytesRead;
                    }
                    if(bytesRead == -1 || buffered >= buffer.length) {
                        break;
                    }
                } while(true);
                midiData[clip] = new byte[buffered];
                System.arraycopy(buffer, 0, midiData[clip], 0, buffered);
                in.close();
            }

        }
        catch(Exception e) {
            // An exception while loading ends the loading of the remaining clips.
            System.out.println(" in load sound " + e);
        }
        try {
            // Clip 8 is prepared in advance, so a first request for it starts this player without
            // building a new one.
            player = Manager.createPlayer(new ByteArrayInputStream(midiData[8]), "audio/midi");
            player.realize();
            player.prefetch();
            loadedIndex = 8;
            currentPriority = priorities[8];
        }
        catch(Exception e) {
            System.out.println(" in prefetch sound " + e);
        }
        System.gc();
    }

    /**
     * -1 marks "no clip" in each index field.
     */
    public SoundPlayer(Game canvas) {
        currentPriority = 0;
        requestedPriority = 0;
        playingIndex = -1;
        requestIndex = -1;
        loadedIndex = -1;
        pausedIndex = -1;
        gameCanvas = canvas;
    }
}
