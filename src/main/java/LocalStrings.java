import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Helper class for loading strings and more from a binary language file.
 */
public class LocalStrings {
    protected int wrapMode = 0;
    protected String language, country;
    /**
     * Pairs of ISO language code followed by that language's own name, so codes sit at even
     * indexes.
     */
    protected static final String languageNames[] =
        { "cs", "Čeština", "da", "Dansk", "de", "Deutsch", "en", "English",
                "es", "Español", "fr", "Français", "it", "Italiano", "nl",
                "Nederlands" };

    /**
     * Returns the name of a language given the language ISO code.
     * 
     * @param language
     *            ISO language code
     * @return the language name, or <tt>null</tt> if not found
     */
    public static String languageName(String language) {
        // Only even indexes are compared, so a display name is never matched as a code.
        for (int i = languageNames.length - 2; i >= 0; i -= 2) {
            if (languageNames[i].equals(language)) {
                return languageNames[i + 1];
            }
        }
        return null;
    }
    public String title,
            pauseLabel,
            resumeLabel,
            exitLabel,
            startPrompt,
            backLabel,
            menuLabel,
            highScoreLabel,
            newRecordMessage,
            menuTitle,
            pauseWord,
            pageTitle1,
            pageTitle2,
            pageTitle3,
            pageTitle4,
            pageTitle5,
            newGameItem,
            exitItem,
            restartItem,
            yesItem,
            noItem;
    public String newGameQuestion[];
    public String quitQuestion[];
    public String soundOnHint;
    public String soundOffHint;
    public String sections[][] = new String[5][];

    /**
     * Splits a string into an array of lines.
     * 
     * @param s
     *            the string to be converted into an array of lines
     * @return the array
     */
    private String[] splitLines(String s) {
        // if no value was given
        if (s == null) {
            return null;
        }

        // get number of lines
        int countLines = 1, pos = -1;
        // Counts separators, so "a\nb\n" gives 3 lines, the last one empty.
        while ((pos = s.indexOf('\n', pos + 1)) != -1) {
            countLines++;
        }

        // split line by line
        String[] lines = new String[countLines];
        int lastPos = 0;
        for (int i = 0; i < countLines - 1; i++) {
            pos = lastPos;
            // Every line but the last has a '\n' after it, so lastPos never becomes -1 here.
            lastPos = s.indexOf('\n', lastPos);
            lines[i] = s.substring(pos, lastPos);
            lastPos++;
        }
        lines[countLines - 1] = s.substring(lastPos);

        // return the lines
        return lines;
    }

