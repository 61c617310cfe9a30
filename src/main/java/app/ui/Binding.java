package app.ui;

import app.engine.Engine;
import app.engine.Label;
import app.engine.Widget;

import java.util.Vector;

/**
 * Joins widgets to the properties they show: a data-binding names a property, and the widgets
 * registered here hear of its changes while their view is shown.
 */
public final class Binding {
	/**
	 * Set by the engine when it starts.
	 */
	public static ResourceLoader resources;

	/** The current view's listeners; the engine tells them of each change and drops them with the view. */
	public static final Vector listeners = new Vector();

	public static Widget createLabel(final String text, final int x, final int y, final int w,
			final int h, final boolean wrap, final boolean flash, final String font, final int color,
			final String halign, final String valign) {
		return new Label(text, x, y, w, h, wrap, flash, font, color, halign, valign);
	}

	public static Widget createImage() {
		return new ImageWidget(null, null);
	}

	public static String resolve(final String binding) {
		// A missing property gives "".
		return Engine.getString(binding, "");
	}

	public static boolean matches(final String binding, final String name) {
		// Exact name only; the binding must not be null.
		return binding.compareTo(name) == 0;
	}

	public static void register(final Listener listener) {
		// A listener registered twice hears of each change twice.
		listeners.addElement(listener);
	}
}
