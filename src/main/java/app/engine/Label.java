/*
 * Draws a text in its box, broken into lines at spaces when wrap is set and placed by halign and
 * valign; with flash it is drawn only while Engine.isFlashOn is true, so it blinks. Engine builds
 * it from a label node by calling setBounds, then init. init reads the node and, for a
 * data-binding, takes the bound property's text and registers with Binding, so onDataChanged swaps
 * the text when that property changes. The lines are wrapped lazily in paint and cached until the
 * text changes.
 */
package app.engine;

import app.ui.Binding;
import app.ui.Listener;
import app.xml.Node;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in a box, wrapped at spaces and aligned in it; with a data-binding it shows that property
 * and follows its changes.
 */
public final class Label implements Widget, Listener {
	private int x;
	private int y;
	private int w;
	private int h;
	private String text;
	/** The text broken into lines, made again when the text changes. */
	private Vector lines;
	/**
	 * The property named by the data-binding attribute, or null; only a label that has one
	 * registers, so onDataChanged always sees it set.
	 */
	private String binding;
	private final boolean wrap;
	private final boolean flash;
	private String font;
	private int color;
	private String halign;
	private String valign;

	public Label(final String text, final int x, final int y, final int w, final int h,
			final boolean wrap, final boolean flash, final String font, final int color,
			final String halign, final String valign) {
		this.text = text;
		setBounds(x, y, w, h);
		this.wrap = wrap;
		this.flash = flash;
		this.font = font;
		this.color = color;
		this.halign = halign;
		this.valign = valign;
	}

	public void setBounds(final int x, final int y, final int w, final int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/**
	 * A label of the views file takes its text, font, colour and alignment from its node.
	 */
	public void init(final int viewId, final int transition, final Node node, final boolean focused) {
		this.text = Engine.getString(node, "text", "");
		// Dropping the cached lines makes the next paint wrap the new text.
		this.lines = null;
		// Unlike colour and alignment, a node without a font attribute falls back to the empty
		// name, not the earlier font.
		this.font = Engine.getString(node, "font", "");
		this.color = Engine.getInt(node, "color", this.color);
		this.halign = Engine.getString(node, "halign", this.halign);
		this.valign = Engine.getString(node, "valign", this.valign);
		this.binding = Engine.getAttribute(node, "data-binding");
		if (this.binding != null) {
			this.text = Binding.resolve(this.binding);
			Binding.register(this);
		}
	}

	public void onDataChanged(final String name) {
		if (Binding.matches(this.binding, name)) {
			this.text = Binding.resolve(this.binding);
			this.lines = null;
		}
	}

	public void update() {
	}

	public void paint(final Graphics g) {
		if (this.flash && !Engine.isFlashOn()) {
			return;
		}
		final Font f = Engine.midlet.getFont(this.font);
		// The lines are wrapped with the font of this paint and kept until the text changes.
		if (this.lines == null) {
			this.lines = lines(f);
		}
		int ty = this.y;
		if (this.valign.compareTo("center") == 0) {
			// For example, with h 40 and two lines of height 14, the first line moves down (40 -
			// 28) / 2 = 6.
			ty += (this.h - this.lines.size() * f.getHeight()) / 2;
		} else if (this.valign.compareTo("bottom") == 0) {
			ty += this.h - this.lines.size() * f.getHeight();
		}
		int tx = this.x;
		int anchor = Graphics.LEFT;
		if (this.halign.compareTo("center") == 0) {
			tx += this.w / 2;
			anchor = Graphics.HCENTER;
		} else if (this.halign.compareTo("right") == 0) {
			tx += this.w;
			anchor = Graphics.RIGHT;
		}
		// Every pushClip must be matched by a popClip, because Engine keeps the saved clips on one
		// shared stack.
		Engine.pushClip(g, this.x, this.y, this.w, this.h);
		g.setFont(f);
		g.setColor(this.color);
		for (int i = 0; i < this.lines.size(); i++) {
			g.drawString((String) this.lines.elementAt(i), tx, ty + i * f.getHeight(), anchor | Graphics.TOP);
		}
		Engine.popClip(g);
	}

	/**
	 * Breaks the text at the last space that lets a line fit; a word wider than the box stays whole.
	 */
	private Vector lines(final Font f) {
		final Vector lines = new Vector();
		String rest = this.text;
		while (this.wrap && f.stringWidth(rest) > this.w) {
			// For example, at 5 px per character with w 30, "one two three" first cuts at 7, then
			// at 3, giving "one"; "two" follows the same way, and "three" (25 px) fits and is
			// added after the loop.
			int cut = rest.lastIndexOf(' ');
			while (cut > 0 && f.substringWidth(rest, 0, cut) > this.w) {
				cut = rest.lastIndexOf(' ', cut - 1);
			}
			// When no space gives a fitting line, the rest stays one line, wider than the box, and
			// the clip cuts it.
			if (cut <= 0) {
				break;
			}
			lines.addElement(rest.substring(0, cut));
			rest = rest.substring(cut + 1);
		}
		lines.addElement(rest);
		return lines;
	}

	public void keyPressed(final int keyCode, final int gameAction) {
	}

	public void keyReleased(final int keyCode, final int gameAction) {
	}

	public void setFocused(final boolean focused) {
	}
}
