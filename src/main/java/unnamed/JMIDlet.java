package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the stage screens (GameScreen), then the game canvas (GameScreen2). */
public class JMIDlet extends MIDlet {

	private boolean started;

	protected void startApp() {
		if (started) {
			return;
		}
		started = true;
		JYWrapper.midlet = this;
		GameScreen screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);
		new Thread(screen).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** a stage screen is shown */
	void onStageShown() {
	}

	/** the stage chain is over: show the game (re-showing it with setCurrent would leave it paused) */
	void onStagesFinished() {
		if (GameCanvas.instance == null) {
			new GameScreen2(this, Display.getDisplay(this));
		} else {
			GameCanvas.instance.resume();
		}
	}
}
