/*
 * Rally keeps one MIDlet instance reachable through getInstance and switches the display between
 * MenuScreen and Race. startCareer reads the saved track from GameSettings, startRace shows a Race
 * for trackIndex, and finishRace records the result and shows a fresh MenuScreen. Music is a
 * single looping MIDI Player that startSound replaces and stopSound closes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: holds the state that the menu and the race share, plays the music and repaints the
 * current screen about 20 times a second.
 */
public class Rally extends MIDlet implements Runnable {
	private static Rally instance;
	boolean raceFinished, resumeCareerMenu, skipLanguageMenu, showHelp, soundEnabled, quickRace;
	boolean basicDetails, extraDetails, fullDetails, controlInverted, controlAlternate, gameOver;
	int language, volume, switchSetting, trackIndex, controlMode, place;
	String[] languageSuffixes = { "_en", "_ru", "_it", "_de", "_fr", "_cs", "_es" };
	VolumeControl volumeControl;
	Player player;
	boolean running;

	public Rally() {
		// Set in the constructor, so getInstance returns null until the MIDlet object exists.
		instance = this;
		volume = 60;
	}

	static Rally getInstance() {
		return instance;
	}

	protected void startApp() {
		// startApp can be called again after a pause; the guard keeps a single repaint thread and
		// leaves the current screen alone.
		if (!running) {
			running = true;
			Display.getDisplay(this).setCurrent(new MenuScreen());
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Clearing running ends the run loop within one 50 ms sleep.
		running = false;
		stopSound();
	}

	public void run() {
		while (running) {
			Displayable current = Display.getDisplay(this).getCurrent();
			// Only Canvas screens are repainted; any other Displayable, or none, is skipped.
			if (current instanceof Canvas)
				((Canvas) current).repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	void enableSound() {
		soundEnabled = true;
	}

	void disableSound() {
		soundEnabled = false;
	}

	void startSound() {
		// Closing the old player first means a second call never leaves two tracks playing.
		stopSound();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/res/music.mid"), "audio/midi");
			player.realize();
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void stopSound() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			player.close();
			player = null;
		}
	}

	void startRace() {
		Display.getDisplay(this).setCurrent(new Race(trackIndex));
	}

	void startCareer() {
		quickRace = false;
		// data[2] is the next career track, 0 to 2.
		trackIndex = GameSettings.getInstance().data[2];
		startRace();
	}

	/** Called by the race with the number of rivals that finished before the player. */
	void finishRace(int place) {
		this.place = place;
		raceFinished = resumeCareerMenu = skipLanguageMenu = true;
		gameOver = false;
		if (!quickRace) {
			GameSettings settings = GameSettings.getInstance();
			// Example: after the third career race data[2] goes from 2 to 3, so gameOver is set
			// and the track wraps to 0 before saving; quick races leave it untouched.
			settings.data[2]++;
			if (settings.data[2] == 3) {
				gameOver = true;
				settings.data[2] = 0;
			}
			settings.save();
		}
		Display.getDisplay(this).setCurrent(new MenuScreen());
	}
}
