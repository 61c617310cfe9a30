import app.engine.Engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs MIDletEntry in MicroEmulator's Headless, in this JVM, and works it as a user does.
 */
final class Phone {
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int SOFT_RIGHT = -7;

	/** The URLs that the program handed to the phone, and "exit" when it ended. */
	static final List<String> requests = new Vector<String>();

	static void start() {
		// With the system class loader the MIDlet shares this JVM's Engine class, so the tests
		// read the same static properties that the program sets.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/MIDletEntry.jad",
				"MIDletEntry"});
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		// The emulator is wrapped so that URL requests and the program's exit are recorded instead
		// of carried out.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						// In MIDP, false tells the MIDlet it need not exit before the request is
						// handled.
						return false;
					}
					if (method.getName().equals("notifyDestroyed")) {
						requests.add("exit");
						// The call is not passed on, so the emulator is never told that the MIDlet
						// ended.
						return null;
					}
					// Every other call goes to the real emulator unchanged.
					return method.invoke(phone, args);
				}));
	}

	/** Starts the program on its first launch and presses the keys on the language view. */
	static void startChoosing(final int... keys) throws InterruptedException {
		start();
		waitFor("view.lang");
		press(keys);
		waitFor("view.main");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(final int... keyCodes) throws InterruptedException {
		for (final int keyCode : keyCodes) {
			display().keyPressed(keyCode);
			display().keyReleased(keyCode);
			// Each key gets 200 ms so the program handles it before the next one arrives.
			Thread.sleep(200);
		}
	}

	/** Waits until the view with that property's id is shown. */
	static void waitFor(final String view) throws InterruptedException {
		final long end = System.currentTimeMillis() + 30000;
		// A view property that does not exist gives -1, which never matches, so the wait runs the
		// full 30 seconds and then fails.
		while (Engine.getCurrentView() != Engine.getInt(view, -1) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		if (Engine.getCurrentView() != Engine.getInt(view, -1)) {
			throw new AssertionError(view + " not shown; view " + Engine.getCurrentView() + " is");
		}
		// A short pause after the view appears, so that it has settled before the test works with
		// it.
		Thread.sleep(100);
	}

	/** Types the text into the text box on the display and chooses its command with that label. */
	static void type(final String text, final String command) throws InterruptedException {
		final TextBox box = (TextBox) display().getCurrent();
		box.setString(text);
		// Every command with that label is chosen, and none is chosen if no label matches, without
		// any error.
		for (final Object ui : display().getCurrentUI().getCommandsUI()) {
			final Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(command)) {
				display().commandAction(c, box);
			}
		}
		Thread.sleep(200);
	}

	/** Asserts that the shown result's title is the one in that result file. */
	static void assertTitleFrom(final String file) throws Exception {
		final String text = new String(Files.readAllBytes(Paths.get("src/main/resources/" + file)), "UTF-8");
		// The trailing newline makes the whole line match, so a title that is only the start of
		// another one fails, and so does a title on a last line with no newline.
		if (!text.contains("result.title=" + Engine.getProperty("result.title") + "\n")) {
			throw new AssertionError(file + " does not hold the title " + Engine.getProperty("result.title"));
		}
	}

	/** The settings that the program saved, as name=value pairs. */
	static String savedSettings() throws Exception {
		// Record 1 holds UTF strings in name, value order, and an odd number of strings ends in an
		// EOFException.
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Engine.readRecord("settings_MIDletEntry", 1)));
		final StringBuilder pairs = new StringBuilder();
		while (in.available() > 0) {
			pairs.append(in.readUTF()).append('=').append(in.readUTF()).append(' ');
		}
		return pairs.toString();
	}
}
