package app.engine;

import app.ui.Binding;
import app.ui.Listener;
import app.ui.ResourceLoader;
import app.xml.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's engine: a MIDlet with one full-screen canvas that shows the views of /views.xml,
 * ticks their widgets, hands them the keys, and keeps the properties, settings and images.
 */
public abstract class Engine extends MIDlet implements Runnable {
	/**
	 * Key codes that onKey maps to the view's OK and cancel targets. tapKey also returns them for
	 * taps on the soft key row.
	 */
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;
	/** No view; a negative view id ends the program. */
	private static final int NONE = 0;

	/** The running engine. */
	public static Engine midlet;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The key code this phone gives for the FIRE game action.
	 */
	public static int fireKey;
	public static int displaySize;
	/**
	 * The class name of the running subclass. The settings store is "settings_" plus it, so each
	 * subclass keeps its own record.
	 */
	public static String recordSuffix;

	/**
	 * Names to string values, filled from /app.prop, the language file, the settings and
	 * setProperty.
	 */
	private static final Hashtable properties = new Hashtable();
	private static final Hashtable images = new Hashtable();
	private static final Hashtable settings = new Hashtable();
	/**
	 * The current view's widgets. This is also the lock shared by the tick, the keys and
	 * paintView, so a view never changes while half painted or half handled.
	 */
	private static final Vector widgets = new Vector();
	/**
	 * Four ints per pushClip, so at most eight nested clips.
	 */
	private static final int[] clips = new int[32];
	private static int clipDepth;
	private static Node views;
	private static Node view;
	private static int currentView;
	/**
	 * The view asked for, or NONE. It is entered on the next tick, not at once.
	 */
	private static int nextView;
	private static long viewStart;
	private static String softKeyLeft = "";
	private static String softKeyRight = "";
	private static boolean inputEnabled;
	private Canvas screen;

	protected void startApp() {
		// A resumed MIDlet gets startApp again. Returning here keeps the canvas, the parse and the
		// tick thread from being made twice.
		if (this.screen != null) {
			return;
		}
		midlet = this;
		this.screen = new Canvas() {
			protected void paint(final Graphics g) {
				paintView(g);
			}

			protected void keyPressed(final int keyCode) {
				key(true, keyCode);
			}

			protected void keyReleased(final int keyCode) {
				key(false, keyCode);
			}

			protected void pointerPressed(final int x, final int y) {
				key(true, tapKey(x, y));
			}

			protected void pointerReleased(final int x, final int y) {
				key(false, tapKey(x, y));
			}
		};
		// Full-screen mode is set before the sizes are read, so they cover the whole display.
		this.screen.setFullScreenMode(true);
		screenWidth = this.screen.getWidth();
		screenHeight = this.screen.getHeight();
		// The shorter side, e.g. 240 on a 240x320 screen.
		displaySize = Math.min(screenWidth, screenHeight);
		fireKey = this.screen.getKeyCode(Canvas.FIRE);
		recordSuffix = getClass().getName();
		// Names ending in .png are kind 1 and load from the root of the jar, kept in the image
		// cache.
		Binding.resources = new ResourceLoader() {
			// a name without a path is an image beside the classes
			public int kind(final String name) {
				return name.endsWith(".png") ? 1 : 0;
			}

			public Object load(final String name) {
				return loadImage("/" + name, true);
			}
		};
		try {
			final KXmlParser parser = new KXmlParser();
			parser.setInput(Engine.class.getResourceAsStream("/views.xml"), "UTF-8");
			// Moves to the root element; readNode then reads it with all its children.
			parser.nextTag();
			views = readNode(parser);
		} catch (final Exception e) {
			// Without a readable views file the engine cannot start, so the error is raised with
			// the file's name.
			throw new RuntimeException("/views.xml: " + e);
		}
		// Runs before the tick thread starts, so the first tick already sees the properties and
		// saved settings.
		initLayout();
		new Thread(this).start();
	}

