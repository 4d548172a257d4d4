/*
 * Drives whole games through the Host helper. Each test launches the MIDlet, usually starts a game
 * with Fire, then feeds keys or pokes GameLogic.memory between frames, and polls memory and
 * private MIDlet fields until the expected state appears. Host.at reads memory as unsigned bytes,
 * and Host.until fails a test with "timed out" when its condition never holds. Tests that call
 * Host.start a second time rely on the file-backed record store surviving the restart, so the
 * saved score and sound setting can be checked on the new instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** Jobs 4 to 7, 9 and 10 through the MIDlet as the host runs it. */
public class GameTest {

    @Test
    public void fireStartsAGameOnAFullMaze() throws Exception {
        Host.start();
        Host.startGame();
        // These 240 dots plus the four energizer cells checked below make the 244 tiles after
        // which a level ends.
        assertEquals(240, Host.dots());
        for (int a : new int[] {0x4064, 0x4078, 0x4384, 0x4398}) {
            assertEquals(0x14, Host.at(a));
        }
        assertEquals(3, Host.at(0x4E14));
        assertEquals(0, Host.at(0x4E13));
        assertEquals("Pause", ((Command) Host.field("leftCommand")).getLabel());
    }

    @Test
    public void aMoveEatsDotsAndScores() throws Exception {
        Host.start();
        Host.startGame();
        Host.hold(Host.key(Canvas.LEFT));
        Host.until(3000, () -> Host.at(0x4E0E) >= 2);
        assertTrue(Host.at(0x4D09) > 0x80);                      // moved left
        // Each tile is worth 10, so with only dots eaten the BCD score equals ten times the
        // cleared-tile count in 0x4E0E.
        Host.until(1000, () -> Host.score() == 10 * Host.at(0x4E0E));
        // 0x4000 + 32*18 + 24 is 0x4258, and an eaten cell holds the blank code 0x40.
        assertEquals(0x40, Host.at(0x4000 + 32 * 18 + 24));    // the first dot's cell is empty
    }

    @Test
    public void aChaserTouchCostsALifeAndTheRoundRestarts() throws Exception {
        Host.start();
        Host.startGame();
        Host.hold(Host.key(Canvas.DOWN));                        // held on through the death
        // 0x4D08 stays at 0xC4 while the player runs left, so a larger value means the held Down
        // key has taken effect.
        Host.until(2000, () -> Host.at(0x4D08) > 0xC4);         // it turned down at column 12
        // Copies the player's position bytes onto chaser 1's slots at 0x4D00 and 0x4D31, so the
        // game sees a touch.
        Host.chaserOnPlayer(1);
        Host.until(2000, () -> Host.at(0x4DA5) != 0);          // the death animation
        // Lives drop from 3 to 2, and 0x4E04 is back at 3, the value startGame waits for before
        // the player can move.
        Host.until(15000, () -> Host.at(0x4E14) == 2 && Host.at(0x4E04) == 3);
        assertTrue(Host.midlet.inGame);
        // The new life starts without the old direction: past column 12 without turning down.
        Host.until(3000, () -> Host.at(0x4D09) >= 150);
        assertEquals(0xC4, Host.at(0x4D08));
    }

    @Test
    public void aRecordIsSavedAndShownAfterARestart() throws Exception {
        Host.start();
        assertEquals(0, Host.midlet.score);
        Host.startGame();
        // At least three tiles at 10 each is why the record below must reach 30.
        Host.until(4000, () -> Host.at(0x4E0E) >= 3);
        Host.poke(() -> Host.mem[0x4E14] = 1);                   // the last life
        Host.chaserOnPlayer(1);
        Host.until(20000, () -> !Host.midlet.inGame);
        int record = Host.midlet.highScore;
        assertTrue(record >= 30);
        assertTrue((Integer) Host.field("delayMs") > 0);         // the new-record message
        Host.until(30000, () -> GameLogic.titleTimer > 0);     // back on the title

        // The second start reads the record store the first one wrote, because Host clears it only
        // on its first launch in the JVM.
        pacman restarted = Host.start();
        Host.until(3000, () -> GameLogic.titleTimer > 0 && Host.at(0x43ED) != 0x40);
        assertEquals(record, restarted.score);                   // "HIGH SCORE <record>" on the title
        int shown = 0;
        // Digits are read from 0x43F2 downward, so 0x43F2 is the most significant and blank 0x40
        // cells are skipped. For example, 0x43EE holding 3 and 0x43ED holding 0 give 3, then 30.
        for (int a = 0x43F2; a >= 0x43ED; a--) {                 // the top line's record, six cells
            shown = Host.at(a) == 0x40 ? shown : shown * 10 + Host.at(a);
        }
        assertEquals(record, shown);

        // With no frame limit in the JAD, the new-record message counts down all the same.
        String jad = new String(Files.readAllBytes(Paths.get("target/maze.jad")), "UTF-8");
        // Writes a copy of the shipped JAD with the limit property set to 0, used for the next
        // launch.
        Files.write(Paths.get("target/unlimited.jad"),
                jad.replace("NAMCO-LIMIT-MS: 33", "NAMCO-LIMIT-MS: 0").getBytes("UTF-8"));
        Host.start("--propertiesjad", "target/unlimited.jad");
        Host.startGame();
        Host.poke(() -> {
            // 0x4E81 is the middle byte of the three BCD bytes from 0x4E80, so 0x50 there counts
            // 50 hundreds.
            Host.mem[0x4E81] = 0x50;                             // 5000 points
            Host.mem[0x4E14] = 1;                                // the last life
        });
        Host.chaserOnPlayer(1);
        Host.until(20000, () -> !Host.midlet.inGame);
        // delayMs must fall below 3000 within two seconds, so the message's countdown has to
        // advance without a frame limit.
        Host.until(2000, () -> (Integer) Host.field("delayMs") < 3000);
    }

