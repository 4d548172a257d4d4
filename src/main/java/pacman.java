/*
 * Runs a tile-and-sprite game on a MIDP Canvas by reading and writing a GameLogic memory image.
 * The canvas worker thread in GameCanvas.run picks a language, loads the /rom.bin bytes, the
 * images and the sounds in loadAssets, then repaints in a timed loop. Each paint first turns key
 * edges into moves through a small screen state machine: 0 play or title, 1 menu, 2 text page, 3
 * language pick, 4 new-game question, 5 quit question. It then writes the held direction into
 * logic.memory, steps update and mainLoop up to framesPerPaint times, and draws from that same
 * memory. Tiles go through a back buffer with a per-cell cache so unchanged cells are skipped, and
 * sprites are drawn over it each frame; scores, play count, sound flag and language persist in a
 * nine-byte record.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state lives in these outer fields; the inner canvas reads and writes them from both the
 * worker thread and the key and command callbacks, and paint is synchronized on the canvas.
 */
public class pacman extends MIDlet {
	public GameLogic logic;
	private GameCanvas canvas;

	protected LocalStrings strings;
	private String[] languageLabels;
	/**
	 * Page of strings.sections shown in state 2; scrollY is the pixel offset into it and grows by
	 * scrollSpeed / 10 on each paint.
	 */
	private int pageIndex;
	private int scrollY = 0;
	private int scrollSpeed = 0;
	/**
	 * Tile codes built from the localized pause word and high-score label in loadAssets; a space
	 * becomes tile 64.
	 */
	protected byte[] pauseCodes;
	protected byte[] labelCodes;

	public SoundEngine sound;
	/**
	 * -1 means no looping track is playing; paint compares it with selectTrack to stop and start
	 * tracks only on a change.
	 */
	public static int lastTrack = -1;

	// key masks
	final public int upMask = (1 << 12) | (1 << 2);
	/**
	 * Each direction mask pairs a game-action bit set in keyPressed with a number-key bit: up is
	 * bit 12 or the 2 key, down bit 15 or the 8 key, left bit 13 or the 4 key, right bit 14 or the
	 * 6 key; fire is only the FIRE action.
	 */
	final public int downMask = (1 << 15) | (1 << 8);
	final public int leftMask = (1 << 13) | (1 << 4);
	final public int rightMask = (1 << 14) | (1 << 6);
	final public int fireMask = 1 << 16;
	/**
	 * Record layout: byte 0 is the marker 80 checked by loadRecord, byte 1 is non-zero when sound
	 * is muted, bytes 2-5 the score lowest byte first, bytes 6-7 the play count lowest byte first,
	 * byte 8 the chosen language index.
	 */
	public byte[] saveData = new byte[9];
	private final int[] palette = { 0xff0000, 0xffbdde, 0x00ffde, 0xffbd42, 0xffff00, 0x000000, 0x000000, 0xffffff };

	/**
	 * Filled with three loaded frames plus slot 3 pointing back at frame 1; introCounter counts
	 * the 30 intro repaints and picks the frame.
	 */
	Image[] introFrames = new Image[4];
	int introCounter = 0;

	/**
	 * Index 0 is the tile sheet used by drawTile, 1 the strip shown on the intro and title
	 * screens, 2 the title picture, 3 the sound icon, 4 the picture drawn for tile 40, 5 the
	 * sprite sheet.
	 */
	private final Image[] images = new Image[6];
	private final String[] imageNames = { "bg", "namco", "title", "sndon",
			"namco_logo", "sp" };

	/**
	 * Stays -1 until loadAssets starts; from 0 the progress bar is drawn as loadProgress / 27 of
	 * its width, and loadAssets ends by setting it to 27.
	 */
	private int loadProgress = -1;
	private Image backBuffer;
	private Graphics backGraphics;
	/**
	 * Holds the canvas height before full-screen mode until run has waited for the change; after
	 * that it is the height above the soft-key bar.
	 */
	private int screenHeight;
	/**
	 * Pixel position of tile column 0 and row 0; drawPlayfield lowers offsetY by marginY for the
	 * status rows and must restore it before returning.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Minimum milliseconds per frame in the main loop, and the amount taken off delayMs on each
	 * held paint.
	 */
	private int frameDelay;

	/**
	 * False through loading and the intro; while false, processKeyEdges ignores keys except in the
	 * language picker and drawScreen shows the intro screen.
	 */
	boolean soundEnabled = false;
	public boolean inGame = false;
	private boolean paused = false;
	/**
	 * Set by the Menu command and consumed by the next paint, which opens the menu; menuFromGame
	 * keeps whether a game was running then.
	 */
	private boolean menuRequested;
	private int state = 0;
	private boolean menuFromGame;

	private int cursor;
	/**
	 * State to go back to when No is chosen on the quit question.
	 */
	private int returnState;
	private boolean quitRequested;
	/**
	 * Milliseconds left of the hold after a finished game beat the saved score; while positive,
	 * paint draws without stepping the game.
	 */
	private int delayMs;
	public int highScore;
	public int score;
	public int playCount;
	/**
	 * Slots 1 to 5 hold Exit, Pause, Resume, Back and Menu; slot 0 stays empty so setSoftKeys can
	 * use 0 for no command.
	 */
	private Command[] commands = new Command[6];
	private Command leftCommand = null;
	private Command rightCommand = null;
	Font defaultFont;
	Font smallFont;
	int defaultFontHeight;
	int smallFontHeight;
	private boolean resourcesLoaded = false;
	/**
	 * One byte per cell of a 32 by 32 grid. -1 forces a redraw of every cell, and -2 marks cells
	 * that the overlay or status code painted over.
	 */
	private byte[] tileIndexCache = new byte[32 * 32];
	private byte[] tileAttrCache = new byte[32 * 32];
	private boolean suppressPause = false;

	private boolean stopRequested = false;
	private boolean redrawRequested = false;
	private boolean resumedByHost = false;

	/**
	 * Set by startNewGame and consumed once by applyKeyMasks; lastNewGameMs throttles restarts to
	 * one per three seconds.
	 */
	private boolean newGameFlag = false;
	private long lastNewGameMs = 0;

	/**
	 * While set, drawPlayfield only clears the buffer; it is cleared when isGameRunning first
	 * reports a running game, or when a new game is confirmed from the menu.
	 */
	private boolean blankPlayfield = false;

	long frameStartMs; // frame loop start time in milliseconds
	/**
	 * 0, 1 or 2, chosen in run from the free height; marginY is the matching top margin in pixels.
	 */
	public int layout; // screen layout
	private int marginY;
	/**
	 * keyState is the snapshot of keysDown, prevKeyState holds the bits that changed since the
	 * last snapshot, and keyLatch is the most recently pressed direction.
	 */
	private int keyState, prevKeyState, keyLatch;
	/**
	 * True from resetGame until applyRecord runs; writeRecord does nothing while it is set.
	 */
	private boolean recordLoaded = false;
	private int pendingScore = 0;

	/**
	 * Builds the two input bytes for the game from the held keys. A direction reaches the game
	 * only when it is both held and the latched one, so pressing a second direction while still
	 * holding the first switches to the new one.
	 */
	private void applyKeyMasks() {
		// Both bytes start with all bits set; each input is shown by clearing one bit.
		logic.memory[0x5040] = -1;
		logic.memory[0x5000] = -1;
		// Only one direction is written, checked in the order up, down, right, left.
		if ((keyState & keyLatch & upMask) != 0)
			logic.memory[0x5000] = (byte) ~0x01;
		else if ((keyState & keyLatch & downMask) != 0)
			logic.memory[0x5000] = (byte) ~0x08;
		else if ((keyState & keyLatch & rightMask) != 0)
			logic.memory[0x5000] = (byte) ~0x04;
		else if ((keyState & keyLatch & leftMask) != 0)
			logic.memory[0x5000] = (byte) ~0x02;
		// The new-game request clears bit 5 of the byte at 0x5040 for exactly one call.
		if (newGameFlag) {
			newGameFlag = false;
			if (!suppressPause)
				logic.memory[0x5040] &= ~(1 << 5);
		}

	}

	/**
	 * After this, no direction reaches the game until a direction key is pressed again, because
	 * applyKeyMasks needs the latch.
	 */
	public void resetKeys() {
		keyState = 0;
		keyLatch = 0;
	}

	// A new life or level starts without the direction latched before. keyState stays, so a key
	// still held is not taken as a new press.
	public void onLevelReset() {
		keyLatch = 0;
	}