	/**
	 * Reads the element at the parser's START_TAG and its child elements, in file order. It
	 * returns at the element's END_TAG, since nextTag skips only whitespace between tags.
	 */
	private static Node readNode(final XmlPullParser parser) throws Exception {
		final Node node = new Node(parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			node.children.addElement(readNode(parser));
		}
		return node;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
		// A null midlet ends the loop in run.
		midlet = null;
	}

	/**
	 * Loads the base settings, then hands each saved setting to onSettingChanged as if it had just
	 * been chosen, then the texts of the language.
	 */
	public void initLayout() {
		// Order matters: base properties first, then saved settings over them, then the texts of
		// the language, which a setting may have changed.
		loadProperties("/app.prop");
		final byte[] saved = readRecord("settings_" + recordSuffix, 1);
		if (saved != null) {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
			try {
				// A truncated last pair throws EOFException, keeping the pairs before it.
				while (in.available() > 0) {
					settings.put(in.readUTF(), in.readUTF());
				}
			} catch (final IOException e) {
				// keeps the settings read so far
			}
		}
		for (final Enumeration e = settings.keys(); e.hasMoreElements();) {
			final String name = (String) e.nextElement();
			// The value equals the stored one, so onSettingChanged applies it without writing the
			// record again.
			onSettingChanged(name, (String) settings.get(name));
		}
		reload();
	}

	/**
	 * Reads the texts of the language in sys.lang and shows the current view again with them.
	 */
	public static void reload() {
		// A missing language file is skipped, leaving the texts loaded before.
		loadProperties("/lang_" + getProperty("sys.lang") + ".prop");
		refreshView(currentView);
	}

	/**
	 * The tick: enters the view asked for, follows a view's timeout to its OK target, and updates
	 * the widgets.
	 */
	public void run() {
		while (midlet == this) {
			synchronized (widgets) {
				if (nextView != NONE) {
					enterView();
				}
				// A timeout in ms from entering the view, e.g. "3000" goes to the OK target after
				// 3 s. Without an OK target the view stays and this check runs again every tick.
				final int timeout = getInt(view, "timeout", 0);
				if (timeout > 0 && System.currentTimeMillis() - viewStart > timeout) {
					showView(getOkTarget());
				}
				for (int i = 0; i < widgets.size(); i++) {
					((Widget) widgets.elementAt(i)).update();
				}
			}
			// repaint only queues a paint, so it runs outside the lock; paintView takes the lock
			// itself.
			this.screen.repaint();
			try {
				// 50 ms gives about 20 ticks a second.
				Thread.sleep(50);
			} catch (final InterruptedException e) {
				// ticks on
			}
		}
	}

	private void enterView() {
		final int id = nextView;
		// Cleared before the view is built, so a showView made by onViewChanged or a widget's init
		// is kept for the next tick.
		nextView = NONE;
		if (id < 0) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		Node found = null;
		// No break: with duplicate ids the last matching view wins.
		for (int i = 0; i < views.children.size(); i++) {
			final Node node = (Node) views.children.elementAt(i);
			if (getInt(node, "id", NONE) == id) {
				found = node;
			}
		}
		if (found == null) {
			// An unknown id leaves the current view as it is.
			return;
		}
		for (int i = 0; i < widgets.size(); i++) {
			((Widget) widgets.elementAt(i)).setFocused(false);
		}
		widgets.removeAllElements();
		// The old view's labels stop hearing of property changes.
		Binding.listeners.removeAllElements();
		currentView = id;
		view = found;
		softKeyLeft = getString(found, "left", "");
		softKeyRight = getString(found, "right", "");
		viewStart = System.currentTimeMillis();
		// Called before the widgets exist, so properties set here are read by their init.
		onViewChanged(id, 0);
		for (int i = 0; i < found.children.size(); i++) {
			final Node node = (Node) found.children.elementAt(i);
			final Widget widget = createScreen(node.name);
			if (widget != null) {
				// Missing bounds default to the whole screen.
				widget.setBounds(getInt(node, "x", 0), getInt(node, "y", 0), getInt(node, "w", screenWidth),
						getInt(node, "h", screenHeight));
				// init comes after setBounds and may register the widget as a listener.
				widget.init(id, 0, node, true);
				widgets.addElement(widget);
			}
		}
		// a widget whose own screen has the display gives it back itself
		if (!inputEnabled) {
			Display.getDisplay(this).setCurrent(this.screen);
		}
	}

