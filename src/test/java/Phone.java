import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AppMidlet in MicroEmulator, the way a phone starts it from its JAD, with the MIDlet's
 * classes on the test's own class path so the tests reach the real objects.
 */
final class Phone {
	final AppMidlet midlet;
	final GameScreen screen;

	private Phone(AppMidlet midlet, GameScreen screen) {
		this.midlet = midlet;
		this.screen = screen;
	}

	/** Clears the record store left by an earlier test class. */
	static void wipeRecordStore() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				delete(children[i]);
		f.delete();
	}

	/** server: the JAD's Map-Server value, or null for a JAD without it. */
	static Phone start(String server) throws Exception {
		File jad = File.createTempFile("emap", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Map, /logo.png, AppMidlet\nMIDlet-Name: Map\nMIDlet-Vendor: emap\nMIDlet-Version: 1.0\n"
				+ (server == null ? "" : "Map-Server: " + server + "\n"));
		w.close();
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		final String[] args = { "--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "AppMidlet" };
		Headless.main(args);
		waitFor(new Check() {
			public boolean ok() {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				return m instanceof AppMidlet && m != before && Display.getDisplay(m).getCurrent() instanceof GameScreen
						&& ((GameScreen) Display.getDisplay(m).getCurrent()).world.mapLoaded;
			}
		});
		AppMidlet m = (AppMidlet) MIDletBridge.getCurrentMIDlet();
		return new Phone(m, (GameScreen) Display.getDisplay(m).getCurrent());
	}

	/** A private member of the real object, as the screens hold it. */
	static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Runs one of the menus' commands on the screen now showing, as the phone does. */
	void command(String name) throws Exception {
		Displayable shown = current();
		screen.navigator.commandAction((javax.microedition.lcdui.Command) field(screen.navigator, name), shown);
		Thread.sleep(150);
	}

	/** Picks row i of the list now showing. */
	void select(int i) throws Exception {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		list.setSelectedIndex(i, true);
		screen.navigator.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
		Thread.sleep(150);
	}

	/** What the canvas's own title bar shows. */
	String title() throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("titleText");
		f.setAccessible(true);
		return (String) f.get(screen);
	}

	Displayable current() {
		return midlet.getDisplay().getCurrent();
	}

	/** A key pressed and released, with the game thread given time to act on it. */
	void press(int key) throws Exception {
		screen.keyPressed(key);
		waitFor(new Check() {
			public boolean ok() {
				// the game thread takes keys while the map is showing
				return screen.pendingKey == 0 || current() != screen;
			}
		});
		Thread.sleep(60);
		screen.keyReleased(key);
		Thread.sleep(100);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