	/**
	 * XOR of the old and new snapshots leaves the changed bits, so keyState & prevKeyState is the
	 * set of keys pressed since the last paint.
	 */
	private void processKeyEdges() {
		prevKeyState = keyState;
		keyState = canvas.keysDown;
		prevKeyState ^= keyState;

		// During loading and the intro only the language picker (state 3) reacts to keys.
		if (!soundEnabled && state != 3)
			return;

		// The star key (bit 10) flips the mute byte on the play and title screen and saves the
		// record at once.
		if ((keyState & prevKeyState & 1024) != 0 && state == 0) {
			saveData[1] ^= 1; // Sound toggle
			if (soundEnabled)
				sound.setMute(saveData[1] != 0, null);
			canvas.saveRecord();
		}

		if ((keyState & prevKeyState & 0x1000) != 0) {
			switch (state) {
			case 2:
				// Scrolls up six lines per second only when not already at the top.
				if (scrollY > 0)
					scrollSpeed = -6 * smallFont.getHeight();
				break;
			case 1:
				// Wraps over the seven menu items, so up from item 0 goes to item 6.
				cursor = (cursor - 1 + 7) % 7;
				break;
			case 4:
			case 5:
				cursor ^= 1;
				break;
			case 3:
				cursor = cursor == 0 ? languageLabels.length - 1 : cursor - 1;
				break;
			default:
				break;
			}
		}
		if ((keyState & prevKeyState & 0x8000) != 0) {
			switch (state) {
			case 2:
				// The scroll limit is one line past the page end minus the visible height, the
				// same limit drawScreen clamps to.
				if (scrollY < (strings.sections[pageIndex].length + 1) * smallFont.getHeight() - screenHeight)
					scrollSpeed = 6 * smallFont.getHeight();
				break;
			case 1:
				cursor = (cursor + 1) % 7;
				break;
			case 4:
			case 5:
				cursor ^= 1;
				break;
			case 3:
				cursor = (cursor + 1) % languageLabels.length;
				break;
			default:
				break;
			}
		}

		// Releasing the key that started a scroll in its direction stops the scroll.
		if (state == 2) {
			if ((keyState & 0x1000) == 0 && (prevKeyState & 0x1000) != 0 && scrollSpeed < 0)
				scrollSpeed = 0;
			if ((keyState & 0x8000) == 0 && (prevKeyState & 0x8000) != 0 && scrollSpeed > 0)
				scrollSpeed = 0;
		}
		if ((keyState & prevKeyState & fireMask) != 0) {

			switch (state) {
			case 1:
				// Items 0 to 4 open the matching text page at its top.
				if (cursor >= 0 && cursor <= 4) {
					state = 2;
					pageIndex = cursor;
					scrollSpeed = 0;
					scrollY = 0;
				} else if (cursor == 5) {
					if (!inGame) {
						// A new game chosen during a record hold runs one game step and ends the
						// hold before starting.
						if (delayMs > 0) {
							logic.update();
							logic.mainLoop();
							delayMs = 0;
						}
						if (startNewGame())
							state = 0;
					} else {
						// With a game running, item 5 asks for confirmation first in state 4.
						cursor = 0;
						state = 4;
						setSoftKeys(0, 0);
					}
				} else if (cursor == 6) {
					quitRequested = true;
				}
				break;
			case 0:
				if (!inGame) {
					// Fire during the title timer starts a game; after it, fire keeps the current
					// score in pendingScore and resets the game.
					if (logic.titleTimer > 0) {
						if (delayMs > 0) {
							logic.update();
							logic.mainLoop();
							delayMs = 0;
						}
						startNewGame();
					} else {
						pendingScore = readBcdScore(); // save score
						resetGame();
					}
				}
				break;
			case 4:
				// Yes resets the game, stops all sounds and returns to play with the Exit and Menu
				// soft keys.
				if (cursor == 0) {
					resetGame();
					sound.stopAll();
					paused = false;
					state = 0;
					blankPlayfield = false;
					setSoftKeys(1, 5);

				} else {
					cursor = 0;
					state = 1;
					setSoftKeys(4, 0);
				}
				break;
			case 5:
				// Yes on the quit question ends the application; No returns to the state that was
				// showing before the question.
				if (cursor == 0) {
					destroyApp(false);
					notifyDestroyed();
				} else {
					cursor = 0;
					state = returnState;
					if (state == 0) {
						paused = false;
						setSoftKeys(1, 5);
					} else
						setSoftKeys(4, 0);
				}
				break;
			// Leaving state 3 ends the wait loop in run, which then stores the chosen language.
			case 3:
				state = 0;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * True when the byte at 0x4e00 is 3 or the byte at 0x4e03 is at least 2, and the byte at
	 * 0x4e14 is non-zero.
	 */
	private boolean isGameRunning() {
		int mode = logic.memory[0x4e00] & 0xff;
		int fade = logic.memory[0x4e03] & 0xff;
		return (mode == 3 || fade >= 2) && logic.memory[0x4e14] != 0;
	}

	/**
	 * Copies the saved score into game memory once after each reset, but only once the byte at
	 * 0x43d1 reads 72; until then paint keeps calling it on each step.
	 */
	private void applyRecord() {
		if (logic.memory[0x43d1] != 72)
			return;
		recordLoaded = false;

		score = 0;
		// Bytes 2-5 are read highest first, so saved bytes 0x39, 0x30, 0, 0 give 0x3039 = 12345.
		for (int i = 3; i >= 0; i--) {
			score <<= 8;
			score += saveData[2 + i] & 255;
		}
		playCount = (saveData[7] & 255) << 8;
		playCount += saveData[6] & 255;

		highScore = score;
		// A zero score leaves game memory untouched.
		if (highScore == 0)
			return;
		// write the high score as BCD and as digit tiles
		int saved = highScore;
		// Three BCD bytes, lowest two digits first: 12345 gives 0x45, 0x23, 0x01.
		for (int i = 0; i < 3; i++) {
			logic.memory[0x4E88 + i] = (byte) (saved % 10 + (saved / 10 % 10 * 16));
			saved = saved / 100;
		}
		saved = highScore;
		// Six digit tiles, lowest digit first. Once the remaining value is 0 the tile is 64, the
		// same code used for a space in labelCodes. 12340 gives 0, 4, 3, 2, 1, 64.
		for (int i = 0; i < 6; i++) {
			logic.memory[0x43ED + i] = (byte) (saved != 0 ? saved % 10 : 64);
			saved = saved / 10;
		}
		// A score kept by a fire press on the title screen is written the same way to 0x4E80 and
		// to the tile row at 0x43F7, then dropped.
		if (pendingScore > 0) {
			saved = pendingScore;
			for (int i = 0; i < 3; i++) {
				logic.memory[0x4E80 + i] = (byte) (saved % 10 + (saved / 10 % 10 * 16));
				saved = saved / 100;
			}
			saved = pendingScore;
			for (int i = 0; i < 6; i++) {
				logic.memory[0x43F7 + i] = (byte) (saved != 0 ? saved % 10 : 64);
				saved = saved / 10;
			}
			pendingScore = 0;
		}
	}

	/**
	 * Reads the three BCD bytes at 0x4E80, highest at 0x4E82; bytes 0x45, 0x23, 0x01 give 12345.
	 * Each nibble is masked, so a negative byte value does not spoil the result.
	 */
	public int readBcdScore() {
		int result = 0;
		for (int i = 2; i >= 0; i--) {
			result = result * 100;
			result += (logic.memory[0x4E80 + i] >> 4 & 15) * 10 + (logic.memory[0x4E80 + i] & 15);
		}
		return result;
	}

	/**
	 * Stores highScore in saveData bytes 2-5 lowest byte first, and the byte at 0x4e13 plus one as
	 * the play count, then saves the record.
	 */
	private void writeRecord() {
		if (recordLoaded)
			return;
		score = highScore;
		int tmp = score;
		for (int i = 0; i < 4; i++) {
			saveData[2 + i] = (byte) (tmp & 255);
			tmp = tmp >> 8;
		}
		playCount = (logic.memory[0x4e13] & 255) + 1;
		tmp = playCount;
		for (int i = 0; i < 2; i++) {
			saveData[6 + i] = (byte) (tmp & 255);
			tmp = tmp >> 8;
		}
		canvas.saveRecord();
	}

	// starts a new game at most once every three seconds
	private boolean startNewGame() {
		long now = System.currentTimeMillis();
		// A second call within 3000 ms of the last accepted one returns false and changes nothing.
		if (now > lastNewGameMs + 3000L) {
			blankPlayfield = true;
			lastNewGameMs = now;
			newGameFlag = true;
			sound.resume();
			paused = false;
			// Every cache entry is set to -1 so that each cell is drawn again once the playfield
			// shows.
			for (int i = 0; i < tileIndexCache.length; i++)
				tileIndexCache[i] = -1;
			return true;
		}
		return false;
	}

	/**
	 * Setting recordLoaded makes paint call applyRecord until the saved score is written back into
	 * the fresh memory.
	 */
	private void resetGame() {
		logic.resetState();
		logic.startMode();
		recordLoaded = true;
	}

	/**
	 * Paints every screen, owns the key callbacks and runs the worker loop. Its run method does
	 * all loading and then repaints at most once per frameDelay milliseconds.
	 */
	private final class GameCanvas extends Canvas implements Runnable {
		/**
		 * Bit mask of held keys: number keys use bit n for digit n, star bit 10, pound bit 11, and
		 * game actions bits 12 to 16.
		 */
		int keysDown = 0;
		/**
		 * Indexed by a sprite's tile byte; the entry shifted right by 2 is added to the frame
		 * number in drawActors.
		 */
		short[] tileOffsets = { 0, 0, 0, 128, 0, 160, 0, 192, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 224,
				0, 0, 0, 0, 0, 0 };

		/**
		 * frameMarker is the byte at 0x47a1 for this paint; when it differs from the last paint's
		 * value every maze cell is redrawn.
		 */
		short lastFrameMarker = -1;
		short frameMarker = -1;
		private int lineHeight;
		int lastX;
		int lastY;

		/**
		 * Both application properties must be present and numeric, since Integer.parseInt throws
		 * otherwise; values below the minimum are raised to 1 frame per paint and 0 ms.
		 */
		public GameCanvas(MIDlet midlet) {
			defaultFont = Font.getDefaultFont();
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			defaultFontHeight = defaultFont.getHeight();
			smallFontHeight = smallFont.getHeight();
			lineHeight = smallFont.getHeight() + 1;
			logic.framesPerPaint = Integer.parseInt(midlet.getAppProperty("NAMCO-FRAMESKIP"));

			if (logic.framesPerPaint < 1)
				logic.framesPerPaint = 1;
			frameDelay = Integer.parseInt(midlet.getAppProperty("NAMCO-LIMIT-MS"));

			if (frameDelay < 0)
				frameDelay = 0;
		}

		/**
		 * Overwrites record 1 of store "PAC", creating it when id 1 does not exist yet; any
		 * failure is ignored and saveData in memory stays as it is.
		 */
		private void saveRecord() {
			try {
				RecordStore store = RecordStore.openRecordStore("PAC", true);
				try {
					store.setRecord(1, saveData, 0, saveData.length);
				} catch (InvalidRecordIDException e) {
					store.addRecord(saveData, 0, saveData.length);
				}
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

		/**
		 * Reads record 1 into saveData and decodes the score and play count; a record without the
		 * marker 80 in byte 0 has bytes 0-7 reset and written back, leaving byte 8 as read.
		 */
		private void loadRecord() {
			// load high score
			try {
				RecordStore store = RecordStore.openRecordStore("PAC", true);
				boolean add = true;
				if (store.getNumRecords() > 0) {
					// saveData becomes the stored array, so its length is whatever was saved.
					saveData = store.getRecord(1);
					add = false;
				}

				if (saveData[0] != 80) {
					saveData[0] = 80;
					// Sound, score, plays
					saveData[1] = 0;
					saveData[2] = 0;
					saveData[3] = 0;
					saveData[4] = 0;
					saveData[5] = 0;
					saveData[6] = 0;
					saveData[7] = 0;
					if (add) {
						store.addRecord(saveData, 0, saveData.length);
					} else
						store.setRecord(1, saveData, 0, saveData.length);
				} else {
					score = 0;
					for (int i = 3; i >= 0; i--) {
						score <<= 8;
						score += saveData[2 + i] & 255;
					}
					playCount = (saveData[7] & 255) << 8;
					playCount += saveData[6] & 255;

					highScore = score;

				}
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}

		}

		/**
		 * Worker thread: waits for full-screen size, makes the back buffer, picks the language,
		 * lays out the screen, loads, plays the intro, then loops repainting forever.
		 */
		public void run() {
			String localize;
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			String locale = null;

			// wait for the full screen mode to take effect, for at most a second, as some devices
			// keep the height
			long waitEnd = System.currentTimeMillis() + 1000;
			while (getHeight() == screenHeight && System.currentTimeMillis() < waitEnd) {
				Thread.yield();
			}
			// The back buffer is sized once the height has changed from the value startApp
			// recorded before switching to full-screen mode, or once the wait is over.
			backBuffer = Image.createImage(getWidth(), getHeight());
			backGraphics = backBuffer.getGraphics();

			// The device locale is used only when the runtime-localize property starts with 'Y'
			// and its first two letters appear in the available-languages list; otherwise the
			// default-language property is used, and a blank value means asking the user.
			if ((localize = getAppProperty("NAMCO-RUNTIME-LOCALIZE")) != null && localize.charAt(0) == 'Y')
				locale = System.getProperty("microedition.locale");

			if (locale == null || getAppProperty("NAMCO-AVAILABLE-LANGUAGES")
					.indexOf(locale.substring(0, 2)) == -1)
				locale = getAppProperty("NAMCO-DEFAULT-LANGUAGE");
			if (locale != null && locale.trim().length() <= 0)
				locale = null;
			loadRecord();

			if (locale == null) {
				String codes = getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
				if (codes != null && codes.length() > 0) {
					// Codes are two letters plus one separator each, so "en,fr,de" (length 8)
					// gives (8 + 1) / 3 = 3 entries.
					String[] list = new String[(codes.length() + 1) / 3];
					languageLabels = new String[list.length];
					for (int i = 0; i < list.length; i++) {
						list[i] = codes.substring(i * 3, i * 3 + 2);
						languageLabels[i] = LocalStrings.languageName(list[i]);
					}
					// The saved language index is preselected, or 0 when it is out of range.
					cursor = saveData[8];
					if (cursor >= list.length) cursor = 0;
					state = 3;
					// paint handles the keys; this loop only repaints every 100 ms until fire sets
					// state back to 0.
					while (state == 3) {
						repaint();
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
					locale = list[cursor];
					saveData[8] = (byte) cursor;
					saveRecord();
					cursor = 0;
					
				} else {
					locale = "en";
				}
			}

			strings = new LocalStrings(locale);

			repaint();

			// The bottom lineHeight pixels belong to the soft-key bar.
			screenHeight = getHeight() - lineHeight;

			// Picks the tallest layout that fits: 396, 365 or 354 pixels. With 306 pixels free,
			// layout 2 is chosen and offsetY = (306 - 354) / 2 + 2 = -22.
			int needed = 396;

			if (needed <= screenHeight) {
				layout = 0;
				marginY = 22;
			} else {
				needed = 365;
				if (needed <= screenHeight) {
					layout = 1;
					marginY = 13;
				} else {
					needed = 354;
					marginY = 2;
					layout = 2;
				}
			}

			// Centres a 308-pixel-wide area, 28 tiles of 11 pixels.
			offsetX = (getWidth() - 308) / 2;
			offsetY = (screenHeight - needed) / 2 + marginY;

			loadAssets();
			// paint steps the game while holding this lock, and only once resourcesLoaded is set, so
			// no frame runs before the data is loaded or inside the reset
			synchronized (this) {
				resetGame();
				resourcesLoaded = true;
			}
			// Drops load-time garbage before the intro.
			System.gc();

			// About 3 s of intro, 30 repaints 100 ms apart, cycling the intro frames.
			while (introCounter < 30) {
				introCounter++;
				repaint();
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}

			// The intro frames are not drawn again once soundEnabled is set, so their images are
			// released.
			introFrames = null;
			System.gc();

			setSoftKeys(1, 5);
			soundEnabled = true;
			System.gc();
			frameStartMs = System.currentTimeMillis();
			// repaint followed by serviceRepaints runs paint before the delay, then the thread
			// yields until frameDelay ms have passed since the frame began.
			while (true) {

				repaint();
				serviceRepaints();

				while (System.currentTimeMillis() - frameStartMs < frameDelay)
					Thread.yield();
				frameStartMs = System.currentTimeMillis();
			}

		}

		/**
		 * Commands are never handed to the platform; drawSoftKeys paints their labels and
		 * keyPressed fires them on key codes -6 and -7.
		 */
		public void addCommand(Command cmd) {
		}

		public void removeCommand(Command cmd) {
		}

		/**
		 * Draws a grey bar of lineHeight pixels at the bottom with the left command label at the
		 * left edge and the right one at the right edge.
		 */
		private void drawSoftKeys(Graphics g) {

			int height = getHeight();
			int width = getWidth();
			g.setClip(0, 0, width, height);
			g.setFont(smallFont);
			height -= lineHeight;
			g.setColor(0x888888);
			g.fillRect(0, height, width, lineHeight);
			g.setColor(0);
			height++;
			if (leftCommand != null)
				g.drawString(leftCommand.getLabel(), 1, height, Graphics.TOP | Graphics.LEFT);
			if (rightCommand != null)
				g.drawString(rightCommand.getLabel(), width - 1, height, Graphics.TOP | Graphics.RIGHT);
			g.setFont(defaultFont);
		}

		/**
		 * One frame: handles key edges and pending menu or quit requests, steps the game unless
		 * paused, loading or holding, then draws the screen and the soft-key bar.
		 */
		public synchronized void paint(Graphics g) {
			processKeyEdges();

			// Opening the menu pauses play and shows only the Back soft key.
			if (menuRequested) {
				menuRequested = false;

				// menuFromGame records whether a game was running, so Back from the menu restores
				// the paused state.
				if (inGame)
					menuFromGame = true;
				else
					menuFromGame = false;
				cursor = 0;
				state = 1;
				paused = true;
				setSoftKeys(4, 0);
			}
			// returnState keeps the state before the question, unless the question is already
			// showing.
			if (quitRequested) {
				cursor = 0;
				if (state != 5)
					returnState = state;
				state = 5;
				paused = true;
				quitRequested = false;
				setSoftKeys(0, 0);
			}

			if (paused || !resourcesLoaded) {
				drawScreen(backGraphics, g);
			} else {
				if (delayMs <= 0) {
					// Steps the game up to framesPerPaint times per paint and stops as soon as a
					// pause after a new high score starts.
					for (int i = 0; i < logic.framesPerPaint && delayMs <= 0; i++) {
						if (inGame) {
							// The running-to-stopped change marks the end of a game: the score is
							// read back from memory and compared with the saved one.
							if (!isGameRunning()) {
								inGame = false;

								setSoftKeys(1, 5);
								highScore = readBcdScore();
								if (highScore > score) {
									// A finished game with a score above the saved one holds the
									// screen for 3000 ms, reduced by frameDelay (at least 1) on
									// each paint, and saves the record.
									delayMs = 3000;
									writeRecord();
								}
							}
						} else {
							// The stopped-to-running change shows the playfield and switches the
							// soft keys to Pause and Menu.
							if (isGameRunning()) {
								inGame = true;
								blankPlayfield = false;
								setSoftKeys(2, 5);
							}
						}
						if (delayMs > 0)
							break;

						if (recordLoaded)
							applyRecord();
						// Looping tracks change only when selectTrack gives a new value; the old
						// one is stopped first.
						int next = selectTrack();

						if (next != lastTrack) {
							if (lastTrack != -1)
								sound.stop(lastTrack);
							if (next != -1)
								sound.play(next, true);
							lastTrack = next;
						}
						// The key snapshot is refreshed before each step so a key released between
						// steps stops reaching the game.
						keyState = keysDown;
						applyKeyMasks();
						logic.update();
						logic.mainLoop();
					}
					logic.memory[0x446c] = 0x0f;
					drawScreen(backGraphics, g);

				} else {
					// With frameDelay 50 the 3000 ms hold lasts 60 paints; with frameDelay 0 it
					// lasts 3000 paints.
					delayMs -= Math.max(frameDelay, 1);
					// skip processing but sync with host
					drawScreen(backGraphics, g);

				}
			}
			drawSoftKeys(g);
			System.gc();

		}

		/**
		 * Picks the track for the highest set bit among bits 6 to 0 of the byte at 0x4eac: 0x05
		 * gives 10 through bit 2, and 0 or a byte with only bit 7 set gives -1.
		 */
		private int selectTrack() {
			int next = -1;

			if (logic.memory[0x4eac] == 0) {
				next = -1;
			} else if ((logic.memory[0x4eac] & 64) != 0) {
				next = 8;
			} else if ((logic.memory[0x4eac] & 32) != 0) {
				next = 12;
			} else if ((logic.memory[0x4eac] & 16) != 0) {
				next = 11;
			} else if ((logic.memory[0x4eac] & 8) != 0) {
				next = 14;
			} else if ((logic.memory[0x4eac] & 4) != 0) {
				next = 10;
			} else if ((logic.memory[0x4eac] & 2) != 0) {
				next = 13;
			} else if ((logic.memory[0x4eac] & 1) != 0) {
				next = 9;
			}
			return next;
		}

		/**
		 * Draws the current screen state. Only the playfield uses the back buffer; every other
		 * screen is drawn straight onto the front Graphics.
		 */
		private void drawScreen(Graphics backGraphics, Graphics front) {
			if (suppressPause) {
				front.setColor(0);
				front.fillRect(0, 0, getWidth(), getHeight());
				front.setColor(0xffffff);
				return;
			}

			if (!resourcesLoaded) {
				// Languages are listed one per default-font line, centred as a block vertically
				// and starting a third of the way across.
				if (state == 3) {
					// language selection
					front.setColor(0);
					front.fillRect(0, 0, getWidth(), getHeight());
					front.setColor(0xffffff);
					int vertical = (getHeight() - languageLabels.length * defaultFontHeight) / 2;
					for (int i = 0; i < languageLabels.length; i++) {
						drawMenuItem(front, i, languageLabels[i], getWidth() / 3, vertical);
						vertical += defaultFontHeight;

					}

				} else if (loadProgress >= 0) {
					front.setColor(0);
					front.fillRect(0, 0, getWidth(), getHeight());
					int height = 20;
					int top = getHeight() / 2;
					int width = getWidth() * 3 / 4;
					int left = (getWidth() - width) / 2;
					front.setColor(0x7f7f7f);
					front.fillRect(left, top, width, height);
					front.setColor(0xffffff);
					front.drawRect(left, top, width, height);
					// The filled part is loadProgress / 27 of the bar; 13 fills about half.
					front.fillRect(left, top, width * loadProgress / 27, height);
					front.drawString(strings.title, getWidth() / 2, top - height, Graphics.BOTTOM | Graphics.HCENTER);
				}
				return;
			}
			backGraphics.setClip(0, 0, getWidth(), getHeight());
			// Intro screen: a white band at four sevenths of the height with image 1, and an intro
			// frame above it chosen by introCounter, cycling 0, 1, 2, 1.
			if (!soundEnabled) {

				front.setColor(0);
				front.fillRect(0, 0, getWidth(), getHeight());
				front.setColor(0xffffff);
				int y = getHeight() * 4 / 7 - (images[1].getHeight() + 2) / 2;
				front.fillRect(0, y, getWidth(), images[1].getHeight() + 2);
				front.drawImage(images[1], getWidth() / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
				int verticalStart = (y - introFrames[0].getHeight()) / 2;
				front.drawImage(introFrames[(introCounter % introFrames.length)], getWidth() / 2, verticalStart,
						Graphics.HCENTER | Graphics.TOP);
				return;
			}

			// While titleTimer is positive the title screen is shown and redrawRequested is set,
			// so the first playfield paint after it starts from a cleared buffer.
			if (state == 0) {
				if (logic.titleTimer > 0) {
					redrawRequested = true;
					front.setColor(0);
					front.fillRect(0, 0, getWidth(), getHeight());
					front.setColor(0xffffff);
					int centerX = getWidth() >> 1;

					front.drawImage(images[2], centerX, screenHeight / 15, Graphics.HCENTER | Graphics.TOP);
					int y = screenHeight >> 1;
					front.drawString(strings.highScoreLabel + " " + score, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
					y = y + defaultFontHeight;

					if (saveData[1] == 0) {
						String hint = strings.soundOnHint;
						int start = (getWidth() - defaultFont.stringWidth(hint) - 8 - images[3].getWidth()) / 2;
						front.drawString(hint, start, y, Graphics.BOTTOM | Graphics.LEFT);
						int end = start + defaultFont.stringWidth(hint) + 8;
						front.drawImage(images[3], end, y - (defaultFontHeight - images[3].getHeight()) / 2,
								Graphics.BOTTOM | Graphics.LEFT);
					} else {
						front.drawString(strings.soundOffHint, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
					}

					// blinking prompt
					if ((500 - logic.titleTimer) % 75 < 50) {
						front.setColor(0xff0000);
						front.drawString(strings.startPrompt, centerX, (screenHeight * 5 / 8),
								Graphics.TOP | Graphics.HCENTER);
					}
					front.setColor(0xffffff);
					front.setFont(smallFont);
					int verticalStart = (screenHeight) * 3 / 4 + images[1].getHeight();
					front.drawImage(images[1], centerX, verticalStart, Graphics.BOTTOM | Graphics.HCENTER);
					front.drawString("©1980-2006 Example Games", centerX, verticalStart + smallFontHeight,
							Graphics.BOTTOM | Graphics.HCENTER);
					front.setFont(defaultFont);
				} else {
					// Clears the back buffer and sets every cache entry to -1 so the whole
					// playfield is drawn again.
					if (redrawRequested) {
						backGraphics.setColor(0);
						backGraphics.fillRect(0, 0, getWidth(), getHeight());
						redrawRequested = false;
						for (int i = 0; i < tileIndexCache.length; i++)
							tileIndexCache[i] = -1;
					}
					drawPlayfield(backGraphics, front);
					// A paint right after the host resumes the app stops after the pause overlay.
					if (paused) {
						drawOverlay(front);
						if (resumedByHost) {
							resumedByHost = false;
							return;
						}
					}
					// While a record hold runs, the localized new-record message is drawn over the
					// middle of the screen.
					if (delayMs > 0) {
						front.setFont(smallFont);
						front.setColor(0xffff00);
						front.setClip(0, 0, getWidth(), getHeight());
						front.drawString(strings.newRecordMessage, getWidth() / 2, getHeight() / 2 - 2,
								Graphics.BASELINE | Graphics.HCENTER);
						backGraphics.setFont(defaultFont);
					}

					if ((tileIndexCache[959] & 255) == 0xd5) {
						if ((tileIndexCache[929] & 255) != 0xd1)
							return;
					} else if ((tileIndexCache[929] & 255) == 0xd1
							&& (tileIndexCache[959] & 255) != 0xd5)
						return;

				}
			} else if (state == 1) {
				// render main menu
				front.setColor(0);
				front.fillRect(0, 0, getWidth(), getHeight());
				front.setColor(0xffffff);
				int left = getWidth() / 4 - 2;
				int y = getHeight() / 2 - 4 * defaultFontHeight;

				front.drawString(strings.menuTitle, getWidth() / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
				y += defaultFontHeight * 3 / 2;
				drawMenuItem(front, 0, strings.pageTitle1, left, y);
				y += defaultFontHeight;
				drawMenuItem(front, 1, strings.pageTitle2, left, y);
				y += defaultFontHeight;
				drawMenuItem(front, 2, strings.pageTitle3, left, y);
				y += defaultFontHeight;
				drawMenuItem(front, 3, strings.pageTitle4, left, y);
				y += defaultFontHeight;
				drawMenuItem(front, 4, strings.pageTitle5, left, y);
				y += defaultFontHeight;
				if (!inGame)
					drawMenuItem(front, 5, strings.newGameItem, left, y);
				else
					drawMenuItem(front, 5, strings.restartItem, left, y);
				y += defaultFontHeight;
				drawMenuItem(front, 6, strings.exitItem, left, y);

			} else if (state == 2) {
				// scrolling text page
				front.setFont(smallFont);
				front.setColor(0);
				front.fillRect(0, 0, getWidth(), screenHeight);
				front.setColor(0xffffff);

				if (scrollSpeed != 0) {
					// Moves a tenth of scrollSpeed per paint, so with a 12-pixel font the speed of
					// 72 moves 7 pixels, clamped to the top and to the page end.
					scrollY += scrollSpeed * 100 / 1000;
					if (scrollY <= 0) {
						scrollSpeed = 0;
						scrollY = 0;
					} else if (scrollY >= (strings.sections[pageIndex].length + 1) * smallFontHeight - screenHeight) {
						scrollSpeed = 0;
						scrollY = (strings.sections[pageIndex].length + 1) * smallFontHeight - screenHeight;
					}
				}
				int startLine = scrollY / smallFontHeight;
				int vertical = scrollY % smallFontHeight;
				for (int i = 0; i <= screenHeight / smallFontHeight; i++) {
					String section = strings.sections[pageIndex][startLine + i];
					// Lines starting with "%C%" are centred with the marker removed; other lines
					// are left-aligned.
					if (section.indexOf("%C%") == 0)
						front.drawString(section.substring("%C%".length()), getWidth() >> 1,
								-vertical + smallFontHeight / 2 + smallFontHeight + smallFontHeight * i,
								Graphics.HCENTER | Graphics.BOTTOM);
					else
						front.drawString(section, 1,
								-vertical + smallFontHeight / 2 + smallFontHeight + smallFontHeight * i,
								Graphics.LEFT | Graphics.BOTTOM);
					// Stops at the last line of the page so the loop never reads past the section.
					if (startLine + i >= strings.sections[pageIndex].length - 1)
						break;
				}
				front.setFont(defaultFont);
			} else if (state == 4 || state == 5) {
				front.setColor(0);
				front.fillRect(0, 0, getWidth(), getHeight());
				front.setColor(0xffffff);

				String[] section;
				if (state == 4) {
					section = strings.newGameQuestion;
				} else {
					section = strings.quitQuestion;
				}
				int y = getHeight() / 2 - defaultFontHeight;
				// Question lines are drawn bottom-up above the middle, skipping null or empty
				// ones, so they end just above the Yes and No items.
				for (int i = section.length - 1; i >= 0; i--) {
					if (section[i] != null && section[i].length() > 0) {
						front.drawString(section[i], getWidth() / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
						y -= defaultFontHeight;
					}
				}
				front.setFont(smallFont);
				y = getHeight() / 2 + defaultFontHeight;
				drawMenuItem(front, 0, strings.yesItem, getWidth() / 3, y);
				drawMenuItem(front, 1, strings.noItem, getWidth() / 3, y + defaultFontHeight);

				front.setFont(defaultFont);
			}
		}

		/**
		 * The item whose number equals cursor is drawn green, the others white.
		 */
		private void drawMenuItem(Graphics g, int item, String label, int left, int bottom) {
			g.setColor(cursor == item ? 0x00ff7f : 0xffffff);
			g.drawString(label, left, bottom, Graphics.LEFT | Graphics.BOTTOM);
		}

		/**
		 * Brings the back buffer up to date from game memory and copies it to the screen, then
		 * draws sprites and, in some cases, the border rows on top.
		 */
		public void drawPlayfield(Graphics buffer, Graphics g) {
			if (blankPlayfield) {
				buffer.setColor(0);
				buffer.fillRect(0, 0, getWidth(), getHeight());
				for (int i = 0; i < tileIndexCache.length; i++)
					tileIndexCache[i] = -1;
				g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
				return;
			}
			frameMarker = (short) (logic.memory[0x47a1] & 255);
			// redraw every maze cell when the marker changes, otherwise only changed cells
			if (frameMarker != lastFrameMarker) {
				// Maze memory is stored by columns: memory 0x43a0 + x - 32 * (y - 2) goes to
				// screen column y - 2 and row x, so 0x43a1 lands at column 0 row 1 and 0x4381 at
				// column 1 row 1.
				for (short x = 1; x < 32; x++) {
					int m = 0x43a0 + x;
					int cell = 928 + x;
					for (short y = 2; y < 32 - 2; y++) {
						short index = (short) (logic.memory[m] & 0xff);
						short attr = (short) (logic.memory[m + 1024] & 0xff);
						tileIndexCache[cell] = (byte) index;
						drawTile(buffer, y - 2, x, index, attr);
						m -= 32;
						cell -= 32;
					}
				}
			} else {
				short i = 0;
				for (short x = 1; x < 32; x++) {
					int m = 0x43a0 + x;
					int cell = 928 + x;
					for (short y = 2; y < 32 - 2; y++) {
						// A cell is redrawn when either its tile byte or its attribute byte
						// differs from the cache.
						if (logic.memory[m] != tileIndexCache[cell]
								|| logic.memory[m + 1024] != tileAttrCache[cell]) {
							short index = (short) (logic.memory[m] & 0xff);
							short attr = (short) (logic.memory[m + 1024] & 0xff);
							tileIndexCache[cell] = (byte) index;
							tileAttrCache[cell] = (byte) attr;
							// Once a tile 40 cell is drawn in this pass, later changed cells only
							// update the cache and are not drawn.
							if (i == 0) {
								drawTile(buffer, y - 2, x, index, attr);
								if (index == 40) {
									i = 1;
								}
							}
						}
						m -= 32;
						cell -= 32;
					}
				}
			}

			lastFrameMarker = frameMarker;
			// Status rows are drawn without the top margin; the offset is put back below so it
			// does not drift on each paint.
			offsetY -= marginY;
			// Layout 2 has room for 8 of these rows, the others for 19.
			int end = (layout == 2) ? 8 : 19;
			for (short y = 0; y < end; y++) {
				short index = logic.memory[0x43dd - y];
				if (index != tileIndexCache[989 - y]) {
					tileIndexCache[989 - y] = (byte) index;
					drawTile(buffer, y, 0, index, 0);
				}
			}

			int start;
			int fromY = 0;
			int count;
			if (layout == 2) {
				count = 9;
				start = 0;
				fromY = 8;
			} else {
				count = 17;
				start = 1;
			}
			for (short y = 0; y < count; y++) {
				short index = logic.memory[0x43fd - y];
				if (index != tileIndexCache[1021 - y])
					tileIndexCache[1021 - y] = (byte) index;
				else
					continue;
				drawTile(buffer, y + fromY, start, index, 0);
			}
			// The tile row at 0x401d is placed per layout: four life markers in layout 2, two rows
			// at the bottom in layout 1, and columns 34 and 35 in layout 0.
			if (layout == 2) {
				for (short y = 0; y < 4; y++) {
					short index = logic.memory[0x401d - y * 2];
					if (index != tileIndexCache[29 - y]) {
						tileIndexCache[29 - y] = (byte) index;
						if (index == 64)
							drawTile(buffer, 27 - y, 0, 64, 0);
						else
							drawTile(buffer, 27 - y, 0, 22, 0);
					}
				}
			} else if (layout == 1) {
				for (short x = 0; x < 8; x++) {
					short index = logic.memory[0x401d - x];
					if (index != tileIndexCache[29 - x]) {
						tileIndexCache[29 - x] = (byte) index;
						// (29 - x) ^ 1 swaps neighbouring rows: x = 0 goes to row 28 and x = 1 to
						// row 29.
						drawTile(buffer, 32 - 3 - x ^ 1, 0, index, 0);
						drawTile(buffer, 32 - 3 - x ^ 1, 1, logic.memory[0x403d - x], 0);
					}
				}
			} else {
				for (short x = 0; x < 8; x++) {
					short index = logic.memory[0x401d - x];
					if (index != tileIndexCache[29 - x]) {
						tileIndexCache[29 - x] = (byte) index;
						drawTile(buffer, x, 34, index, 0);
						drawTile(buffer, x, 35, logic.memory[0x403d - x], 0);
					}
				}

				// These rows are drawn on every paint without a cache check, and their cache
				// entries are set to -2.
				for (short x = 14; x < 32 - 4; x++) {
					short index = (short) (logic.memory[0x401f - x] & 255);
					tileIndexCache[958 - x * 32] = -2;
					drawTile(buffer, x - 2, 34, index, 0);

					index = (short) (logic.memory[0x403f - x] & 255);
					tileIndexCache[959 - x * 32] = -2;
					drawTile(buffer, x - 2, 35, index, 0);
				}
			}
			offsetY += marginY;

			// Each of these cells is redrawn on every paint: tile 20 when its attribute byte is
			// 16, otherwise the blank tile 64.
			if (logic.memory[0x4332] == 20) {
				if (logic.memory[0x4732] == 16) {
					drawTile(buffer, 4, 18, 20, 0);
				} else
					drawTile(buffer, 4, 18, 64, 0);

			}
			if (logic.memory[0x4384] == 20) {
				if (logic.memory[0x4784] == 16) {
					drawTile(buffer, 1, 4, 20, 0);
				} else
					drawTile(buffer, 1, 4, 64, 0);

			}
			if (logic.memory[0x4398] == 20) {
				if (logic.memory[0x4798] == 16) {
					drawTile(buffer, 1, 24, 20, 0);
				} else
					drawTile(buffer, 1, 24, 64, 0);
			}

			if (logic.memory[0x4064] == 20) {
				if (logic.memory[0x4464] == 16) {
					drawTile(buffer, 26, 4, 20, 0);
				} else
					drawTile(buffer, 26, 4, 64, 0);

			}

			if (logic.memory[0x4078] == 20) {
				if (logic.memory[0x4478] == 16) {
					drawTile(buffer, 26, 24, 20, 0);
				} else
					drawTile(buffer, 26, 24, 64, 0);
			}

			if (logic.memory[0x41ed] == (byte) 0xce) {
				if (logic.memory[0x45ed] == 24) {
					drawTile(buffer, 13, 13, 0xce, 0);
				} else
					drawTile(buffer, 13, 13, 64, 0);
			}

			if (logic.memory[0x420d] == (byte) 0xcf) {
				if (logic.memory[0x460d] == 24) {
					drawTile(buffer, 14, 13, 0xcf, 0);
				} else {
					drawTile(buffer, 14, 13, 64, 0);
				}
			}

			// Sound icon at the top left while sound is on (mute byte 0), a black box while muted.
			buffer.setClip(0, 0, images[3].getWidth(), images[3].getHeight());
			if (saveData[1] == 0)
				buffer.drawImage(images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
			else {
				buffer.setColor(0);
				buffer.fillRect(0, 0, images[3].getWidth(), images[3].getHeight());
			}

			g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

			drawActors(g);

			// The border rows are drawn only in play state and when the byte at 0x4252 is 82.
			if (logic.memory[0x4252] != 82 || state != 0) {
				return;
			}
			drawBorder(g);

		}

		/**
		 * Draws six sprite slots from 5 down to 0, so slot 0 ends on top. Slot i reads its frame
		 * byte pair at 0x4ff2 + 2i and its position pair at 0x5062 + 2i; the frame byte's top six
		 * bits give the frame number and its low two bits a flag used by the remaps below.
		 */
		private void drawActors(Graphics front) {
			int frameAddr = 0x4ffc;
			int positionAddr = 0x506c;
			for (short i = 5; i >= 0; i--) {
				short tile = logic.memory[frameAddr + 1];
				short attr = (short) ((logic.memory[frameAddr] & 255) >>> 2);
				short flag = (short) (logic.memory[frameAddr] & 3);
				frameAddr -= 2;

				int xAdjust;
				// xAdjust adds one pixel to the x byte for slots 0 and 1, or for slots 1 and 4 when
				// 0x4da6 is non-zero.
				if (logic.memory[0x4da6] == 0)
					xAdjust = i < 2 ? 1 : 0;
				else {
					if (i == 4 || i == 1)
						xAdjust = 1;
					else
						xAdjust = 0;
				}

				// Slots with tile byte 0 or frame 63 are not drawn.
				if (tile != 0 && attr != 63) {
					if (attr == 44 && flag == 2)
						attr = 49;
					else if (attr == 45 && flag == 1)
						attr = 63;
					else if (attr == 46 && flag == 2)
						attr = 14;
					else if (attr == 47 && flag == 1)
						attr = 15;

					// Slot 0 keeps its last position in lastX and lastY for a frame numbered 51,
					// and uses it in the next mode to cover a 16-pixel square or to skip drawing
					// at that same spot.
					if (i == 0) {
						if (logic.memory[0x4e13] == 4 && logic.memory[0x4e04] == 0x20) {
							lastX = 0;
							lastY = 0;
							if (attr + (tileOffsets[tile] >> 2) == 51) {
								// Subtraction binds before &, so x is (255 - (byte + xAdjust)) & 255.
								// y is ((272 - byte) & 255) - 8: a byte of 100 gives 164.
								lastX = 255 - (logic.memory[positionAddr] + xAdjust) & 255;
								lastY = (272 - logic.memory[positionAddr + 1] & 255) - 8;
							}
						} else if (logic.memory[0x4e13] == 5 && logic.memory[0x4e04] > 0x20) {
							if (logic.memory[0x4e04] < 0x24) {
								front.setColor(0);
								front.setClip(offsetX + 16 * 7, offsetY + 16 * 9, 16, 16);
								front.fillRect(offsetX + 16 * 7, offsetY + 16 * 9, 16, 16);
								return;
							}
							if (logic.memory[0x4e04] == 0x24
									&& (255 - (logic.memory[positionAddr] + xAdjust) & 255) == lastX
									&& (272 - logic.memory[positionAddr + 1] & 255) - 8 == lastY)
								return;
						}
					}

					// A position byte of 100 with xAdjust 1 gives x = 255 - 101 = 154.
					short x = (short) (255 - (logic.memory[positionAddr] + xAdjust) & 255);
					drawSprite(front, x, (272 - logic.memory[positionAddr + 1] & 255) - 8,
							attr + (tileOffsets[tile] >> 2));
				}
				positionAddr -= 2;
			}
		}

		/**
		 * Layout 0 draws no border rows; the others redraw two rows across columns 14 to 27 on
		 * every call and frame them with a blue rectangle.
		 */
		private void drawBorder(Graphics front) {
			if (layout == 0)
				return;
			for (int x = 14; x < 32 - 4; x++) {
				short index = (short) (logic.memory[0x401f - x] & 255);
				tileIndexCache[958 - x * 32] = -2;
				drawTile(front, x, 32 - 2, index, 0);

				index = (short) (logic.memory[0x403f - x] & 255);
				tileIndexCache[959 - x * 32] = -2;
				drawTile(front, x, 32 - 1, index, 0);
			}
			front.setClip(offsetX + 14 * 11, offsetY + 30 * 11, 11 * (32 - 18), 22);
			front.setColor(0x000000ff);
			front.drawRect(offsetX + 14 * 11, offsetY + 30 * 11, 11 * (32 - 18) - 1, 21);
		}

		/**
		 * Layout 2 draws a 12 by 6 tile box with the pause word over the playfield; the other
		 * layouts write the pause word on row 18, centred on column 14.
		 */
		private void drawOverlay(Graphics front) {
			if (layout == 2) {
				drawActors(front);

				drawBorder(front);
				front.setClip(0, 0, images[3].getWidth(), images[3].getHeight());
				if (saveData[1] == 0)

					front.drawImage(images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
				else {
					front.setColor(0);
					front.fillRect(0, 0, images[3].getWidth(), images[3].getHeight());
				}
				// Draw centered box overlay once
				if (tileIndexCache[684] != -2) {

					for (int x = 8; x < 32 - 12; x++) {
						tileIndexCache[940 - x * 32] = -2;
						drawTile(front, x, 12, 64, 0);
					}
					// Subtraction binds before the shift, so a five-letter word gives (28 - 5) / 2
					// = 11 and fills columns 11 to 15.
					int start = 28 - pauseCodes.length >> 1;
					for (int x = 8; x < 32 - 12; x++) {
						tileIndexCache[941 - x * 32] = -2;

						drawTile(front, x, 13, x >= start && x < start + pauseCodes.length
								? pauseCodes[x - start] : 64, 0);
					}

					for (int x = 8; x < 32 - 12; x++) {
						tileIndexCache[942 - x * 32] = -2;
						drawTile(front, x, 14, 64, 0);
					}

					for (int x = 8; x < 32 - 12; x++) {
						short index = logic.memory[0x43dd - x];
						tileIndexCache[943 - x * 32] = -2;
						drawTile(front, x, 15, index, 0);

						index = logic.memory[0x43fd - x];
						if (x == 16)
							index = 0;
						tileIndexCache[944 - x * 32] = -2;
						drawTile(front, x, 16, index, 0);
					}
					for (int x = 8; x < 32 - 12; x++) {
						tileIndexCache[945 - x * 32] = -2;
						drawTile(front, x, 17, 64, 0);
					}
				}

				front.setColor(0x000000ff);
				// 132 by 66 pixels is 12 by 6 tiles of 11 pixels.
				front.setClip(offsetX + 8 * 11, offsetY + 12 * 11, 132, 66);
				front.drawRect(offsetX + 8 * 11, offsetY + 12 * 11, 132 - 1, 66 - 1);
			} else {
				int start = 14 - pauseCodes.length / 2;
				for (int x = 0; x < pauseCodes.length; x++) {
					drawTile(front, start + x, 18, pauseCodes[x], 0);
				}
			}

		}

		/**
		 * Maps a tile code and colour attribute to a cell of the 16-column tile sheet and draws
		 * that 11-pixel cell at column x, row y.
		 */
		private void drawTile(Graphics g, int x, int y, int index, int attr) {
			if (index == 39 || index == 38) {
				index = 60;
			} else if (index == 207 || index == 206) {
				index = 0xFF;
			} else if (index >= 176 && index <= 178)
				index -= 115;
			else if (index >= 179 && index <= 181) {
				index -= 86;
			}

			// Codes 48 to 95 have colour variants by the low attribute nibble: colour 1 adds 48,
			// so 65 becomes 113, sheet column 1 row 7.
			if (index >= 32 * 6 / 4 && index < 96) {
				int colour = attr & 15;

				if (colour == 1) {
					index += 32 * 3 / 2;
				} else if (colour == 3) {
					index += 32 * 3;
				} else if (colour == 5) {
					index += 144;
				} else if (colour == 7) {
					index += 32 * 6;
				} else if (colour == 9) {
					index += 32 * 8 + 16;
				}

			} else if (index >= 208) {
				index += 32 * 7;
				if (frameMarker == 31) {
					index += 32 * 3 / 2;
				}
			} else if (index >= 32 * 4)
				index += 16 * 16;
			else if (index >= 32 * 3)
				index += 16 * 17;

			int imageX = index & 15;
			int imageY = index >> 4;
			// cells 40-46 are not drawn from the tile sheet; 40 shows the logo
			if (index >= 40 && index <= 46) {
				if (index == 40) {
					int width = images[4].getWidth();
					int height = images[4].getHeight();
					int screenX = ((getWidth() - width) / 2);
					int screenY = offsetY + y * 11;

					g.setClip(screenX, screenY, width, height);
					g.drawImage(images[4], screenX, screenY, Graphics.LEFT | Graphics.TOP);
				}
				return;
			}
			// The whole sheet is placed so the chosen cell falls under an 11 by 11 clip.
			g.setClip(offsetX + x * 11, offsetY + y * 11, 11, 11);
			g.drawImage(images[0], offsetX - imageX * 11 + x * 11, offsetY - imageY * 11 + y * 11,
					Graphics.LEFT | Graphics.TOP);
		}

		/**
		 * Scales game coordinates by 11 / 8 and draws a 22-pixel frame from the sprite sheet, 16
		 * frames per row: x = 154 gives px = 1694 >> 3 = 211. Sprites with y outside 1 to 256 are
		 * skipped.
		 */
		private void drawSprite(Graphics front, int x, int y, int frame) {
			if (y >= 257 || y <= 0)
				return;
			int tile = frame & 15;
			int row = frame >>> 4;
			int px = (x * 11) >> 3;
			int py = (y * 11) >> 3;
			int startX = px;
			int size = 22;
			// clip sprites at the left and right edges of the maze
			if (px < 22) {
				startX = 22;
				size = px;
			} else if (px > 22 * 14) {
				size = 22 * 15 - px;
			}
			if (size <= 0)
				return;
			front.setClip(startX + offsetX - 22, py + offsetY - 11, size, 22);
			front.drawImage(images[5], px + offsetX - 22 - 22 * tile, py + offsetY - 11 - 22 * row,
					Graphics.LEFT | Graphics.TOP);
		}

		/**
		 * Sets the key's bit in keysDown; a game action, when the device reports one, replaces the
		 * number-key bit.
		 */
		public void keyPressed(int keyCode) {
			int keyMask = 0;
			switch (keyCode) {
			case Canvas.KEY_NUM1:
				keyMask = 1 << 1;
				break;
			case Canvas.KEY_NUM3:
				keyMask = 1 << 3;
				break;
			case Canvas.KEY_NUM7:
				keyMask = 1 << 7;
				break;
			case Canvas.KEY_NUM9:
				keyMask = 1 << 9;
				break;
			case Canvas.KEY_NUM0:
				keyMask = 1 << 0;
				break;
			case Canvas.KEY_POUND:
				keyMask = 1 << 11;
				break;
			case Canvas.KEY_STAR:
				keyMask = 1 << 10;
				break;
			case Canvas.KEY_NUM4:
				keyMask = 1 << 4;
				break;
			case Canvas.KEY_NUM6:
				keyMask = 1 << 6;
				break;
			case Canvas.KEY_NUM2:
				keyMask = 1 << 2;
				break;
			case Canvas.KEY_NUM8:
				keyMask = 1 << 8;
				break;
			case Canvas.KEY_NUM5:
				keyMask = 1 << 5;
				break;

			// Key codes -7 and -6 fire the right and left soft-key commands and set no bit.
			case -7:
				if (rightCommand != null)
					onCommand(rightCommand, null);
				return;
			case -6:
				if (leftCommand != null)
					onCommand(leftCommand, null);
				return;
			}
			if (keyCode != 0)
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					keyMask = 1 << 12;
					break;
				case Canvas.LEFT:
					keyMask = 1 << 13;
					break;
				case Canvas.RIGHT:
					keyMask = 1 << 14;
					break;
				case Canvas.DOWN:
					keyMask = 1 << 15;
					break;
				case Canvas.FIRE:
					keyMask = 1 << 16;
					break;
				}
			keysDown |= keyMask;
			// 61780 covers bits 2, 4, 6, 8 and 12 to 15, the direction bits, so only a direction
			// press replaces the latch.
			int latched = keyMask & 61780;
			if (latched != 0)
				keyLatch = latched;
		}

		/**
		 * Clears the key's bit, worked out the same way as in keyPressed.
		 */
		public void keyReleased(int keyCode) {
			int keyMask = 0;
			switch (keyCode) {
			case Canvas.KEY_NUM1:
				keyMask = 1 << 1;
				break;
			case Canvas.KEY_NUM3:
				keyMask = 1 << 3;
				break;
			case Canvas.KEY_NUM7:
				keyMask = 1 << 7;
				break;
			case Canvas.KEY_NUM9:
				keyMask = 1 << 9;
				break;
			case Canvas.KEY_NUM0:
				keyMask = 1 << 0;
				break;
			case Canvas.KEY_POUND:
				keyMask = 1 << 11;
				break;
			case Canvas.KEY_STAR:
				keyMask = 1 << 10;
				break;
			case Canvas.KEY_NUM4:
				keyMask = 1 << 4;
				break;
			case Canvas.KEY_NUM6:
				keyMask = 1 << 6;
				break;
			case Canvas.KEY_NUM2:
				keyMask = 1 << 2;
				break;
			case Canvas.KEY_NUM8:
				keyMask = 1 << 8;
				break;
			case Canvas.KEY_NUM5:
				keyMask = 1 << 5;
				break;
			}
			if (keyCode != 0)
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					keyMask = 1 << 12;
					break;
				case Canvas.LEFT:
					keyMask = 1 << 13;
					break;
				case Canvas.RIGHT:
					keyMask = 1 << 14;
					break;
				case Canvas.DOWN:
					keyMask = 1 << 15;
					break;
				case Canvas.FIRE:
					keyMask = 1 << 16;
					break;
				}

			// directions stay held while a game is running
			if (state == 0 && inGame && !paused && (keyMask & 61780) != 0)
				return;

			// Outside play or while paused, every key's bit is cleared on release.
			keysDown &= ~keyMask;
		}

		public void keyRepeated(int keyCode) {

		}

		/**
		 * Acts on the five commands by comparing with the slots of commands; menu and quit are
		 * only flagged here and finished by the next paint.
		 */
		public void onCommand(Command command, Displayable shown) {
			// Menu works only from play state and pauses the sound.
			if (command == commands[5]) {
				if (state == 0) {
					state = 1;
					sound.pause();
					menuRequested = true;
				}
			} else if (command == commands[2]) {
				if (state != 0)
					return;

				if (state == 1) {
					state = 0;
					return;
				}
				sound.pause();
				paused = true;
				setSoftKeys(3, 5);
			} else if (command == commands[3]) {
				sound.resume();
				resetKeys();
				paused = false;
				redrawRequested = true;
				setSoftKeys(2, 5);
			} else if (command == commands[4]) {
				if (state == 2) {
					state = 1;
				} else {
					redrawRequested = true;
					state = 0;
					paused = menuFromGame;
					if (!inGame) {
						setSoftKeys(1, 5);
					} else
						setSoftKeys(3, 5);
				}
			} else if (command == commands[1]) {
				if (!soundEnabled) {
					destroyApp(false);
					notifyDestroyed();
				} else {
					quitRequested = true;
				}

			}

		}

	}

	/**
	 * The first call sets up the canvas and starts the worker thread; later calls come after a
	 * pause.
	 */
	public void startApp() {
		if (canvas == null) {
			Display display = Display.getDisplay(this);

			canvas = new GameCanvas(this);
			display.setCurrent(canvas);

			// The height before full-screen mode is kept so run can wait until the size changes.
			screenHeight = canvas.getHeight();
			canvas.setFullScreenMode(true);
			Thread worker = new Thread(canvas);
			worker.start();
		} else {
			// A later startApp resumes after a pause. The game stays paused, resumedByHost lets
			// drawScreen stop after one overlay, and redrawRequested forces a full redraw.
			if (soundEnabled) {
				sound.pause();
			}
			if (inGame) {
				if (!paused && state == 0) {
					setSoftKeys(3, 5);
				}
				paused = true;
			}
			resumedByHost = true;
			redrawRequested = true;
		}
	}

	public void pauseApp() {
		if (inGame) {
		}
	}

	/**
	 * Ends the application through notifyDestroyed whatever the flag.
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * 0 means no command on that side; otherwise the index selects a slot of commands.
	 */
	private void setSoftKeys(int left, int right) {
		canvas.removeCommand(leftCommand);
		canvas.removeCommand(rightCommand);
		rightCommand = null;
		leftCommand = null;

		if (left > 0) {
			canvas.addCommand(commands[left]);
			leftCommand = commands[left];
		}
		if (right > 0) {
			canvas.addCommand(commands[right]);
			rightCommand = commands[right];
		}
	}

	/**
	 * Runs on the worker thread, so each repaint can show the progress bar while loading goes on.
	 */
	private void loadAssets() {
		logic = new GameLogic(this);

		InputStream is;
		// Labels come from strings, so the language must be set before loading.
		commands[1] = new Command(strings.exitLabel, Command.SCREEN, 10);
		commands[2] = new Command(strings.pauseLabel, Command.SCREEN, 10);
		commands[3] = new Command(strings.resumeLabel, Command.SCREEN, 10);
		commands[5] = new Command(strings.menuLabel, Command.SCREEN, 10);
		commands[4] = new Command(strings.backLabel, Command.SCREEN, 10);

		setSoftKeys(1, 0);
		loadProgress = 0;
		canvas.repaint();

		try {

			is = this.getClass().getResourceAsStream("/rom.bin");
			// Fills the first 0x4000 bytes of game memory; any failure is ignored and loading goes
			// on.
			new DataInputStream(is).readFully(logic.memory, 0, 0x4000);
			is.close();

		} catch (Exception e) {
		}

		loadProgress++;
		canvas.repaint();

		// Text pages are wrapped to the screen width in the small font before they can be shown.
		strings.wrapAll(smallFont, canvas.getWidth());

		// Letters map so that 'A' is 65. A space becomes 64, and 'É' becomes 30 in labelCodes
		// only.
		labelCodes = new byte[strings.highScoreLabel.length()];
		for (int i = labelCodes.length - 1; i >= 0; i--) {
			char chr = Character.toUpperCase(strings.highScoreLabel.charAt(i));
			if (chr == ' ')
				labelCodes[i] = 64;
			else if (chr == 'É')
				labelCodes[i] = 30;
			else
				labelCodes[i] = (byte) (chr - 'A' + 65);
		}
		// Unlike the label, the pause word has no special case for 'É'.
		pauseCodes = new byte[strings.pauseWord.length()];
		for (int i = pauseCodes.length - 1; i >= 0; i--) {
			char chr = Character.toUpperCase(strings.pauseWord.charAt(i));
			if (chr == ' ')
				pauseCodes[i] = 64;
			else
				pauseCodes[i] = (byte) (chr - 'A' + 65);
		}
		// write to ROM
		int start = (10 - labelCodes.length + 1) >> 1;
		// The label is centred in 10 bytes at 0x3715 and the rest is filled with 64. A four-letter
		// label starts at byte (10 - 4 + 1) / 2 = 3.
		for (int i = 32 - 22 - 1; i >= 0; i--) {
			// A label longer than 10 letters is cut: 12 letters give start -1, so letters 1 to 10
			// are written.
			if (i >= start && i < start + labelCodes.length) {
				logic.memory[0x3715 + i] = (labelCodes[i - start]);
			} else {
				logic.memory[0x3715 + i] = 64;
			}
		}

		loadProgress++;
		canvas.repaint();

		// Sounds 0 to 7 get loop count 1 and group 0; sounds 8 to 14, the only ones selectTrack
		// returns, get loop count 0 and group 1.
		sound = new SoundManager();
		int[] loopCounts = { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
		int[] priorities = { 1, 0, 0, 2, 1, 3, 4, 1, 1, 1, 1, 1, 1, 1, 1 };
		int[] groups = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
		int maxPlaying = sound.getMaxPlaying();
		// With four simultaneous players, sounds 1 and 2 go to groups 2 and 3.
		if (maxPlaying == 4) {
			groups[1] = 2;
			groups[2] = 3;
		}
		String[] audioFiles;
		// Each name is split on commas and stored in the slot given by its number.
		String files = "s0.mid,s1.mid,s2.mid,s3.mid,s4.mid,s5.mid,s6.mid," + "s7.mid,s8.mid,s9.mid,s10.mid,s11.mid,s12.mid,s13.mid,s14.mid";
		audioFiles = new String[15];
		int pos = 0;
		int ptr = 0;
		if (files.length() > 0) {
			do {
				ptr = files.indexOf(",", pos);
				if (ptr < 0)
					ptr = files.length();

				String file = files.substring(pos, ptr);
				// the number after the first letter selects the slot
				int idx = file.charAt(1) - 48;
				// A second digit before the dot makes a two-digit slot: "s10.mid" gives 1 * 10 + 0
				// = 10.
				if (file.charAt(2) != '.')
					idx = idx * 10 + (file.charAt(2) - 48);

				audioFiles[idx] = "/" + file;

				pos = ptr + 1;
			} while (pos < files.length());
		}

		try {
			sound.load(audioFiles, groups, priorities, loopCounts, null);
		} catch (Exception e) {
		}

		// Keeps adding the reported count to the progress until getSoundCount returns 0.
		while (true) {
			int soundCount;
			try {
				soundCount = sound.getSoundCount();
				if (soundCount == 0)
					break;
				loadProgress += soundCount;
				canvas.repaint();
			} catch (Exception e) {
			}
		}
		// Applies the saved mute flag once the sounds are loaded.
		sound.setMute(saveData[1] != 0, null);
		try {
			// Each image adds one step to the progress; a missing image stops the rest of the
			// image loading.
			for (int i = 0; i < 6; i++) {
				images[i] = Image.createImage("/" + imageNames[i] + ".png");
				loadProgress++;
				canvas.repaint();
			}
			String[] introFrameNames = { "/m1.png", "/m2.png", "/m3.png" };
			for (int i = 0; i < introFrameNames.length; i++) {
				introFrames[i] = Image.createImage(introFrameNames[i]);
				loadProgress++;
				canvas.repaint();
			}
			// Slot 3 repeats frame 1 so the intro cycles 0, 1, 2, 1.
			introFrames[3] = introFrames[1];
		} catch (Exception ex) {
			/* ignore missing images */ }
		// Sets the progress to its full value of 27 whatever the steps added up to.
		loadProgress = 26 + 1;
	}
}