    /**
     * Loads the values of all strings from the resource file that corresponds
     * to the given locale. If there is no such file, will use the default one.
     * 
     * @param lang
     *            the language ISO code + country ISO code, or <tt>null</tt>
     *            for default
     */
    public LocalStrings(String lang) {
        // given locale
        if (lang != null) {
            // "en-US" gives language "en" and country "us". With a second hyphen, only the part
            // after it becomes the country: "sr-Latn-RS" gives "rs". Without a hyphen the code is
            // kept exactly as given.
            int hyphen = lang.indexOf('-');
            if (hyphen != -1) {
                language = lang.substring(0, hyphen).toLowerCase();
                lang = lang.substring(hyphen + 1);
                hyphen = lang.indexOf('-');
                if (hyphen == -1) {
                    country = lang.toLowerCase();
                } else {
                    country = lang.substring(hyphen + 1).toLowerCase();
                }
            } else {
                language = lang;
            }
        }

        // get the file
        InputStream is = null;
        DataInputStream stream = null;
        // Lookup order is language plus country, then language only, then the default file.
        if (country != null) {
            is = getClass().getResourceAsStream(
                    "/local_" + language + "_" + country + ".dat");
        }
        if (is == null && language != null) {
            is = getClass().getResourceAsStream("/local_" + language + ".dat");
        }
        if (is == null) {
            is = getClass().getResourceAsStream("/local.dat");
        }

        // read all the values from the file
        try {
            // Any read failure, including no file found, is swallowed. Fields not yet read stay
            // null.
            int i;
            stream = new DataInputStream(is);
            // The read order is the file layout and differs from the field declaration order.
            // Reordering these lines breaks every existing file.
            title = stream.readUTF();
            pauseLabel = stream.readUTF();
            resumeLabel = stream.readUTF();
            backLabel = stream.readUTF();
            menuLabel = stream.readUTF();
            exitLabel = stream.readUTF();
            startPrompt = stream.readUTF();
            highScoreLabel = stream.readUTF();
            newRecordMessage = stream.readUTF();
            menuTitle = stream.readUTF();
            pageTitle1 = stream.readUTF();
            pageTitle2 = stream.readUTF();
            pageTitle3 = stream.readUTF();
            pageTitle4 = stream.readUTF();
            pageTitle5 = stream.readUTF();
            newGameItem = stream.readUTF();
            exitItem = stream.readUTF();
            restartItem = stream.readUTF();
            soundOnHint = stream.readUTF();
            soundOffHint = stream.readUTF();
            pauseWord = stream.readUTF();
            yesItem = stream.readUTF();
            noItem = stream.readUTF();
            newGameQuestion = splitLines(stream.readUTF());
            quitQuestion = splitLines(stream.readUTF());
            // Exactly five sections follow, matching the size of the sections array.
            for (i = 0; i < 5; i++) {
                sections[i] = splitLines(stream.readUTF());
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Breaks up lines so that they fit the given width. If any of the lines is
     * too long even if separated into several lines, a sign for this should be
     * a <tt>null</tt> value.
     * 
     * @param f
     *            the font to use when computing the width
     * @param width
     *            the width of the line
     * @param lines
     *            the lines to be wrapped
     * @return the wrapped lines
     */
    public String[] wrapLines(Font f, int width, String lines[]) {
        Vector v = new Vector(lines.length, 1);
        StringBuffer line = new StringBuffer("");
        String piece;
        int j, index, lineStart, wordStart, termWidth, lineWidth, maxWidth,
                hyphenWidth = f.charWidth('-'), spaceWidth = f.charWidth(' '), firstWidth =
                        spaceWidth;
        boolean wasHyphen, wasSpace, isHyphen;
        for (int i = 0; i < lines.length; i++) {
            wordStart = 0;
            lineWidth = width;
            line.setLength(0);
            // "%C%" is only honoured at the very start of a line and is kept in every output line.
            index = lines[i].indexOf("%C%");
            if (index == 0) {
                wordStart += "%C%".length();
                line.append("%C%");
            }
            // Each "%I%" at the start indents by one space and takes that space's width from every
            // wrapped line.
            while (lines[i].startsWith("%I%", wordStart)) {
                wordStart += "%I%".length();
                line.append(' ');
                lineWidth -= spaceWidth;
            }
            // width left for the text of every line after the indentation
            maxWidth = lineWidth;
            // Continuation lines are reset to this prefix, so they keep the "%C%" marker and the
            // indentation.
            lineStart = line.length();
            // Lines are wrapped only when wrapMode is 0.
            if (wrapMode == 0) {
                wasHyphen = false;
                wasSpace = false;
                while (true) {
                    if (wasSpace) {
                        wasSpace = false;
                        line.append(' ');
                        lineWidth -= firstWidth;
                    }
                    isHyphen = false;
                    index = lines[i].indexOf(' ', wordStart);
                    j = lines[i].indexOf("%-%", wordStart);
                    if (index == -1 && j == -1) {
                        piece = lines[i].substring(wordStart);
                    } else {
                        // A "%-%" soft hyphen before the next space ends the piece with a visible
                        // '-'.
                        if (j != -1 && (index == -1 || index >= j)) {
                            piece = lines[i].substring(wordStart, j) + "-";
                            isHyphen = true;
                        } else {
                            // A space followed by ':', '!' or '?' stays attached with that mark,
                            // so the mark never starts a new line.
                            if (lines[i].length() > index + 1
                                    && ":!?".indexOf(lines[i].charAt(index + 1)) >= 0) {
                                piece = lines[i].substring(wordStart, index + 2);
                            } else {
                                piece = lines[i].substring(wordStart, index);
                                wasSpace = true;
                            }
                        }
                    }
                    termWidth = f.stringWidth(piece);
                    // The check is strict, so a piece that exactly fills the remaining width moves
                    // to the next line.
                    if (lineWidth > termWidth) {
                        // the hyphenated word goes on in the same line, so drop its hyphen
                        if (wasHyphen) {
                            line.setLength(line.length() - 1);
                        }
                    } else {
                        // A single piece wider than a whole indented line cannot be wrapped, so
                        // the whole result is null.
                        if (termWidth > maxWidth) {
                            return null;
                        }
                        v.addElement(line.toString());
                        line.setLength(lineStart);
                        lineWidth = maxWidth;
                    }
                    wasHyphen = isHyphen;
                    lineWidth -= termWidth;
                    line.append(piece);
                    if (index == -1 && j == -1) {
                        v.addElement(line.toString());
                        break;
                    }
                    if (wasHyphen) {
                        // the hyphen only takes room if the line breaks after it
                        lineWidth += hyphenWidth;
                        // Skips the marker but not the added '-': "un%-%do" gives "un-", and 3 + 3
                        // - 1 = 5 lands on 'd'.
                        wordStart += piece.length() + "%-%".length() - 1;
                    } else {
                        if (wasSpace) {
                            wordStart += piece.length() + 1;
                        } else {
                            wordStart += piece.length();
                        }
                    }
                }
            }
        }
        String result[] = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Splits all the lines stored in a local string so that they fit a given
     * width.
     * 
     * @param f
     *            the font that will be used
     * @param width
     *            the width of a line
     */
    public void wrapAll(Font f, int width) {
        // A section becomes null if one of its pieces is too wide to wrap.
        for (int i = 4; i >= 0; i--) {
            sections[i] = wrapLines(f, width, sections[i]);
        }
    }
}
