import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game's race engine, which is not in these sources: the player's car and two
 * rivals on a straight track, drawn with plain shapes. Up or fire moves the player's car one step,
 * the rivals move with the time since the start, faster at a higher difficulty; the left soft key
 * gives up the race.
 */
public class Race extends Canvas {
	static final int STEPS = 10;
	int track, steps;
	long startTime;

	public Race(int track) {
		this.track = track;
		setFullScreenMode(true);
		startTime = System.currentTimeMillis();
	}

	/** How far rival 0 or 1 has come, in steps; it reaches STEPS later the lower the difficulty. */
	int rivalSteps(int rival) {
		long time = (12000 + 6000 * rival) / (GameSettings.getInstance().data[26] + 1);
		return (int) Math.min(STEPS, (System.currentTimeMillis() - startTime) * STEPS / time);
	}

	protected void paint(Graphics g) {
		int step = (getHeight() - 60) / STEPS;
		g.setColor(0, 120, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(90, 90, 90);
		g.fillRect(getWidth() / 2 - 60, 0, 120, getHeight());
		g.setColor(255, 255, 255);
		g.fillRect(getWidth() / 2 - 60, 20, 120, 4);
		g.drawString("" + (track + 1), 4, 4, 20);
		g.setColor(255, 0, 0);
		g.fillRect(getWidth() / 2 - 10, getHeight() - 40 - steps * step, 20, 30);
		g.setColor(0, 0, 255);
		g.fillRect(getWidth() / 2 - 50, getHeight() - 40 - rivalSteps(0) * step, 20, 30);
		g.fillRect(getWidth() / 2 + 30, getHeight() - 40 - rivalSteps(1) * step, 20, 30);
	}

	protected void keyPressed(int key) {
		if (key == -6) {
			Rally.getInstance().showHelp = true;
			Rally.getInstance().finishRace(2);
		} else if ((getGameAction(key) == UP) || (getGameAction(key) == FIRE)) {
			steps++;
			if (steps == STEPS) {
				int place = 0;
				for (int i = 0; i < 2; i++)
					if (rivalSteps(i) == STEPS)
						place++;
				Rally.getInstance().finishRace(place);
			}
		}
	}
}
