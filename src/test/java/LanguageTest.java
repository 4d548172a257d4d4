/*
 * Checks language selection end to end, along with the LocalStrings rules it rests on. An
 * unoffered microedition.locale brings up the language list, and the choice is saved and
 * preselected on the next launch. LocalStrings falls back from language-country to language to the
 * default strings. Locale parsing and how wrapLines treats the %C%, %I% and %-% markers are
 * checked too.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Job 2, the language choice, and the rules of LocalStrings it rests on. */
public class LanguageTest {

    @Test
    public void theChosenLanguageIsUsedSavedAndPreselected() throws Exception {
        System.setProperty("microedition.locale", "de");      // not listed: the list comes first
        Host.launch();
        Host.until(10000, () -> Host.state() == 3);
        // Only English and French are offered, with the cursor on the first.
        assertArrayEquals(new String[] {"English", "Français"}, (String[]) Host.field("languageLabels"));
        assertEquals(0, Host.field("cursor"));
        // Down then Fire picks French. Its index 1 is saved in saveData[8], and French text
        // reaches both the strings and the top line at 0x43D1.
        Host.press(Host.key(Canvas.DOWN));
        Host.press(Host.key(Canvas.FIRE));
        Host.until(15000, () -> Host.midlet.soundEnabled);
        assertEquals("HAUT SCORE", Host.midlet.strings.highScoreLabel);
        assertEquals("Quitter", ((Command) Host.field("leftCommand")).getLabel());
        assertEquals('H', Host.at(0x43D1));
        assertEquals(1, Host.midlet.saveData[8]);
        // Host collects System.err output since this launch in errors, and none is allowed.
        assertEquals("", Host.errors.toString());

        Host.launch();                                         // the next start offers French first
        Host.until(10000, () -> Host.state() == 3);
        // The saved index puts the cursor on French without any key press.
        assertEquals(1, Host.field("cursor"));
        Host.press(Host.key(Canvas.FIRE));
        Host.until(15000, () -> Host.midlet.soundEnabled);
        assertEquals("HAUT SCORE", Host.midlet.strings.highScoreLabel);

        System.setProperty("microedition.locale", "en");      // a listed locale is taken at once
        Host.start();
        assertEquals("HIGH SCORE", Host.midlet.strings.highScoreLabel);
    }

    @Test
    public void stringsAreLookedUpByLanguageAndCountryThenLanguageThenTheDefault() throws Exception {
        // Written under target/test-classes so it loads as a resource; it holds the title string
        // only.
        File country = new File("target/test-classes/local_fr_be.dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(country))) {
            out.writeUTF("Belgique");
        }
        try {
            assertEquals("Belgique", new LocalStrings("fr-BE").title);
            assertNull(new LocalStrings("fr-BE").highScoreLabel);       // the file it found ends there
        } finally {
            // Deleted in finally so fr-BE lookups in later tests are not served by this file.
            country.delete();
        }
        // fr-CA must get the same French label as plain fr. An unoffered language and a null
        // locale both get the English default.
        assertEquals("HAUT SCORE", new LocalStrings("fr-CA").highScoreLabel);
        assertEquals("HAUT SCORE", new LocalStrings("fr").highScoreLabel);
        assertEquals("HIGH SCORE", new LocalStrings("de-DE").highScoreLabel);
        assertEquals("HIGH SCORE", new LocalStrings(null).highScoreLabel);
        assertEquals(6, new LocalStrings(null).sections[1].length);   // Controls: a title, 5 lines
    }

    @Test
    public void theLocaleIsSplitIntoLanguageAndCountry() {
        // Both parts come out in lower case, and in sr-Latn-RS the middle script part is skipped,
        // leaving rs as the country.
        LocalStrings s = new LocalStrings("FR-ca");
        assertEquals("fr", s.language);
        assertEquals("ca", s.country);
        s = new LocalStrings("sr-Latn-RS");
        assertEquals("sr", s.language);
        assertEquals("rs", s.country);
        s = new LocalStrings("fr");
        assertEquals("fr", s.language);
        assertNull(s.country);
    }

    @Test
    public void linesAreWrappedToTheWidth() throws Exception {
        Host.start();
        Font f = Font.getDefaultFont();
        LocalStrings s = Host.midlet.strings;
        int word = f.stringWidth("wordy");
        // The blank after each word makes two words wider than 2*word, so each line holds one
        // word, and %C% is repeated at the head of every line.
        String[] lines = s.wrapLines(f, 2 * word, new String[] {"%C%wordy wordy wordy"});
        assertArrayEquals(new String[] {"%C%wordy", "%C%wordy", "%C%wordy"}, trimmed(lines));
        // %I% becomes one leading blank, and both words fit in 3*word.
        lines = s.wrapLines(f, 3 * word, new String[] {"%I%wordy wordy"});
        assertArrayEquals(new String[] {" wordy wordy"}, lines);
        // The width just fits "wordy wor-", so the break falls at %-%, which shows as a hyphen.
        // With room at 3*word the marker vanishes and the word joins up.
        lines = s.wrapLines(f, f.stringWidth("wordy wor-") + 1, new String[] {"wordy wor%-%dy"});
        assertArrayEquals(new String[] {"wordy wor-", "dy"}, trimmed(lines));
        lines = s.wrapLines(f, 3 * word, new String[] {"wordy wor%-%dy"});
        assertArrayEquals(new String[] {"wordy wordy"}, lines);
        // A width narrower than one word yields null rather than lines.
        assertNull(s.wrapLines(f, word / 2, new String[] {"wordy"}));
    }

    /** A line broken after a blank keeps that blank at its end. */
    private static String[] trimmed(String[] lines) {
        // Trimming drops that trailing blank, so the expected arrays need not include it.
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            out[i] = lines[i].trim();
        }
        return out;
    }
}
