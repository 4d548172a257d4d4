import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The game rules that play rests on, with rom.bin's maze and tables, in a running game. */
public class RulesTest {
    /** The cell left of the player's start, where the first dot of its row would be. */
    static final int NEXT_TO_START = 0x4000 + 32 * 17 + 24;

    @Before
    public void startAGame() throws Exception {
        Host.start();
        Host.startGame();
    }

    @Test
    public void wallsBlockThePlayer() throws Exception {
        Host.hold(Host.key(Canvas.LEFT));
        Host.until(5000, () -> Host.at(0x4D09) == 188);       // the wall left of column 6
        Thread.sleep(500);
        assertEquals(188, Host.at(0x4D09));
        assertEquals(0xC4, Host.at(0x4D08));
        Host.hold(Host.key(Canvas.UP));                        // the way up is open
        Host.until(1000, () -> Host.at(0x4D08) < 0xC4);
    }

    @Test
    public void theSidePassageWraps() throws Exception {
        Host.hold(Host.key(Canvas.LEFT));
        Host.poke(() -> {                                      // on row 15, heading left
            Host.mem[0x4D08] = 124;
            Host.mem[0x4D09] = (byte) 196;
            Host.mem[0x4D39] = 0x2F;
            Host.mem[0x4D3A] = 0x36;
        });
        Host.until(5000, () -> Host.at(0x4D09) < 8);           // through the left edge ...
        Host.until(3000, () -> Host.at(0x4D09) >= 24 && Host.at(0x4D09) < 64);   // ... and in on the right
        assertEquals(124, Host.at(0x4D08));
    }

    @Test
    public void anEnergizerMakesTheChasersEdibleAndTheirScoreRises() throws Exception {
        Host.poke(() -> Host.mem[NEXT_TO_START] = 0x14);
        Host.until(2000, () -> Host.at(0x4DA6) == 1);
        for (int a = 0x4DA7; a <= 0x4DAA; a++) {
            assertEquals(1, Host.at(a));
        }
        assertEquals(50, pointsBeyondDots());
        Host.until(3000, () -> Host.at(0x4DA1) == 1);         // chaser 2 is out of the house
        Host.chaserOnPlayer(1);
        Host.until(1000, () -> pointsBeyondDots() == 50 + 300);
        Host.until(3000, () -> Host.at(0x4DA4) == 0);         // its score has been shown
        Host.chaserOnPlayer(2);
        Host.until(1000, () -> pointsBeyondDots() == 50 + 300 + 600);
        assertEquals(2, Host.at(0x4DD0));
        assertEquals(3, Host.at(0x4E14));                      // no life was lost
    }

    /** The score less 10 for each dot eaten, with the one energizer among the tiles counted. */
    private static int pointsBeyondDots() {
        synchronized (Host.canvas) {
            return Host.score() - 10 * (Host.at(0x4E0E) - 1);
        }
    }

    @Test
    public void theLevelEndsAt244TilesAndTheNextStartsFull() throws Exception {
        Host.lastDotAt(NEXT_TO_START);
        Host.until(2000, () -> Host.at(0x4E04) >= 12);        // 244: the maze is cleared
        Host.until(15000, () -> Host.at(0x4E13) == 1 && Host.at(0x4E04) == 3);
        assertEquals(240, Host.dots());
        assertEquals(0, Host.at(0x4E0E));
    }

    @Test
    public void theBonusLifeComesOnce() throws Exception {
        Host.poke(() -> {
            Host.mem[0x4E80] = (byte) 0x90;                    // 9990
            Host.mem[0x4E81] = (byte) 0x99;
        });
        Host.until(3000, () -> Host.score() >= 10000);
        Host.until(500, () -> Host.at(0x4E14) == 4);
        Host.poke(() -> {
            Host.mem[0x4E80] = (byte) 0x90;                    // 19990
            Host.mem[0x4E81] = (byte) 0x99;
            Host.mem[0x4E82] = 0x01;
        });
        Host.until(3000, () -> Host.score() >= 20000);
        Thread.sleep(200);
        assertEquals(4, Host.at(0x4E14));
    }
}
