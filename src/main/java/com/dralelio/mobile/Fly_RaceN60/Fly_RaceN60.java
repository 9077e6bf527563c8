/*
 * Runs a racing game's menus on MIDP: a main menu canvas with a splash image, about and help text
 * forms, a setup form and a results canvas, while the race itself is handed to raceScreen.start.
 * The constructor loads four best-lap values from the record store "fly_race" and the sound,
 * difficulty and player name from "fly_race_setup", keeping defaults when a store is empty or
 * cannot be read. A finished level reports back through enterLevel, which persists a better lap
 * through saveBestLap and can show the result canvas. The same canvas also lists every level's
 * best lap. The MIDlet is published in the static field instance before the other screens are
 * built, and soundOn, difficulty and playerName are public shared settings.
 */
package com.dralelio.mobile.Fly_RaceN60;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Localizer;
import unnamed.LevelScreen;
import unnamed.RaceScreen;

public class Fly_RaceN60 extends MIDlet implements CommandListener {
	public Localizer localizer = Localizer.getInstance();
	private Image splashImage;
	private MainMenuScreen mainMenu = new MainMenuScreen();
	private Form aboutForm = new Form(localizer.getString("button.about"));
	private Form helpForm = new Form(localizer.getString("button.help"));

	/**
	 * Draws either the best-lap table for every level or the result of one finished level, chosen
	 * by bestMode; showBest or showLevel must run before it is shown so that the mode and the
	 * commands match.
	 */
	public class HighScoreScreen extends Canvas {

		private boolean bestMode = true;
		private Command okCommand = new Command(localizer.getString("button.ok"), Command.BACK, 1);
		private Command backCommand = new Command(localizer.getString("button.back"), Command.BACK, 1);
		private Command clearCommand = new Command("Clear", Command.SCREEN, 1);

		public void paint(Graphics g) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0, 0, 0);
			g.setClip(0, 0, getWidth(), getHeight());

			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(0x8f8f8f);
			// A darker rectangle three pixels behind the light panel at (2,2) makes a drop shadow;
			// both are width-6 by height-6.
			g.fillRect(5, 5, getWidth() - 6, getHeight() - 6);
			g.setColor(0xcfcfcf);
			g.fillRect(2, 2, getWidth() - 6, getHeight() - 6);

			g.setColor(0x2f2f2f);
			g.drawRect(2, 2, getWidth() - 6, getHeight() - 6);

