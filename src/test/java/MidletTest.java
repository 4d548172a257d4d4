/*
 * Launches the MIDlet through Host and steps through the title screen, the menu with a help page,
 * and the Exit confirmation. It checks the state field, the soft-key labels and the strings the
 * screens use. One test runs the host with an edited copy of the device file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 8 and 9: the MIDlet starts in its host, its menu shows the pages, Exit asks. */
public class MidletTest {

    @Test
    public void startsAndReachesTheTitleScreen() throws Exception {
        // State 0 with titleTimer counting is the title; layout is 0 on the shipped device, and
        // nothing may reach System.err.
        pacman m = Host.start();
        Host.until(2000, () -> GameLogic.titleTimer > 0);
        assertEquals(0, Host.state());
        assertEquals(0, m.layout);
        assertEquals("Exit", ((Command) Host.field("leftCommand")).getLabel());
        assertEquals("Menu", ((Command) Host.field("rightCommand")).getLabel());
        assertEquals("HIGH SCORE", m.strings.highScoreLabel);
        assertEquals(72, Host.at(0x43D1));   // the label's H in the top line
        assertEquals("", Host.errors.toString());
    }

    @Test
    public void startsOnADeviceWhoseFullScreenModeKeepsTheHeight() throws Exception {
        String device = new String(Files.readAllBytes(Paths.get("device/device.xml")), "UTF-8");
        // The copy moves the full-screen area to y 0 and makes it 440 high instead of 400; layout
        // must still come out as 0.
        Files.write(Paths.get("target/test-classes/device/flat.xml"), device.replace(
                "<y>20</y><width>352</width><height>400</height>",
                "<y>0</y><width>352</width><height>440</height>").getBytes("UTF-8"));
        Host.start("--device", "device/flat.xml");
        assertEquals(0, Host.midlet.layout);
    }

    @Test
    public void theMenuOpensAndShowsAHelpPage() throws Exception {
        pacman m = Host.start();
        // Right soft opens the menu (state 1), and Down then Fire opens help page 1 (state 2),
        // whose heading follows a three-character prefix.
        Host.press(Host.RIGHT_SOFT);
        Host.until(1000, () -> Host.state() == 1);
        Host.press(Host.key(Canvas.DOWN));
        Host.press(Host.key(Canvas.FIRE));
        Host.until(1000, () -> Host.state() == 2);
        assertEquals(1, Host.field("pageIndex"));
        assertEquals("Controls", m.strings.sections[1][0].substring(3));
        // Left soft steps back one screen at a time: from the page to the menu, then to the title.
        Host.press(Host.LEFT_SOFT);
        Host.until(1000, () -> Host.state() == 1);
        Host.press(Host.LEFT_SOFT);
        Host.until(1000, () -> Host.state() == 0);
    }

    @Test
    public void exitAsksOnceTheIntroIsOver() throws Exception {
        pacman m = Host.start();
        // Exit first shows state 5; Down selects No, and Fire returns to the title with the MIDlet
        // still running.
        Host.press(Host.LEFT_SOFT);
        Host.until(1000, () -> Host.state() == 5);
        Host.press(Host.key(Canvas.DOWN));    // No
        Host.press(Host.key(Canvas.FIRE));
        Host.until(1000, () -> Host.state() == 0);
        assertNotNull(MIDletBridge.getCurrentMIDlet());
        Host.press(Host.LEFT_SOFT);
        Host.until(1000, () -> Host.state() == 5);
        // Fire with no move confirms Yes, after which the host has no current MIDlet.
        Host.press(Host.key(Canvas.FIRE));    // Yes
        Host.until(2000, () -> MIDletBridge.getCurrentMIDlet() != m);
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