	private void key(final boolean down, final int keyCode) {
		synchronized (widgets) {
			// While a widget's own screen has the display, keys are dropped.
			if (!inputEnabled) {
				onKey(down, keyCode);
			}
		}
	}

	/**
	 * A tap on the soft key row is that soft key; elsewhere the left and right thirds are LEFT and
	 * RIGHT, the middle FIRE.
	 */
	private int tapKey(final int x, final int y) {
		// The soft key row is the font's height plus the margin above the bottom. On a 320-high
		// screen with a 14-pixel font that is y > 304; the left half is the left soft key.
		if (y > screenHeight - getFont("softkey").getHeight() - getMargin()) {
			return x < screenWidth / 2 ? SOFT_LEFT : SOFT_RIGHT;
		}
		// On a 240-wide screen, x < 80 is LEFT, x > 160 is RIGHT, and the rest is FIRE.
		if (x < screenWidth / 3) {
			return this.screen.getKeyCode(Canvas.LEFT);
		}
		return this.screen.getKeyCode(x > screenWidth * 2 / 3 ? Canvas.RIGHT : Canvas.FIRE);
	}

	/**
	 * The soft keys go to the view's OK and cancel targets; every key goes to the view's widgets.
	 */
	protected void onKey(final boolean down, final int keyCode) {
		// Soft keys also reach the widgets below, both press and release.
		if (down && keyCode == SOFT_LEFT) {
			showView(getOkTarget());
		} else if (down && keyCode == SOFT_RIGHT) {
			showView(getCancelTarget());
		}
		int action = 0;
		try {
			// getGameAction throws for a code that is no key, and the action stays 0.
			action = this.screen.getGameAction(keyCode);
		} catch (final IllegalArgumentException e) {
			// a key with no game action
		}
		for (int i = 0; i < widgets.size(); i++) {
			final Widget widget = (Widget) widgets.elementAt(i);
			if (down) {
				widget.keyPressed(keyCode, action);
			} else {
				widget.keyReleased(keyCode, action);
			}
		}
	}