			g.setColor(0);
			if (bestMode) {
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM));
				g.drawString(localizer.getString("text.bestlaps"), getWidth() / 2, 7,
						Graphics.TOP | Graphics.HCENTER);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
						Font.SIZE_SMALL));
				// Row i sits at y = 30 + 16*i, so the four rows fall at 30, 46, 62 and 78; a value
				// of 0 or below, as after a reset or the last level's -1 default, prints the
				// dashed placeholder.
				for (int i = 0; i < bestLaps.length; i++) {
					g
							.drawString(levelScreen.levelData[1][i], 15, 25 + i * 16
									+ 5, Graphics.LEFT | Graphics.TOP);
					if (bestLaps[i] > 0)
						g.drawString(raceScreen.formatTime(bestLaps[i]), getWidth()
								- 25, 25 + i * 16 + 5, Graphics.RIGHT
								| Graphics.TOP);
					else
						g.drawString("-:--.-", getWidth() - 25,
								25 + i * 16 + 5, Graphics.RIGHT | Graphics.TOP);
				}
			} else {// Level mode
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM));
				g.drawString(localizer.getString("text.level") + "   "
						+ levelScreen.levelData[1][levelIndex] + " ", getWidth() / 2,
						7, Graphics.TOP | Graphics.HCENTER);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
						Font.SIZE_SMALL));
				g.drawString(localizer.getString("text.racetime"), 15, 30, Graphics.LEFT
						| Graphics.TOP);
				g.drawString(raceScreen.formatTime(raceTime), getWidth() - 25, 30,
						Graphics.RIGHT | Graphics.TOP);
				g.drawString(localizer.getString("text.bestlap"), 15, 46, Graphics.LEFT
						| Graphics.TOP);
				g.drawString(raceScreen.formatTime(bestLap), getWidth() - 25, 46,
						Graphics.RIGHT | Graphics.TOP);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM));
				// This holds right after enterLevel stored this lap as the new best, or when the
				// lap ties the stored best, so the message marks a record.
				if (bestLap == bestLaps[levelIndex])
					g.drawString(localizer.getString("text.bestresult"), getWidth() / 2,
							66, Graphics.HCENTER | Graphics.TOP);
			}
		}

		/**
		 * All three commands are removed first, ignoring failures, so repeated calls never stack
		 * commands; this mode then offers Back and Clear.
		 */
		public void showBest() {
			bestMode = true;
			try {
				this.removeCommand(okCommand);
			} catch (Exception e) {
			}
			try {
				this.removeCommand(backCommand);
			} catch (Exception e) {
			}
			try {
				this.removeCommand(clearCommand);
			} catch (Exception e) {
			}
			this.addCommand(backCommand);
			this.addCommand(clearCommand);
		}

		/**
		 * Result mode offers only OK, which is a BACK-type command and so returns to the main menu
		 * through the MIDlet's listener.
		 */
		public void showLevel() {
			bestMode = false;
			try {
				this.removeCommand(okCommand);
			} catch (Exception e) {
			}
			try {
				this.removeCommand(backCommand);
			} catch (Exception e) {
			}
			try {
				this.removeCommand(clearCommand);
			} catch (Exception e) {
			}
			this.addCommand(okCommand);
		}
	}

	private HighScoreScreen highScoreScreen = new HighScoreScreen();
	private RaceScreen raceScreen;
	private LevelScreen levelScreen;
	public boolean soundOn = true;
	public int difficulty = 0; // 0 - easy
	public String playerName = localizer.getString("text.player_4");
	/**
	 * Indexed by level; a value of 0 or below counts as no time recorded, both here and in
	 * enterLevel.
	 */
	private int bestLaps[] = { 0, 0, 0, 0 };
	private int bestLap = 0;
	private int levelIndex;
	private int raceTime;
	private RecordStore recordStore = null;

	public static Fly_RaceN60 instance;

	/**
	 * The in-memory array is updated first, then the whole array is rewritten as four big-endian
	 * ints (16 bytes) into record 1, adding the record when the store is empty; on a store error
	 * the memory value stays changed and the error is only printed.
	 */
	public void saveBestLap(int level, int bestLap) {
		bestLaps[level] = bestLap;
		try {
			recordStore = RecordStore.openRecordStore("fly_race", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream baos_dout = new DataOutputStream(baos);
			for (int i = 0; i < bestLaps.length; i++)
				baos_dout.writeInt(bestLaps[i]);
			byte bytes[] = baos.toByteArray();
			baos_dout.close();
			baos.close();
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			} else {
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	private Form clearForm;
	private SetupScreen setupScreen;

	public Fly_RaceN60() {
		System.gc();
		// Set before LevelScreen is built, since that constructor receives the instance.
		instance = this;
		this.levelScreen = new LevelScreen(instance);
		// These defaults remain when the store is empty or cannot be read: 0 for each level but
		// the last, which gets -1.
		for (int i = 0; i < bestLaps.length; i++)
			bestLaps[i] = 0;
		bestLaps[bestLaps.length - 1] = -1;
		try {
			recordStore = RecordStore.openRecordStore("fly_race", true);
			if (recordStore.getNumRecords() > 0) {
				byte bytes[] = null;
				ByteArrayInputStream bais;
				DataInputStream bais_din;
				bytes = recordStore.getRecord(1);
				bais = new ByteArrayInputStream(bytes);
				bais_din = new DataInputStream(bais);
				// If reading stops early, the values already read stay and the rest keep their
				// defaults.
				for (int i = 0; i < bestLaps.length; i++)
					bestLaps[i] = bais_din.readInt();
				bais_din.close();
				bais.close();
			}
			recordStore.closeRecordStore();

		} catch (Exception e) {
			System.out.println("Error RS");
		}
		try {
			recordStore = RecordStore.openRecordStore("fly_race_setup", true);
			if (recordStore.getNumRecords() > 0) {
				byte bytes[] = null;
				ByteArrayInputStream bais;
				DataInputStream bais_din;
				bytes = recordStore.getRecord(1);
				bais = new ByteArrayInputStream(bytes);
				bais_din = new DataInputStream(bais);
				// The setup record is 10 bytes: a sound flag, the difficulty, then an 8-byte
				// space-padded name; any nonzero difficulty byte maps to 1.
				bytes = new byte[10];
				bais_din.readFully(bytes);
				if (bytes[0] == 0)
					soundOn = false;
				else
					soundOn = true;
				if (bytes[1] == 0)
					difficulty = 0;
				else
					difficulty = 1;
				playerName = new String(bytes, 2, 8);
				// trim drops the padding spaces and any zero bytes left when the saved name took
				// fewer than 8 bytes.
				playerName = playerName.trim();
				bais_din.close();
				bais.close();
			}
			recordStore.closeRecordStore();

		} catch (Exception e) {
			System.out.println("Error RS Setup");
		}

		try {
			this.splashImage = Image.createImage("/splash.png");
		} catch (Exception ioe) {
			System.out.println(ioe);
		}

		highScoreScreen.setCommandListener(this);
		aboutForm.append(localizer.getString("abouttext"));
		aboutForm.addCommand(new Command(localizer.getString("button.back"),
				Command.BACK, 1));
		aboutForm.setCommandListener(this);
		helpForm.append(localizer.getString("helptext"));
		helpForm.addCommand(new Command(localizer.getString("button.back"), Command.BACK,
				1));
		helpForm.setCommandListener(this);
		// Confirmation opened by Clear; its OK and Back are handled by the MIDlet's own
		// commandAction.
		clearForm = new Form("");
		clearForm.append(localizer.getString("text.clearresult"));
		clearForm.addCommand(new Command(localizer.getString("button.ok"),
				Command.OK, 1));
		clearForm.addCommand(new Command(localizer.getString("button.back"),
				Command.BACK, 2));
		clearForm.setCommandListener(this);
		setupScreen = new SetupScreen();
		raceScreen = new RaceScreen(this);
		System.gc();

	}

	public void startRace(int level, int time, int bestLap, int bestTime) {
		// The race is set up with the level and timing values before it becomes the current
		// screen.
		raceScreen.start(level, time, bestLap, bestTime);
		Display.getDisplay(instance).setCurrent(raceScreen);
	}

	public void showMainMenu() {
		Display.getDisplay(this).setCurrent(mainMenu);
		mainMenu.repaint();
	}

	public void startApp() {
		showMainMenu();
	}

	public void pauseApp() {
	}

	/**
	 * Keeps the result for the level-mode canvas and saves the lap when it beats the stored best
	 * or nothing is stored yet. Example: stored 0 and lap 5230 saves 5230; a later lap 5400 does
	 * not, as it is larger and the stored value is positive. With showResult false the screen does
	 * not change.
	 */
	public void enterLevel(int levelIndex, int raceTime, int bestLap,
			boolean showResult) {
		this.levelIndex = levelIndex;
		this.raceTime = raceTime;
		this.bestLap = bestLap;
		if (bestLap < bestLaps[levelIndex] || bestLaps[levelIndex] <= 0)
			saveBestLap(levelIndex, bestLap);
		if (showResult) {
			highScoreScreen.showLevel();
			Display.getDisplay(this).setCurrent(highScoreScreen);
		}
	}

	public int bestLapOf(int level) {
		// A level outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return bestLaps[level];
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Its items are rebuilt by build on each visit and deleted on both OK and Back, so the form
	 * never holds two copies of the fields.
	 */
	public class SetupScreen extends Form implements CommandListener {
		public TextField playerField;
		public ChoiceGroup difficultyGroup;
		public ChoiceGroup soundGroup;

		public SetupScreen() {
			super(localizer.getString("button.setupgame"));
			addCommand(new Command(localizer.getString("button.ok"), Command.OK,
					1));
			addCommand(new Command(localizer.getString("button.back"), Command.BACK,
					2));
			setCommandListener(this);
		}

		public void build() {
			// At most 8 characters, matching the 8 name bytes of the setup record.
			playerField = new TextField(localizer.getString("label.playername"),
					playerName, 8, TextField.ANY);
			difficultyGroup = new ChoiceGroup(
					localizer.getString("label.difficulty"), ChoiceGroup.EXCLUSIVE);
			difficultyGroup.append(localizer.getString("label.easy"), null);
			difficultyGroup.append(localizer.getString("label.hard"), null);
			if (difficulty == 0) {
				difficultyGroup.setSelectedIndex(0, true);
				difficultyGroup.setSelectedIndex(1, false);
			} else {
				difficultyGroup.setSelectedIndex(0, false);
				difficultyGroup.setSelectedIndex(1, true);
			}
			soundGroup = new ChoiceGroup(localizer.getString("label.sound"),
					ChoiceGroup.EXCLUSIVE);
			soundGroup.append(localizer.getString("label.on"), null);
			soundGroup.append(localizer.getString("label.off"), null);
			if (soundOn) {
				soundGroup.setSelectedIndex(0, true);
				soundGroup.setSelectedIndex(1, false);
			} else {
				soundGroup.setSelectedIndex(0, false);
				soundGroup.setSelectedIndex(1, true);
			}
			this.append(playerField);
			this.append(difficultyGroup);
			this.append(soundGroup);
		}

		/**
		 * Back drops the edits without reading the fields; OK stores them.
		 */
		public void commandAction(Command c, Displayable d) {
			if (c.getCommandType() == Command.BACK) {
				while (size() > 0)
					delete(0);
				Display.getDisplay(instance).setCurrent(mainMenu);
			}
			if (c.getCommandType() == Command.OK) {
				try {
					recordStore = RecordStore.openRecordStore("fly_race_setup",
							true);
					byte[] bytes = new byte[10];
					soundOn = (soundGroup.getSelectedIndex() == 0);
					// Index 0 is easy and 1 is hard, the same values difficulty and the setup
					// record use.
					difficulty = difficultyGroup.getSelectedIndex();
					playerName = playerField.getString().trim();
					// An empty name falls back to the default player name instead of being saved
					// blank.
					if (playerName.length() == 0)
						playerName = localizer.getString("text.player_4");
					ByteArrayOutputStream baos;
					DataOutputStream baos_dout;
					if (soundOn)
						bytes[0] = 1;
					else
						bytes[0] = 0;
					bytes[1] = (byte) difficulty;
					String name = playerName.trim();
					// Pads to 8 characters, so "Max" becomes "Max" plus five spaces and fills all
					// 8 name bytes.
					while (name.length() < 8)
						name = name + " ";
					byte[] nameBytes = name.getBytes();
					// A character may take more than one byte: whole characters are dropped from
					// the end until the name fits its 8 bytes.
					while (nameBytes.length > 8) {
						name = name.substring(0, name.length() - 1);
						nameBytes = name.getBytes();
					}
					for (int i = 0; i < nameBytes.length; i++)
						bytes[i + 2] = nameBytes[i]; // 2+8
					baos = new ByteArrayOutputStream();
					baos_dout = new DataOutputStream(baos);
					for (int i = 0; i < bytes.length; i++)
						baos_dout.writeByte(bytes[i]);
					byte content[] = baos.toByteArray();
					baos_dout.close();
					baos.close();
					if (recordStore.getNumRecords() > 0) {
						recordStore.setRecord(1, content, 0, content.length);
					} else {
						recordStore.addRecord(content, 0, content.length);
					}
					recordStore.closeRecordStore();
				} catch (Exception e) {
					System.out.println(e.toString());
					// The close is tried again after a failure so the store is not left open;
					// errors from this close are ignored.
					try {
						recordStore.closeRecordStore();
					} catch (Exception closeError) {
					}
				}
				while (size() > 0)
					delete(0);
				Display.getDisplay(instance).setCurrent(mainMenu);
			}
		}
	}

	/**
	 * Shared by the result canvas and the about, help and clear forms, so commands are told apart
	 * by type: BACK returns to the menu, SCREEN (Clear) opens the confirm form, and OK, which only
	 * the clear form has, resets every level and returns to the best-lap table.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) {
			Display.getDisplay(this).setCurrent(mainMenu);
		}
		if (c.getCommandType() == Command.SCREEN) {
			Display.getDisplay(this).setCurrent(clearForm);
		}
		if (c.getCommandType() == Command.OK) {
			// Each level but the last is reset to 0 and the last to -1, the same defaults as in
			// the constructor; each call rewrites the whole store.
			for (int i = 0; i < bestLaps.length - 1; i++)
				saveBestLap(i, 0);
			saveBestLap(bestLaps.length - 1, -1);
			Display.getDisplay(this).setCurrent(highScoreScreen);
		}
	}

	/**
	 * Every command has type OK, with priorities putting start first and about last, so
	 * commandAction matches commands by identity rather than type.
	 */
	public class MainMenuScreen extends Canvas implements CommandListener {
		public Command aboutCommand = new Command(localizer
				.getString("button.about"), Command.OK, 6);
		public Command helpCommand = new Command(localizer.getString("button.help"),
				Command.OK, 5);
		public Command highScoreCommand = new Command(localizer
				.getString("button.highscore"), Command.OK, 4);
		public Command startCommand = new Command(localizer
				.getString("button.start"), Command.OK, 1);
		// never assigned, so the sound toggle branches below are not reached
		public Command soundOnCommand;
		public Command soundOffCommand;
		public Command setupCommand = new Command(localizer
				.getString("button.setupgame"), Command.OK, 3);

		public MainMenuScreen() {
			addCommand(startCommand);
			addCommand(aboutCommand);
			addCommand(helpCommand);
			addCommand(highScoreCommand);
			addCommand(setupCommand);
			setCommandListener(this);
		}

		public void paint(Graphics g) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0, 0, 0);
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		public void commandAction(Command c, Displayable d) {
			if (c == helpCommand) {
				Display.getDisplay(instance).setCurrent(helpForm);
				return;
			}
			if (c == aboutCommand) {
				Display.getDisplay(instance).setCurrent(aboutForm);
				return;
			}
			if (c == startCommand) {
				Display.getDisplay(instance).setCurrent(levelScreen);
				return;
			}
			if (c == soundOffCommand) {
				soundOn = false;
				this.removeCommand(soundOffCommand);
				this.addCommand(soundOnCommand);
				return;
			}
			if (c == soundOnCommand) {
				soundOn = true;
				this.removeCommand(soundOnCommand);
				this.addCommand(soundOffCommand);
				return;
			}
			if (c == highScoreCommand) {
				highScoreScreen.showBest();
				Display.getDisplay(instance).setCurrent(highScoreScreen);
				return;
			}
			if (c == setupCommand) {
				// build fills the items from the current settings, so it must run before the form
				// is shown.
				setupScreen.build();
				Display.getDisplay(instance).setCurrent(setupScreen);
				return;
			}

		}
	};
}
