package temp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the preferences, makes the fonts, shows the game canvas and starts its loop
 * and its loading.
 */
public final class McVenture extends MIDlet {
	public static McVenture instance;

	/** [0] text, [1] the level timer, [2] headings. */
	public BitmapFont[] font;
	public Preferences pref;
	private GameCanvas canvas;

	public McVenture() {
		instance = this;
	}

	protected void startApp() {
		if (canvas != null) {
			canvas.restart();
			return;
		}
		pref = new Preferences();
		font = new BitmapFont[] {
				new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)),
				new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)),
				new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)) };
		font[0].setLanguage(SharedState.language);
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.gameThread.start();
		new Thread(new Runnable() {
			public void run() {
				canvas.loadMenuImages();
			}
		}).start();
	}

	protected void pauseApp() {
		canvas.stopMusic();
		pref.save();
	}

	protected void destroyApp(boolean unconditional) {
		pref.save();
	}

	/** Saves the preferences and ends the MIDlet. */
	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
