/*
 * Builds the game canvas in the constructor, makes it the current screen, starts its thread and
 * then initialises NetUtil. Lifecycle callbacks are empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {
	private Display display;
	private GameScreen gameCanvas;

	public AppMidlet() {
		display = Display.getDisplay(this);
		gameCanvas = new GameScreen(this);
		display.setCurrent(gameCanvas);
		gameCanvas.start();
		NetUtil.init(this);
	}

	public final Display getDisplay() {
		return display;
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean flag) {
		System.out.println("exit");
		gameCanvas.stop();
	}

	public final void exit() {
		// destroyApp stops the game thread and saves settings before notifyDestroyed ends the
		// MIDlet.
		destroyApp(false);
		notifyDestroyed();
	}
}
