/*
 * Runs a three-lap race over a course string. start resets the state and launches a thread whose
 * loop calls step with the real milliseconds elapsed, about every 40 ms, then repaints. step moves
 * the flyer from the held keys, slows it off the lane that laneAt derives from the course,
 * advances distance and counts laps. After the last lap it hands the time and best lap to
 * midlet.enterLevel. The thread field is the stop signal: run and step read it, and the finish or
 * Back clears it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

import com.dralelio.mobile.Fly_RaceN60.Fly_RaceN60;

public class RaceScreen extends Canvas implements Runnable, CommandListener {
	private static final int LAPS = 3;
	// Distances are in pixels flown, speeds in pixels a second.
	private static final int STRETCH = 120;
	private static final int BEND = 24;
	private static final int MIN_SPEED = 60;
	private static final int MAX_SPEED = 240;
	private static final int SPEED_STEP = 30;
	private static final int SIDE_SPEED = 90;
	private static final int OFF_LANE_SLOWDOWN = 120;

	private Fly_RaceN60 midlet;
	/**
	 * run loops only while this equals its own thread, so setting null, or a new start replacing
	 * it, ends the old loop.
	 */
	private volatile Thread thread;
	private String course;
	private int level;
	private int time;
	private int bestLap;
	private int bestTime;
	private int lap;
	private int lapStart;
	private int distance; // in this lap, thousandths of a pixel
	int x;
	int speed;
	private boolean left;
	private boolean right;
	/**
	 * The off-lane state at the last step, so the tone sounds once on leaving the lane, not on
	 * every step.
	 */
	private boolean offLane;

	public RaceScreen(Fly_RaceN60 midlet) {
		this.midlet = midlet;
		addCommand(new Command(midlet.localizer.getString("button.back"), Command.BACK, 1));
		setCommandListener(this);
	}

	public synchronized void start(int level, int time, int bestLap, int bestTime) {
		this.level = level;
		this.time = time;
		this.bestLap = bestLap;
		this.bestTime = bestTime;
		course = LevelScreen.levelData[0][level];
		lap = 1;
		lapStart = time;
		distance = 0;
		x = 0;
		speed = MIN_SPEED;
		left = right = offLane = false;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (thread == Thread.currentThread()) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
			long now = System.currentTimeMillis();
			step((int) (now - last));
			last = now;
			repaint();
		}
	}

	/**
	 * Advances the race by ms milliseconds of real time.
	 */
	synchronized void step(int ms) {
		if (thread == null)
			return;
		if (left)
			x -= SIDE_SPEED * ms / 1000;
		if (right)
			x += SIDE_SPEED * ms / 1000;
		x = Math.max(-getWidth() / 2, Math.min(getWidth() / 2, x));
		boolean off = Math.abs(x - laneAt(distance / 1000)) > halfWidth();
		if (off) {
			speed = Math.max(MIN_SPEED, speed - OFF_LANE_SLOWDOWN * ms / 1000);
			if (!offLane && midlet.soundOn)
				try {
					Manager.playTone(72, 100, 60);
				} catch (Throwable t) {
					// A phone without audio races on in silence.
				}
		}
		offLane = off;
		time += ms;
		// speed times ms gives thousandths of a pixel: 60 px/s over 40 ms adds 2400, that is 2.4
		// px, a fraction whole-pixel steps would lose.
		distance += speed * ms;
		// Every course is 16 stretches, so 1920 px, and a lap at MIN_SPEED takes 32 s.
		int lapLength = course.length() * STRETCH * 1000;
		// A while, not an if, lets one long step finish more than one lap; it stops once the race
		// has ended.
		while (thread != null && distance >= lapLength) {
			distance -= lapLength;
			// A bestTime of zero or less means no lap is recorded yet.
			if (bestTime <= 0 || time - lapStart < bestTime)
				bestTime = time - lapStart;
			lapStart = time;
			if (++lap > LAPS) {
				thread = null;
				midlet.enterLevel(level, time, bestTime, true);
			}
		}
	}

	private int halfWidth() {
		return midlet.difficulty == 0 ? 40 : 24;
	}

	/**
	 * The lane's sideways offset at a point of the lap; an L or R stretch bends it evenly along
	 * its length.
	 */
	private int laneAt(int position) {
		int length = course.length() * STRETCH;
		// The double modulo also wraps negative positions, which paint asks for on rows behind the
		// start: -20 in a 1920 px lap becomes 1900.
		position = (position % length + length) % length;
		int center = 0;
		// Adds each whole stretch before the position and the covered part of the current one;
		// position 400 on the first course is 40 px into stretch 3, an L, giving 0 - 24*40/120 =
		// -8.
		for (int i = 0; i <= position / STRETCH; i++) {
			int part = i < position / STRETCH ? STRETCH : position % STRETCH;
			if (course.charAt(i) == 'L')
				center -= BEND * part / STRETCH;
			else if (course.charAt(i) == 'R')
				center += BEND * part / STRETCH;
		}
		return center;
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int flyerY = getHeight() - 24;
		int half = halfWidth();
		g.setColor(0x3f8f3f);
		g.fillRect(0, 0, w, getHeight());
		// Each row shows the lane as far ahead of the flyer as the row is above it.
		for (int y = 0; y < getHeight(); y += 4) {
			int position = distance / 1000 + flyerY - y;
			g.setColor(position / 40 % 2 == 0 ? 0x9f9f9f : 0x8f8f8f);
			g.fillRect(w / 2 + laneAt(position) - half, y, 2 * half, 4);
		}
		g.setColor(offLane ? 0xcf0000 : 0x00007f);
		g.fillTriangle(w / 2 + x, flyerY - 8, w / 2 + x - 6, flyerY + 6, w / 2 + x + 6,
				flyerY + 6);
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, 14);
		g.setColor(0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		// lap is LAPS+1 once the race is over, hence the min.
		g.drawString(midlet.playerName + " " + Math.min(lap, LAPS) + "/" + LAPS, 2, 0,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(formatTime(time) + "  " + (bestLap > 0 ? formatTime(bestLap) : "-:--.-"),
				w - 2, 0, Graphics.RIGHT | Graphics.TOP);
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == LEFT)
			left = true;
		else if (action == RIGHT)
			right = true;
		else if (action == UP)
			speed = Math.min(MAX_SPEED, speed + SPEED_STEP);
		else if (action == DOWN)
			speed = Math.max(MIN_SPEED, speed - SPEED_STEP);
	}

	protected void keyReleased(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == LEFT)
			left = false;
		else if (action == RIGHT)
			right = false;
	}

	/**
	 * Back ends the race; a lap already flown is kept as this level's result.
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		thread = null;
		// Nothing is reported until a lap has set bestTime; unlike the finish, enterLevel gets
		// false here.
		if (bestTime > 0)
			midlet.enterLevel(level, time, bestTime, false);
		midlet.showMainMenu();
	}

	public String formatTime(int ms) {
		// 65000 ms is 650 tenths: 650/600 = 1 minute, 65 % 60 = 5 seconds, 0 tenths, giving
		// 1:05.0.
		int tenths = ms / 100;
		int seconds = tenths / 10 % 60;
		return tenths / 600 + ":" + (seconds < 10 ? "0" : "") + seconds + "." + tenths % 10;
	}
}