	private void paintView(final Graphics g) {
		synchronized (widgets) {
			g.setColor(getInt("color.bg", 0xffffff));
			g.fillRect(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < widgets.size(); i++) {
				((Widget) widgets.elementAt(i)).paint(g);
			}
			// The soft key texts are painted last, over the widgets.
			g.setColor(getInt("color.font", 0));
			g.setFont(getFont("softkey"));
			g.drawString(softKeyLeft, getMargin(), screenHeight - getMargin(), Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(softKeyRight, screenWidth - getMargin(), screenHeight - getMargin(),
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Called before the widgets of the view are made.
	 */
	protected void onViewChanged(final int id, final int param) {
	}

	/**
	 * The base widgets: label, image and menu.
	 */
	public Widget createScreen(final String name) {
		if (name.compareTo("label") == 0) {
			// init replaces text, font, colour and alignment from the node; wrap stays on and
			// flash off for every label made here.
			return new Label("", 0, 0, 0, 0, true, false, "", 0, "left", "top");
		} else if (name.compareTo("image") == 0) {
			return Binding.createImage();
		} else if (name.compareTo("menu") == 0) {
			return new Menu();
		}
		return null;
	}

	/**
	 * Keeps the setting, and saves it when its value is new.
	 */
	protected void onSettingChanged(final String name, final String value) {
		// The property is set first, so listeners already read the new value. The put returns the
		// old value, and the store is written only when that differs.
		setProperty(name, value, true);
		if (!value.equals(settings.put(name, value))) {
			// The whole table is written as one record of name/value UTF pairs, the format
			// initLayout reads.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			try {
				for (final Enumeration e = settings.keys(); e.hasMoreElements();) {
					final String setting = (String) e.nextElement();
					out.writeUTF(setting);
					out.writeUTF((String) settings.get(setting));
				}
			} catch (final IOException e) {
				// a ByteArrayOutputStream does not fail
			}
			writeRecord("settings_" + recordSuffix, bytes.toByteArray());
		}
	}

	protected Font getFont(final String name) {
		// Every name gives the same small font unless a subclass overrides this.
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/** True until a setting was saved. */
	public static boolean isFirstLaunch() {
		return settings.isEmpty();
	}

	public static String getProperty(final String name) {
		return (String) properties.get(name);
	}

	public static String getString(final String name, final String def) {
		final String value = getProperty(name);
		return value == null ? def : value;
	}

	public static int getInt(final String name, final int def) {
		return toInt(getProperty(name), def);
	}

	private static int toInt(final String value, final int def) {
		if (value != null) {
			try {
				// Trimmed, so " 12 " gives 12; "x12" gives the default.
				return Integer.parseInt(value.trim());
			} catch (final NumberFormatException e) {
				// not a number: the default
			}
		}
		return def;
	}

	/**
	 * Sets the property; with notify, the current view's listeners hear of it.
	 */
	public static void setProperty(final String name, final String value, final boolean notify) {
		// Hashtable takes no null name or value.
		properties.put(name, value);
		for (int i = 0; notify && i < Binding.listeners.size(); i++) {
			((Listener) Binding.listeners.elementAt(i)).onDataChanged(name);
		}
	}

	/**
	 * Reads name=value lines (UTF-8) into the properties; lines that start with # are comments.
	 */
	public static void loadProperties(final String path) {
		final InputStream in = Engine.class.getResourceAsStream(path);
		if (in == null) {
			return;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[512];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The whole file is decoded at once, so a UTF-8 character split between two reads
			// stays whole.
			final String text = new String(bytes.toByteArray(), "UTF-8");
			for (int start = 0, end; start < text.length(); start = end + 1) {
				end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				// trim drops the \r of CRLF files. Name and value are not trimmed apart, so "a =
				// b" gives name "a " and value " b".
				final String line = text.substring(start, end).trim();
				final int eq = line.indexOf('=');
				// A line starting with '=' or having none is skipped; the value may hold more '='
				// signs.
				if (eq > 0 && line.charAt(0) != '#') {
					setProperty(line.substring(0, eq), line.substring(eq + 1), true);
				}
			}
		} catch (final IOException e) {
			// keeps what was read
		}
	}

	/**
	 * The attribute of the node; a value "$name" stands for the property of that name, so that the
	 * views follow the language and the screen.
	 */
	public static String getAttribute(final Node node, final String name) {
		final String value = (String) node.attributes.get(name);
		// E.g. "$str.ok" gives the property str.ok. An unknown one gives null, so the caller's
		// default applies. A literal leading $ cannot be written.
		if (value != null && value.startsWith("$")) {
			return getProperty(value.substring(1));
		}
		return value;
	}

	static String getString(final Node node, final String name, final String def) {
		final String value = getAttribute(node, name);
		return value == null ? def : value;
	}

	static int getInt(final Node node, final String name, final int def) {
		return toInt(getAttribute(node, name), def);
	}

	/**
	 * The image at the path, or null when there is none; kept ones are loaded once.
	 */
	public static Image loadImage(final String path, final boolean keep) {
		Image image = getImage(path);
		if (image == null) {
			try {
				// Images not kept are loaded again on every call.
				image = Image.createImage(path);
			} catch (final IOException e) {
				return null;
			}
			if (keep) {
				images.put(path, image);
			}
		}
		return image;
	}

	public static Image getImage(final String path) {
		return (Image) images.get(path);
	}

	/** The record with that id in the record store of that name, or null when there is none. */
	public static byte[] readRecord(final String name, final int id) {
		try {
			// false: a missing store is not made. It and a missing record both end in null.
			final RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(id);
			} finally {
				store.closeRecordStore();
			}
		} catch (final Exception e) {
			return null;
		}
	}

	/** Writes the first record of the record store with that name. */
	public static void writeRecord(final String name, final byte[] data) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1, so the first record added is the one read back as id 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (final Exception e) {
			// the phone's store is full or closed: the value is kept until the end
		}
	}

	/**
	 * Asks for the view; it is entered on the next tick, so widgets may call this while they update
	 * or handle a key.
	 */
	public static void showView(final int id) {
		// NONE is ignored, so a missing ok, cancel or target attribute does nothing. A later call
		// before the next tick replaces an earlier one.
		if (id != NONE) {
			nextView = id;
		}
	}

	/** Builds the view anew when it is the current one and no other is asked for. */
	public static void refreshView(final int id) {
		// A showView already pending wins over the rebuild.
		if (id == currentView && nextView == NONE) {
			nextView = id;
		}
	}

	public static int getCurrentView() {
		return currentView;
	}

	public static int getOkTarget() {
		return getInt(view, "ok", NONE);
	}

	public static int getCancelTarget() {
		return getInt(view, "cancel", NONE);
	}

	public static String getSoftKeyLeft() {
		return softKeyLeft;
	}

	public static String getSoftKeyRight() {
		return softKeyRight;
	}

	public static void setLeftSoftKey(final String text) {
		softKeyLeft = text;
	}

	/** On while a widget's own screen has the display: the canvas then takes no keys. */
	public static void setInputEnabled(final boolean on) {
		inputEnabled = on;
	}

	public Displayable getHomeScreen() {
		return this.screen;
	}

	public static String getJadProperty(final String name) {
		return midlet.getAppProperty(name);
	}

	/** Blinks: on for half a second, off for the next. */
	public static boolean isFlashOn() {
		// E.g. at 1200 ms, 1200 / 500 = 2 is even, so on; at 1700 ms it is 3, so off.
		return System.currentTimeMillis() / 500 % 2 == 0;
	}

	public static int getMargin() {
		return 2;
	}

	public static boolean hasPointer() {
		return midlet.screen.hasPointerEvents();
	}

	/** Narrows the clip to the box; popClip gives back the one before. */
	public static void pushClip(final Graphics g, final int x, final int y, final int w, final int h) {
		clips[clipDepth++] = g.getClipX();
		clips[clipDepth++] = g.getClipY();
		clips[clipDepth++] = g.getClipWidth();
		clips[clipDepth++] = g.getClipHeight();
		// clipRect intersects with the current clip, so a nested clip never widens. Each push
		// needs one popClip.
		g.clipRect(x, y, w, h);
	}

	public static void popClip(final Graphics g) {
		clipDepth -= 4;
		g.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
	}

	/** An arrow pointing left; the anchor's LEFT, HCENTER or RIGHT places it, y is its middle. */
	public static void drawLeftArrow(final Graphics g, final int x, final int y, final int anchor) {
		drawArrow(g, x, y, anchor, true);
	}

	public static void drawRightArrow(final Graphics g, final int x, final int y, final int anchor) {
		drawArrow(g, x, y, anchor, false);
	}

	private static void drawArrow(final Graphics g, final int x, final int y, final int anchor, final boolean left) {
		// The arrow is 6 wide and 12 high, its tip at y. With RIGHT it ends at x; with HCENTER it
		// starts 3 left of x.
		final int size = 6;
		int from = x;
		if ((anchor & Graphics.RIGHT) != 0) {
			from = x - size;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			from = x - size / 2;
		}
		final int tip = left ? from : from + size;
		final int base = left ? from + size : from;
		g.setColor(getInt("color.font", 0));
		g.fillTriangle(tip, y, base, y - size, base, y + size);
	}
}
