/*
 * Runs the MIDlet in headless MicroEmulator, booted on the first @Before and kept in static
 * fields, so every test shares one MIDlet, display and in-memory record store. Each test then
 * starts from the main menu. Tests act through the current screen's commands, selections and game
 * keys, and use waitFor to reach the expected screen. They call step directly to fast-forward a
 * race without waiting in real time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import com.dralelio.mobile.Fly_RaceN60.Fly_RaceN60;

/**
 * Drives the game in MicroEmulator, started once in this JVM, as a user does: through the
 * current screen's commands and keys.
 */
public class GameTest {
	private static Fly_RaceN60 midlet;
	private static DisplayAccess display;
	private static Displayable firstScreen;

	@Before
	public void showMainMenu() throws Exception {
		if (midlet == null) {
			// --rms memory keeps saved records in memory for this JVM only; --appclassloader
			// system loads the MIDlet with this test's class loader, so the casts to its screen
			// classes hold.
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
					"system", Fly_RaceN60.class.getName() });
			midlet = Fly_RaceN60.instance;
			display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
			// Recorded once, so startShowsTheMainMenu checks the launch screen whichever test runs
			// first.
			firstScreen = waitFor(Displayable.class);
		}
		midlet.showMainMenu();
		waitFor(Fly_RaceN60.MainMenuScreen.class);
	}

	private Displayable waitFor(Class screen) throws InterruptedException {
		// A screen change may land later, so this polls up to 250 times at 20 ms, about 5 s,
		// before failing.
		for (int i = 0; i < 250 && !screen.isInstance(display.getCurrent()); i++)
			Thread.sleep(20);
		assertTrue(screen.getName(), screen.isInstance(display.getCurrent()));
		return display.getCurrent();
	}

	/** Chooses the current screen's command with this label, as its soft key does. */
	private void choose(String label) {
		Enumeration e = display.getCurrentUI().getCommandsUI().elements();
		while (e.hasMoreElements()) {
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if (c.getLabel().equals(label)) {
				// Delivered through the display as a soft-key press would be, so the screen's own
				// listener runs.
				display.commandAction(c, display.getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	private String text(String key) {
		return midlet.localizer.getString(key);
	}

	private RaceScreen startLevel(int level) throws InterruptedException {
		choose(text("button.start"));
		List levels = (List) waitFor(LevelScreen.class);
		// The selection is set first because LevelScreen's listener reads getSelectedIndex when
		// SELECT_COMMAND arrives.
		levels.setSelectedIndex(level, true);
		display.commandAction(List.SELECT_COMMAND, levels);
		return (RaceScreen) waitFor(RaceScreen.class);
	}

	@Test
	public void startShowsTheMainMenu() {
		assertTrue(firstScreen instanceof Fly_RaceN60.MainMenuScreen);
	}

	@Test
	public void aboutAndHelpShowTheirTextAndGoBack() throws Exception {
		String[][] forms = { { "button.about", "abouttext" }, { "button.help", "helptext" } };
		for (int i = 0; i < forms.length; i++) {
			choose(text(forms[i][0]));
			Form form = (Form) waitFor(Form.class);
			assertEquals(text(forms[i][1]), ((StringItem) form.get(0)).getText());
			choose(text("button.back"));
			waitFor(Fly_RaceN60.MainMenuScreen.class);
		}
	}

	@Test
	public void setupStoresWhatANewStartReadsBack() throws Exception {
		choose(text("button.setupgame"));
		Fly_RaceN60.SetupScreen setup = (Fly_RaceN60.SetupScreen) waitFor(
				Fly_RaceN60.SetupScreen.class);
		setup.playerField.setString("Ann");
		setup.difficultyGroup.setSelectedIndex(1, true);
		setup.soundGroup.setSelectedIndex(1, true);
		choose(text("button.ok"));
		waitFor(Fly_RaceN60.MainMenuScreen.class);
		// A second MIDlet is built only to read back what it loads; instance is then pointed back
		// at the emulator's MIDlet, which the later steps drive.
		Fly_RaceN60 restarted = new Fly_RaceN60();
		Fly_RaceN60.instance = midlet;
		assertEquals("Ann", restarted.playerName);
		assertEquals(1, restarted.difficulty);
		assertEquals(false, restarted.soundOn);

		choose(text("button.setupgame"));
		setup = (Fly_RaceN60.SetupScreen) waitFor(Fly_RaceN60.SetupScreen.class);
		assertEquals("Ann", setup.playerField.getString());
		setup.playerField.setString("Bob");
		choose(text("button.back"));
		waitFor(Fly_RaceN60.MainMenuScreen.class);
		assertEquals("Ann", midlet.playerName);

		choose(text("button.setupgame"));
		setup = (Fly_RaceN60.SetupScreen) waitFor(Fly_RaceN60.SetupScreen.class);
		// A name of blanks is expected to be replaced by the text under text.player_4.
		setup.playerField.setString("  ");
		setup.soundGroup.setSelectedIndex(0, true);
		choose(text("button.ok"));
		waitFor(Fly_RaceN60.MainMenuScreen.class);
		assertEquals(text("text.player_4"), midlet.playerName);
		assertEquals(true, midlet.soundOn);
	}

	@Test
	public void highScoreListsLevelsAndClears() throws Exception {
		// Stores a result for level 2, so the list has an entry to paint and to clear.
		midlet.enterLevel(2, 60000, 19000, false);
		choose(text("button.highscore"));
		Displayable scores = waitFor(Fly_RaceN60.HighScoreScreen.class);
		((Fly_RaceN60.HighScoreScreen) scores).paint(Image.createImage(176, 208).getGraphics());
		// The Clear label is literal, not a localized text; it opens a confirming Form, where OK
		// clears and the second pass below backs out instead.
		choose("Clear");
		waitFor(Form.class);
		choose(text("button.ok"));
		waitFor(Fly_RaceN60.HighScoreScreen.class);
		for (int i = 0; i < LevelScreen.levelData[1].length; i++)
			assertTrue(midlet.bestLapOf(i) <= 0);
		choose("Clear");
		waitFor(Form.class);
		choose(text("button.back"));
		waitFor(Fly_RaceN60.MainMenuScreen.class);
	}

	@Test
	public void levelStartsItsRaceAndBackStoresNothingBeforeALap() throws Exception {
		choose(text("button.start"));
		assertEquals(4, ((List) waitFor(LevelScreen.class)).size());
		choose(text("button.back"));
		waitFor(Fly_RaceN60.MainMenuScreen.class);
		int stored = midlet.bestLapOf(3);
		startLevel(3);
		choose(text("button.back"));
		waitFor(Fly_RaceN60.MainMenuScreen.class);
		// Backing out before any lap is done is expected to leave the stored best lap unchanged.
		assertEquals(stored, midlet.bestLapOf(3));
	}

	@Test
	public void wholeRaceShowsTheResultAndStoresTheBestLap() throws Exception {
		RaceScreen race = startLevel(0);
		race.paint(Image.createImage(176, 208).getGraphics());
		// The race starts at 60 px/s and no keys are pressed, so each 1920 px lap takes 32 s and
		// three laps end by the 96th step; later steps return at once.
		for (int i = 0; i < 200; i++)
			race.step(1000);
		Displayable result = waitFor(Fly_RaceN60.HighScoreScreen.class);
		assertTrue(midlet.bestLapOf(0) > 0);
		((Fly_RaceN60.HighScoreScreen) result).paint(Image.createImage(176, 208).getGraphics());
		choose(text("button.ok"));
		waitFor(Fly_RaceN60.MainMenuScreen.class);
	}

	@Test
	public void backAfterALapStoresIt() throws Exception {
		// Seeds level 1 with a 999999 ms best lap that any flown lap beats; 40 s at 60 px/s covers
		// one 32 s lap before Back.
		midlet.enterLevel(1, 0, 999999, false);
		RaceScreen race = startLevel(1);
		for (int i = 0; i < 40; i++)
			race.step(1000);
		choose(text("button.back"));
		waitFor(Fly_RaceN60.MainMenuScreen.class);
		assertTrue(midlet.bestLapOf(1) < 999999);
	}

	@Test
	public void offTheLaneSlowsDownAndSpeedStaysInBounds() throws Exception {
		RaceScreen race = startLevel(2);
		display.keyPressed(race.getKeyCode(RaceScreen.LEFT));
		for (int i = 0; i < 20; i++)
			display.keyPressed(race.getKeyCode(RaceScreen.UP));
		// Key presses may reach the screen later, so this waits up to 2 s for the 20 UP presses to
		// hit the 240 cap.
		for (int i = 0; i < 100 && race.speed < 240; i++)
			Thread.sleep(20);
		assertEquals(240, race.speed);
		// With LEFT held, each one-second step moves x by 90 px, past even the wider 40 px
		// half-width, and every off-lane second takes 120 px/s off speed.
		race.step(1000);
		race.step(1000);
		assertTrue(race.x < -40);
		assertTrue(race.speed < 240);
		display.keyReleased(race.getKeyCode(RaceScreen.LEFT));
		for (int i = 0; i < 20; i++)
			display.keyPressed(race.getKeyCode(RaceScreen.DOWN));
		for (int i = 0; i < 100 && race.speed > 60; i++)
			Thread.sleep(20);
		assertEquals(60, race.speed);
		choose(text("button.back"));
	}

	@Test
	public void formatTime() {
		RaceScreen race = new RaceScreen(midlet);
		assertEquals("1:23.4", race.formatTime(83450));
		assertEquals("0:05.0", race.formatTime(5000));
	}
}
