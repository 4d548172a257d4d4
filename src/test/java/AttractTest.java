import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3, the introduction and the demo, and an intermission between levels (job 4). */
public class AttractTest {

    @Test
    public void theIntroductionAndTheDemoRunAndReturnToTheTitle() throws Exception {
        Host.start();
        Host.until(15000, () -> GameLogic.titleTimer < 0);            // the title's countdown ends
        Host.until(8000, () -> Host.at(0x42C5) == 'B' && Host.at(0x4185) == 'H');  // chaser 1's names
        Host.until(10000, () -> Host.at(0x42CE) == 'A' && Host.at(0x418E) == 'L'); // chaser 4's names
        Host.until(30000, () -> Host.at(0x4E02) == 35 && Host.at(0x4E04) == 3);   // the demo plays
        assertEquals(1, Host.at(0x4E00));
        assertFalse(Host.midlet.inGame);
        Host.until(90000, () -> GameLogic.titleTimer > 0);            // and ends on the title
        assertEquals(0, Host.state());
    }

    @Test
    public void fireDuringTheAttractReturnsToTheTitle() throws Exception {
        Host.start();
        Host.until(20000, () -> Host.at(0x4E02) >= 5 && Host.at(0x4E02) < 36);
        Host.press(Host.key(Canvas.FIRE));
        Host.until(2000, () -> GameLogic.titleTimer > 0);
        assertFalse(Host.midlet.inGame);
    }

    @Test
    public void anIntermissionRunsToTheNextLevel() throws Exception {
        Host.start();
        Host.startGame();
        Host.poke(() -> Host.mem[0x4E13] = 1);               // level 2 ...
        Host.lastDotAt(RulesTest.NEXT_TO_START);             // ... down to its last dot
        Host.until(10000, () -> Host.at(0x4E04) == 32 && Host.at(0x4E06) > 0);   // the intermission
        Host.until(30000, () -> Host.at(0x4E13) == 2 && Host.at(0x4E04) == 3);
        assertEquals(0, Host.at(0x4E06));
        assertTrue(Host.midlet.inGame);
    }
}
