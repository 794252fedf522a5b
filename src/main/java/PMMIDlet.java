/*
 * Runs the MIDlet lifecycle: the first start builds a GameCanvas, shows it and starts the game,
 * while later starts and each pause go through static GameCanvas calls that mark all players
 * stopped and update them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet extends MIDlet {

	private GameCanvas canvas;

	public final void startApp() {
		// The canvas exists only after a first start, so a resume skips setup and goes to the
		// player calls below.
		if (this.canvas == null) {
			try {
				this.canvas = new GameCanvas();
				Display display = Display.getDisplay(this);
				display.setCurrent(this.canvas);
				this.canvas.startGame(this);
				return;
			} catch (IOException e) {
				return;
			}
		}
		GameCanvas.markAllStop();
		GameCanvas.updatePlayers();
	}

	public final void pauseApp() {
		// Pausing resets liveKeys to zero before setting the paused flag.
		GameCanvas.liveKeys = 0;
		GameCanvas.paused = true;
		GameCanvas.markAllStop();
		GameCanvas.updatePlayers();
		// The paused state is reported before requestPause runs.
		notifyPaused();
		GameCanvas.requestPause();
	}

	public final void destroyApp(boolean unconditional) {
	}

	// Exits the application.
	public final void exit() {
		notifyDestroyed();
	}
}
