/*
 * The tests boot the MIDlet once in a headless MicroEmulator and then drive it through shared
 * static helpers. Keys, paints and screen checks run on the emulator's event thread through
 * serially, and open resets the menu to its language screen before each key sequence. All tests
 * share one MIDlet and the saved GameSettings, so they run in name order: a test relies on what
 * earlier ones left behind, such as the difficulty, and test13 must come last because it ends the
 * MIDlet.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starts the MIDlet in MicroEmulator once and drives its screens with keys, one test a job. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Key codes as this emulated device reports them; Race gives up the race on BACK's -6.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SELECT = -7;

	@BeforeClass
	public static void start() throws Exception {
		// The system class loader makes the Rally class the test reads the same one the emulator
		// runs, so getInstance sees the live MIDlet.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "Rally" });
		// Waits up to 100 × 100 ms = 10 s for the first MenuScreen, without failing here if it
		// never appears.
		for (int i = 0; i < 100 && !(Rally.getInstance() != null && current() instanceof MenuScreen); i++)
			Thread.sleep(100);
	}

	static Displayable current() {
		return Display.getDisplay(Rally.getInstance()).getCurrent();
	}

	/** Runs the code on the host's event thread, in turn with its key, paint and screen events. */
	static void serially(final Runnable code) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The latch is released in finally, so an exception in code still frees the waiting test;
		// the exception itself stays on the event thread.
		Display.getDisplay(Rally.getInstance()).callSerially(() -> {
			try {
				code.run();
			} finally {
				done.countDown();
			}
		});
		// Fails the test if the event thread has not run the code within 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** Presses the keys on whatever screen is current, and returns the menu that is shown then. */
	static MenuScreen press(int... keys) throws InterruptedException {
		for (int key : keys)
			serially(() -> {
				if (current() instanceof Race)
					((Race) current()).keyPressed(key);
				else
					((MenuScreen) current()).keyPressed(key);
			});
		// An empty call queued last gives any screen change the keys caused a turn on the event
		// thread before current() is read.
		serially(() -> { });
		// Returns null while a Race is showing.
		return current() instanceof MenuScreen ? (MenuScreen) current() : null;
	}

	/** Shows a new menu, as Rally does, from its language menu. */
	static MenuScreen open(int... keys) throws InterruptedException {
		// finishRace sets this flag, and clearing it keeps the new menu from resuming the career
		// screens a finished race left behind.
		Rally.getInstance().resumeCareerMenu = false;
		Display.getDisplay(Rally.getInstance()).setCurrent(new MenuScreen());
		return press(keys);
	}

	/** Paints the menu into an Image and keeps the strings and images that it draws. */
	static class Shot extends Graphics {
		/**
		 * A 240×320 image, the size of the emulated screen, so paint draws real pixels while the
		 * overrides record strings, one per line, and images in drawing order.
		 */
		Graphics image = Image.createImage(240, 320).getGraphics();
		String text = "";
		Vector images = new Vector();

		Shot(MenuScreen screen) throws InterruptedException {
			// Painting on the event thread keeps it from interleaving with key handling.
			serially(() -> screen.paint(this));
		}

		public void setColor(int rgb) { image.setColor(rgb); }
		public void setFont(Font font) { image.setFont(font); }
		public void fillRect(int x, int y, int w, int h) { image.fillRect(x, y, w, h); }
		public void drawRect(int x, int y, int w, int h) { image.drawRect(x, y, w, h); }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { image.drawRoundRect(x, y, w, h, aw, ah); }
		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) { image.drawRGB(rgb, offset, scan, x, y, w, h, alpha); }
		public void drawImage(Image img, int x, int y, int anchor) { images.addElement(img); image.drawImage(img, x, y, anchor); }
		public void drawString(String s, int x, int y, int anchor) { text += s + "\n"; image.drawString(s, x, y, anchor); }
	}

	@Test
	public void test01StartsOnLanguageMenu() throws Exception {
		MenuScreen screen = (MenuScreen) current();
		assertTrue(screen.languageMenuOpen);
		assertTrue(new Shot(screen).text.startsWith("Language\nEnglish\n"));
	}

	@Test
	public void test02EachLanguageLoadsItsLabels() throws Exception {
		// The language files follow languageSuffixes order, and DOWN pressed i times selects
		// language i.
		for (int i = 0; i < 7; i++) {
			InputStream in = getClass().getResourceAsStream("/text" + Rally.getInstance().languageSuffixes[i] + ".txt");
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			String text = new String(bytes, "UTF-8");
			assertEquals('\ufeff', text.charAt(0));
			assertEquals('_', text.charAt(text.length() - 1));
			String[] file = text.substring(1, text.length() - 1).split("_", -1);
			assertEquals(114, file.length);
			MenuScreen screen = open();
			for (int down = 0; down < i; down++)
				press(DOWN);
			press(FIRE);
			assertEquals(i, Rally.getInstance().language);
			assertArrayEquals(file, Arrays.copyOf(screen.labels, 114));
			assertTrue(screen.soundMenuOpen);
			assertTrue(new Shot(screen).text.startsWith(file[5] + "\n" + file[6] + "\n" + file[7]));
		}
	}

	@Test
	public void test03SoundMenuStartsMusicOnlyWhenOn() throws Exception {
		// FIRE picks English, and DOWN then FIRE takes the second sound choice, which leaves the
		// music off; open(FIRE, FIRE) takes the first choice, which starts it.
		assertTrue(open(FIRE, DOWN, FIRE).mainMenuOpen);
		assertFalse(Rally.getInstance().soundEnabled);
		assertNull(Rally.getInstance().player);
		open(FIRE, FIRE);
		Player first = Rally.getInstance().player;
		assertEquals(Player.STARTED, first.getState());
		assertNotNull(Rally.getInstance().volumeControl);
		open(FIRE, FIRE);
		// The second start must close the earlier player before it starts a new one.
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, Rally.getInstance().player.getState());
	}

	@Test
	public void test04MainMenuOpensEachScreen() throws Exception {
		MenuScreen screen = open(FIRE, FIRE);
		assertTrue(new Shot(screen).text.startsWith(screen.labels[8] + "\n" + screen.labels[0]));
		press(FIRE);
		assertTrue(screen.gameSectionOpen && screen.gameSubmenuOpen);
		press(BACK, DOWN, DOWN, FIRE);
		assertTrue(screen.settingsOpen && !screen.mainMenuOpen);
		assertTrue(new Shot(screen).text.startsWith(screen.labels[2] + "\n" + screen.labels[15]));
		press(BACK, DOWN, FIRE);
		assertTrue(screen.optionsOpen);
		assertTrue(new Shot(screen).text.startsWith(screen.labels[3] + "\n" + screen.labels[64]));
	}

	@Test
	public void test05NewGameResetsNamesAndPicksDifficulty() throws Exception {
		// The marked bytes let the test check that a new game keeps bytes 0 and 1, resets the
		// track to 0 and the difficulty to 3.
		GameSettings settings = GameSettings.getInstance();
		settings.data[0] = 7;
		settings.data[1] = 8;
		settings.data[2] = 2;
		settings.data[26] = 1;
		MenuScreen screen = open(FIRE, FIRE, FIRE, FIRE);
		assertTrue(screen.nameEditing);
		assertEquals(7, settings.data[0]);
		assertEquals(8, settings.data[1]);
		assertEquals(0, settings.data[2]);
		assertEquals(3, settings.data[26]);
		// A new GameSettings reads the record store rather than the shared instance, so this
		// proves the reset was saved.
		assertEquals(0, new GameSettings().data[2]);
		press(DOWN, DOWN, UP, RIGHT, UP, RIGHT, RIGHT, DOWN, DOWN, DOWN, LEFT, LEFT, LEFT, DOWN);
		assertEquals("cad", screen.playerName);
		for (int i = 0; i < 26; i++)
			press(DOWN);
		assertEquals("zad", screen.playerName);
		press(SELECT);
		assertEquals("zad", new String(new GameSettings().data, 29, 3));
		assertTrue(screen.difficultyMenuOpen);
		press(DOWN, DOWN, UP, FIRE);
		assertEquals(2, settings.data[26]);
		String shown = new Shot(screen).text;
		assertTrue(shown, shown.startsWith(screen.labels[26] + " 2\n1." + screen.labels[108]));
	}

	@Test
	public void test06ContinueStartsTheCareerRace() throws Exception {
		GameSettings.getInstance().data[2] = 1;
		MenuScreen screen = open(FIRE, FIRE, FIRE, DOWN, FIRE);
		assertFalse(screen.difficultyMenuOpen || screen.nameEditing);
		press(SELECT);
		assertTrue(current() instanceof Race);
		assertFalse(Rally.getInstance().quickRace);
		assertEquals(1, Rally.getInstance().trackIndex);
	}

	@Test
	public void test07QuickRaceRunsTrackZero() throws Exception {
		// A quick race always runs track 0 and must leave the career track byte unchanged.
		GameSettings.getInstance().data[2] = 1;
		open(FIRE, FIRE, DOWN, FIRE);
		assertTrue(current() instanceof Race);
		assertEquals(0, Rally.getInstance().trackIndex);
		// Ten UP presses reach Race.STEPS and end the race.
		MenuScreen screen = press(UP, UP, UP, UP, UP, UP, UP, UP, UP, UP);
		assertTrue(screen.resultScreenOpen);
		assertEquals(1, GameSettings.getInstance().data[2]);
		assertFalse(Rally.getInstance().gameOver);
	}

	@Test
	public void test08CareerRacesShowResultsAndEndInGameOver() throws Exception {
		GameSettings.getInstance().data[2] = 0;
		MenuScreen screen = open(FIRE, FIRE, FIRE, DOWN, FIRE);
		for (int race = 1; race <= 3; race++) {
			// The ten FIREs finish at once: at difficulty 2 a rival needs at least 12000 / 3 =
			// 4000 ms, so place is 0 and the gold image is drawn.
			screen = press(SELECT, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
			assertTrue(screen.gameSectionOpen && screen.resultScreenOpen && !screen.helpScreenOpen);
			Shot shot = new Shot(screen);
			assertTrue(shot.text.startsWith(screen.labels[37] + "\n" + screen.labels[38] + " " + screen.labels[39] + "\n"));
			assertTrue(shot.images.contains(screen.goldImage));
			// race % 3 follows the wrap: after race 3 the track is back to 0 and the next screen
			// shows "Game over".
			assertEquals(race % 3, GameSettings.getInstance().data[2]);
			assertEquals(race % 3, new GameSettings().data[2]);
			press(DOWN);
			assertTrue(new Shot(screen).text.startsWith(race < 3 ? screen.labels[47] + "\n" + screen.labels[48] : "Game over\n"));
			press(SELECT);
			assertFalse(screen.resultScreenOpen);
		}
		press(BACK);
		assertTrue(screen.mainMenuOpen);
		assertFalse(Rally.getInstance().resumeCareerMenu);
	}

	@Test
	public void test09GivingUpOpensHelp() throws Exception {
		// BACK in the race gives up, and Race then reports place 2 and asks for help.
		MenuScreen screen = open(FIRE, FIRE, DOWN, FIRE, BACK);
		assertTrue(screen.helpScreenOpen);
		assertEquals(2, Rally.getInstance().place);
		assertTrue(new Shot(screen).text.startsWith(screen.labels[53] + "\n" + screen.labels[54]));
	}

	@Test
	public void test10Settings() throws Exception {
		Rally rally = Rally.getInstance();
		// Volume starts at 60 and moves 20 per press within 0..100: three RIGHT presses end at 100
		// and six LEFT presses at 0. After key 49 a RIGHT leaves 0; after key 51 one RIGHT moves
		// it to 20.
		MenuScreen screen = open(FIRE, FIRE, DOWN, DOWN, FIRE, LEFT, FIRE);
		assertTrue(screen.mainMenuOpen);
		assertFalse(rally.basicDetails || rally.extraDetails || rally.fullDetails);
		press(FIRE, LEFT, BACK);
		assertTrue(rally.basicDetails && !rally.extraDetails && !rally.fullDetails);
		press(FIRE, DOWN, RIGHT, RIGHT, RIGHT);
		assertEquals(100, rally.volume);
		press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
		assertEquals(0, rally.volume);
		press(49, RIGHT);
		assertEquals(0, rally.volume);
		press(51, RIGHT, DOWN, RIGHT);
		assertEquals(20, rally.volume);
		assertEquals(1, rally.switchSetting);
		assertTrue(new Shot(screen).text.contains(screen.labels[31] + ": " + screen.labels[7]));
		press(DOWN, FIRE, DOWN, DOWN, DOWN, UP);
		assertTrue(screen.scrollMode);
		assertEquals(2, screen.scrollOffset);
		assertTrue(new Shot(screen).text.startsWith(screen.labels[32] + "\n" + screen.labels[85] + "\n"));
		press(BACK);
		assertTrue(screen.settingsOpen && !screen.scrollMode);
		press(BACK);
		assertTrue(screen.mainMenuOpen);
	}

	@Test
	public void test11ControlsSetTheScheme() throws Exception {
		Rally rally = Rally.getInstance();
		// The final DOWN press lands on the alternate scheme of control mode 2, and SELECT applies
		// it.
		open(FIRE, FIRE, UP, UP, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
		assertTrue(rally.controlMode == 2 && rally.controlAlternate && !rally.controlInverted);
		press(FIRE, UP, UP, UP, UP, UP, UP, FIRE);
		assertTrue(rally.controlMode == 2 && !rally.controlAlternate && !rally.controlInverted);
		press(FIRE, DOWN, FIRE);
		assertEquals(3, rally.controlMode);
		press(FIRE, UP, BACK);
		assertEquals(2, rally.controlMode);
	}

	@Test
	public void test12SoundKeysAndCareerBackKey() throws Exception {
		// Key 49 on the sound menu leaves the music off and key 51 starts it, as the asserts show.
		MenuScreen screen = open(49);
		assertFalse(Rally.getInstance().soundEnabled);
		assertNull(Rally.getInstance().player);
		press(51);
		assertEquals(Player.STARTED, Rally.getInstance().player.getState());
		press(FIRE, FIRE, FIRE, DOWN, FIRE, BACK);
		assertTrue(screen.nameEditing);
		press(BACK);
		assertTrue(screen.gameSubmenuOpen);
		press(BACK);
		assertTrue(screen.mainMenuOpen);
	}

	@Test
	public void test13ExitEndsTheMidlet() throws Exception {
		// Exit goes through Rally.quit, which stops the sound and ends the MIDlet, so the emulator
		// no longer reports it as the current MIDlet.
		open(FIRE, FIRE, UP).keyPressed(FIRE);
		assertNotSame(Rally.getInstance(), org.microemu.MIDletBridge.getCurrentMIDlet());
		assertNull(Rally.getInstance().player);
	}
}