    @Test
    public void starTogglesTheSoundAndItIsKept() throws Exception {
        pacman m = Host.start();
        Host.startGame();
        Thread.sleep(500);
        SoundManager sound = (SoundManager) m.sound;
        // MicroEmulator's VolumeControl does not act, so the players get one that keeps the mute.
        Boolean[] playerMuted = {null};
        // The swap runs under the canvas lock so the game loop never uses the player list midway;
        // setMute then records into playerMuted[0].
        Host.poke(() -> {
            for (PlayerNode n = sound.activePlayers.first(); n != null; n = n.next) {
                n.volume = new VolumeControl() {
                    public void setMute(boolean mute) {
                        playerMuted[0] = mute;
                    }
                    public boolean isMuted() {
                        return playerMuted[0];
                    }
                    public int setLevel(int level) {
                        return level;
                    }
                    public int getLevel() {
                        return 50;
                    }
                };
            }
        });
        assertFalse(sound.muted[0]);
        Host.press(Canvas.KEY_STAR);
        // Star stores the mute flag as 1 in saveData[1] and mutes both the first and the tenth
        // sound slot.
        assertEquals(1, m.saveData[1]);
        assertTrue(sound.muted[0] && sound.muted[9]);
        assertEquals(true, playerMuted[0]);
        // The fresh instance reads saveData[1] back as 1 and starts muted; a second Star clears
        // both.
        pacman restarted = Host.start();
        assertEquals(1, restarted.saveData[1]);
        assertTrue(((SoundManager) restarted.sound).muted[0]);
        Host.press(Canvas.KEY_STAR);
        assertEquals(0, restarted.saveData[1]);
        assertFalse(((SoundManager) restarted.sound).muted[0]);
    }

    @Test
    public void aSoundWhosePlayerHasNoVolumeControlIsDropped() throws Exception {
        // MicroEmulator's player for audio/mpeg has no VolumeControl.
        Files.write(Paths.get("target/test-classes/t.mp3"), new byte[64]);
        // 64 zero bytes named .mp3 give the host a player with no VolumeControl. play must drop it
        // from the list, and setMute with nothing active must not throw.
        SoundManager sound = new SoundManager();
        sound.load(new String[] {"/t.mp3"}, null, null, null, null);
        sound.play(0, true);
        assertNull(sound.activePlayers.first());
        sound.setMute(true, null);
    }

    @Test
    public void gameEventsPlayTheirSoundsAndTheTrack() throws Exception {
        pacman m = Host.start();
        Host.startGame();
        Host.until(3000, () -> Host.at(0x4E0E) >= 2);
        boolean effect = false, track = false;
        for (PlayerNode n = ((SoundManager) m.sound).activePlayers.first(); n != null; n = n.next) {
            // Indices below 8 count as effects; the track is the player at pacman.lastTrack, which
            // must be 8 or above.
            effect |= n.index < 8 && n.player != null;
            track |= n.index == pacman.lastTrack && n.index >= 8 && n.player != null;
        }
        assertTrue(effect);
        assertTrue(track);
    }

    @Test
    public void theLeftSoftKeyPausesAndResumes() throws Exception {
        Host.start();
        Host.startGame();
        Host.press(Host.LEFT_SOFT);
        assertEquals("Resume", ((Command) Host.field("leftCommand")).getLabel());
        // Byte 0x4D09 must not change over half a second while paused, and must change within a
        // second of resuming.
        int x = Host.at(0x4D09);
        Thread.sleep(500);
        assertEquals(x, Host.at(0x4D09));
        Host.press(Host.LEFT_SOFT);
        Host.until(1000, () -> Host.at(0x4D09) != x);
    }

    @Test
    public void aRunningGameStaysPausedWhenTheHostResumesIt() throws Exception {
        pacman m = Host.start();
        Host.startGame();
        MIDletAccess access = MIDletBridge.getMIDletAccess(m);
        // pauseApp then startApp, called as the host would, must leave the game paused with Resume
        // offered.
        access.pauseApp();
        access.startApp();
        assertTrue((Boolean) Host.field("paused"));
        assertEquals("Resume", ((Command) Host.field("leftCommand")).getLabel());
        int x = Host.at(0x4D09);
        Thread.sleep(500);
        assertEquals(x, Host.at(0x4D09));
        Host.until(1000, () -> !(Boolean) Host.field("redrawRequested"));   // redrawn in full
    }
}
