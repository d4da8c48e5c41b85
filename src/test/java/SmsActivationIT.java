/*
 * Runs the packaged MIDlet inside a second JVM and drives an SMS activation. The test method
 * starts that JVM with target/classpath.txt plus this class's folder, and judges the run by its
 * exit code and its log. The child's main opens a loopback socket whose thread answers every
 * request with the same empty frame. It copies the JAD with Map-Server pointed at that socket and
 * starts MicroEmulator headless. Then it works the login and SMS commands by reflection, polling
 * the notice text and the current screen until each expected step appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * SMS activation as the README's command runs it, after the package phase: the packaged MIDlet
 * from its JAD under MicroEmulator's own MIDlet class loader, with target/classpath.txt (and this
 * class) as the host's class path. The child JVM plays the server's part: it answers with -16.
 */
public class SmsActivationIT {
	@Test
	public void smsActivationReportsFailureAndBringsTheMapBack() throws Exception {
		// The folder this class was loaded from; its parent is the build's target folder, which
		// holds classpath.txt and the JADs.
		File classes = new File(SmsActivationIT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File target = classes.getParentFile();
		// Trimmed so that a trailing newline does not end up inside the last class path entry.
		String classpath = new String(Files.readAllBytes(new File(target, "classpath.txt").toPath()), "UTF-8").trim();
		File log = new File(target, "sms-activation.log");
		// Uses the running Java installation and passes the target folder as the child's args[0].
		// The child's output and errors go to the log file.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", classpath + File.pathSeparator + classes, "SmsActivationIT", target.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = child.waitFor(90, TimeUnit.SECONDS);
		// Called whether or not the child ended, so that a hung run does not stay alive after the
		// test.
		child.destroyForcibly();
		String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue("timed out, see " + log, ended);
		// A missing class in the host class path shows up only in the log, so the log is searched
		// for it as well as checking the exit code.
		assertFalse(output.contains("NoClassDefFoundError"));
		// Only the System.exit(0) at the end of main's expected sequence gives 0.
		assertEquals("see " + log, 0, child.exitValue());
	}

	/** The child JVM: the server, the JAD pointed at it, then the user's steps. */
	public static void main(String[] args) {
		try {
			// Port 0 takes any free port, and the socket listens on loopback only.
			final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			Thread answer = new Thread() {
				public void run() {
					try {
						Socket socket = server.accept();
						DataInputStream in = new DataInputStream(socket.getInputStream());
						DataOutputStream out = new DataOutputStream(socket.getOutputStream());
						while (true) {
							// The first int counts the command, size and payload that follow, so
							// reading that many bytes consumes the rest of the frame.
							in.readFully(new byte[in.readInt()]); // command, size and payload
							// An empty-payload frame: length 8, command -16, size 23, the same
							// reply to every request.
							out.writeInt(8);
							out.writeInt(-16);
							out.writeInt(23);
							out.flush();
						}
					} catch (IOException e) {
					}
				}
			};
			// A daemon thread, so the blocked read cannot keep the JVM from exiting.
			answer.setDaemon(true);
			answer.start();
			File jad = new File(args[0], "sms-activation.jad");
			String text = new String(Files.readAllBytes(new File(args[0], "emap.jad").toPath()), "UTF-8");
			Files.write(jad.toPath(), text.replaceAll("Map-Server: .*", "Map-Server: 127.0.0.1:" + server.getLocalPort()).getBytes("UTF-8"));
			// An in-memory record store means no state is carried over from other runs.
			Headless.main(new String[] { "--rms", "memory", jad.toURI().toString() });

			MIDlet midlet;
			// Compared by class name, since AppMidlet is loaded by the MIDlet's own loader and is
			// not visible here. The loop also waits until a screen is shown.
			while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("AppMidlet")
					|| Display.getDisplay(midlet).getCurrent() == null)
				Thread.sleep(50);
			Display display = Display.getDisplay(midlet);
			Displayable map = display.getCurrent();
			Object navigator = field(map, "navigator");
			// Invoking commandAction directly does what choosing the command on screen would.
			Method command = navigator.getClass().getMethod("commandAction", Command.class, Displayable.class);
			// Loaded through the MIDlet's loader so that its static strings are the ones the app
			// displays; a copy from another loader would be a separate class.
			Class texts = midlet.getClass().getClassLoader().loadClass("Texts");
			StringItem notice = (StringItem) field(navigator, "noticeItem");

			((TextField) field(navigator, "loginUserField")).setString("lan");
			((TextField) field(navigator, "loginPassField")).setString("mk123");
			command.invoke(navigator, field(navigator, "cmdLogin"), field(navigator, "loginForm"));
			while (!texts.getField("smsPrompt").get(null).equals(notice.getText()))
				Thread.sleep(50);
			// The SMS command is taken from the notice form that is showing the prompt.
			command.invoke(navigator, field(navigator, "cmdSms"), field(navigator, "noticeForm"));
			while (!texts.getField("failed").get(null).equals(notice.getText()))
				Thread.sleep(50);
			// After the failure notice, the run only passes once the map screen is current again.
			while (display.getCurrent() != map)
				Thread.sleep(50);
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Phone.field's twin: Phone can't load here, its methods name AppMidlet, which only the MIDlet's loader holds. */
	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
