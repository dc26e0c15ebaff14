/*
 * Plays background music and short sound clips through the Mobile Media API, one sound at a time.
 * Ids below 6 build a fresh MIDI player from resource group 1, and ids 6 and up reuse the clip
 * players that preloadClips creates, with id n using clipPlayers[n - 6]. All state is static, and
 * the single instance only serves as the listener registered on MIDI players. initLevelTable must
 * run before MIDI is played, because the MIDI volume is read from levelTable. stopSound fully
 * releases the MIDI player but only stops a clip, so the clip can be started again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    public static Player midiPlayer = null;
    public static Player[] clipPlayers = new Player[4];
    public static int currentId = -1;
    public static int loopCount = 0;
    public static int requestedId = -1;
    public static int[] levelTable;
    public static int[] volumeSteps = { 0, 25, 50, 75, 100 };
    /**
     * Index into volumeSteps and levelTable; at 0, playSound only records the request.
     */
    public static int volumeIndex = 2;
    /**
     * Set when a preloaded clip's volume control reports muted; after that, every playSound
     * returns at once.
     */
    public static boolean muted = false;
    public static SoundPlayer instance;

    public SoundPlayer() {
        instance = this;
    }

    /**
     * Registered on each MIDI player, but ignores all events.
     */
    public final void playerUpdate(Player p, String eventType, Object eventData) {
    }

    public static final void initLevelTable() {
        levelTable = Thresholds.levels;
    }

    public static final void preloadClips() {
        for (int i = 0; i < clipPlayers.length; i++) {
            try {
                if (clipPlayers[i] != null) {
                    // The cases fall through, so a started player is stopped, deallocated and
                    // closed, a prefetched one is deallocated and closed, and a realized one is
                    // closed.
                    switch (clipPlayers[i].getState()) {
                    case Player.STARTED:
                        clipPlayers[i].stop();
                    case Player.PREFETCHED:
                        clipPlayers[i].deallocate();
                    case Player.REALIZED:
                        clipPlayers[i].close();
                    }
                    clipPlayers[i] = null;
                }
                ByteArrayInputStream ais = new ByteArrayInputStream(ResourceLoader.getData((byte) 1, 6 + i));
                clipPlayers[i] = Manager.createPlayer(ais, "audio/amr");
                clipPlayers[i].realize();
                VolumeControl volumeControl = (VolumeControl) clipPlayers[i].getControl("VolumeControl");
                // A muted control ends preloading: muted is set and the remaining clips are not
                // loaded.
                if (volumeControl.isMuted()) {
                    muted = true;
                    return;
                }
                clipPlayers[i].prefetch();
            } catch (Exception e) {
            }
        }
    }

    public static final synchronized void playSound(int id, int loops) {
        if (muted) {
            return;
        }
        // With the volume at 0, the request is stored in currentId, requestedId and loopCount, but
        // nothing plays.
        if (volumeIndex == 0) {
            currentId = id;
            requestedId = id;
            loopCount = loops;
            return;
        }
        // A negative id stops playback and records the stop request.
        if (id < 0) {
            requestedId = id;
            stopSound();
            return;
        }
        // Asking again for the MIDI id that is already playing does nothing, so the music does not
        // restart.
        if (id == requestedId && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            return;
        }
        try {
            stopSound();
            currentId = id;
            loopCount = loops;
            if (id < 6) {
                ByteArrayInputStream ais = new ByteArrayInputStream(ResourceLoader.getData((byte) 1, id));
                midiPlayer = Manager.createPlayer(ais, "audio/midi");
            }
            if (id < 6) {
                midiPlayer.realize();
            }
            VolumeControl volumeControl;
            if (id < 6) {
                volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
            } else {
                // Clip ids index the preloaded players, so id 7 uses clipPlayers[1].
                volumeControl = (VolumeControl) clipPlayers[id - 6].getControl("VolumeControl");
            }
            if (volumeControl.isMuted()) {
                return;
            }
            if (id < 6) {
                midiPlayer.prefetch();
                midiPlayer.addPlayerListener(instance);
            }
            // When any of the three device flags in Config is set, clips get no loop count, level
            // or start call; MIDI is unaffected.
            if (loops != 0) {
                if (id < 6) {
                    midiPlayer.setLoopCount(loops);
                } else if (Config.nokia6233 || Config.nokia6288 || Config.nokia7390) {
                } else {
                    clipPlayers[id - 6].setLoopCount(loops);
                }
            }
            if (id < 6) {
                // MIDI takes its level from levelTable and clips from volumeSteps; index 2 sets a
                // clip to 50.
                volumeControl.setLevel(levelTable[volumeIndex]);
            } else if (Config.nokia6233 || Config.nokia6288 || Config.nokia7390) {
            } else {
                volumeControl.setLevel(volumeSteps[volumeIndex]);
            }
            if (id < 6) {
                midiPlayer.start();
            } else if (Config.nokia6233 || Config.nokia6288 || Config.nokia7390) {
            } else {
                clipPlayers[id - 6].start();
            }
            requestedId = id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A loop count of -1 sets the pending flag even if starting failed above.
        if (loops == -1) {
            Config.musicStartPending = true;
        }
    }

    public static final synchronized void stopSound() {
        Config.musicStartPending = false;
        try {
            if (midiPlayer != null) {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            }
            if (currentId >= 6 && currentId != -1 && clipPlayers[currentId - 6].getState() == Player.STARTED) {
                clipPlayers[currentId - 6].stop();
            }
        } catch (Exception e) {
        }
        loopCount = 0;
        currentId = -1;
    }

    public static final boolean isMidiPlaying() {
        return midiPlayer != null && midiPlayer.getState() == Player.STARTED;
    }
}
