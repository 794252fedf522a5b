import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet extends MIDlet {

	private a canvas;

	public final void startApp() {
		// startApp also runs on resume, so the canvas is built only on the first call; later calls
		// go straight to the steps below.
		if (this.canvas == null) {
			try {
				this.canvas = new a();
				Display display = Display.getDisplay(this);
				display.setCurrent(this.canvas);
				this.canvas.a(this);
				return;
			} catch (IOException e) {
				return;
			}
		}
		a.i();
		a.j();
	}

	public final void pauseApp() {
		a.c = 0;
		a.a_6 = true;
		a.i();
		a.j();
		// The paused state is reported before a.be() runs.
		notifyPaused();
		a.be();
	}

	public final void destroyApp(boolean unconditional) {
	}

	// Exits the application.
	public final void a() {
		notifyDestroyed();
	}
}
