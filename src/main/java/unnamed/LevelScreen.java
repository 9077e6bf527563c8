package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.dralelio.mobile.Fly_RaceN60.Fly_RaceN60;

public class LevelScreen extends List implements CommandListener {
	/**
	 * Row 0 holds each level's course, one stretch a character: L bends left, R bends right, any
	 * other runs straight. Every course has as many L as R, so it ends where it began. Row 1
	 * holds the level names.
	 */
	public static String[][] levelData = {
			{ "SSSLSSRSSSRSSLSS", "SSLLSSRRRRSSLLSS", "SSRSLSRSLSRRSLLS",
					"SLRLRSLLRRSRLRLS" },
			{ "Valley", "Canyon", "Coast", "Summit" } };
	private Fly_RaceN60 midlet;

	public LevelScreen(Fly_RaceN60 midlet) {
		super(midlet.localizer.getString("text.level"), List.IMPLICIT, levelData[1], null);
		this.midlet = midlet;
		addCommand(new Command(midlet.localizer.getString("button.back"), Command.BACK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == SELECT_COMMAND)
			midlet.startRace(getSelectedIndex(), 0, midlet.bestLapOf(getSelectedIndex()), 0);
		else
			midlet.showMainMenu();
	}
}
