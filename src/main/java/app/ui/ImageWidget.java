/*
 * Draws one image inside its bounds, aligned by the node's halign and valign attributes and, if
 * flash is "true", shown only while the engine flash is on. When the node has data-binding, the
 * resolved value picks the image: a value starting with "/" is loaded as a path; otherwise, if the
 * Binding resource loader reports kind 1, it comes from the engine image cache or the loader. An
 * empty resolved value falls back to the src attribute. Bound widgets register with Binding in
 * init, and onDataChanged reloads when the changed name matches. setFocused drops the image, so
 * nothing is drawn until the next reload.
 */
package app.ui;

import app.engine.Engine;
import app.engine.Widget;
import app.xml.Node;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <i> Image </i>. Stellt ein Bild dar, das durch einen <i> url </i> oder einen
 * Platzhalter referenziert wird.
 * */
final class ImageWidget implements Listener, Widget {
	private int x;
	private int y;
	private int w;
	private int h;
	private Image image;
	private Node node;
	private boolean flash;
	private int valign;
	private int halign;

	/**
	 * Returns whether the node has data-binding, not whether an image was found; init uses this to
	 * decide on registration. Clearing the image first means a failed lookup draws nothing.
	 */
	private boolean loadImage() {
		String name;
		String placeholder;
		name = Engine.getAttribute(this.node, "data-binding");

		placeholder = "";
		this.image = null;

		if (name != null) {
			placeholder = Binding.resolve(name);
		}
		if (placeholder.length() != 0) {
			ResourceLoader loader;
			loader = Binding.resources;

			if (loader != null) {
				if (placeholder.indexOf("/") == 0) {
					this.image = Engine.loadImage(placeholder, false);
				} else if (loader.kind(placeholder) == 1) {
					this.image = Engine.getImage(placeholder);

					if (this.image == null) {
						// On a cache miss, the image is loaded through the resource loader.
						this.image = (Image) loader.load(placeholder);
					}
				}
			}
		} else {
			// Any exception, such as one from a missing src, leaves the image null.
			try {
				String url;
				url = Engine.getAttribute(this.node, "src");
				this.image = Engine.loadImage(url, false);
			} catch (Exception e) {
				this.image = null;
			}
		}
		if (name != null) {
			return true;
		}
		return false;
	}

	/**
	 * Shifts the position while keeping the size.
	 */
	public final void translate(int dx, int dy) {
		this.x += dx;
		this.y += dy;
	}

	public final void init(int viewId, int transition, Node node, boolean focused) {
		this.node = node;
		this.flash = false;
		// paint always draws with TOP|LEFT after computing offsets.
		this.valign = Graphics.TOP;
		this.halign = Graphics.LEFT;

		String flash;
		String h;
		String v;
		flash = Engine.getAttribute(node, "flash");

		if ((flash != null) && (flash.compareTo("true") == 0)) {
			this.flash = true;

		}
		v = Engine.getAttribute(node, "valign");

		if (v != null) {
			if (v.compareTo("bottom") == 0) {
				this.valign = Graphics.BOTTOM;
			} else if (v.compareTo("center") == 0) {
				this.valign = Graphics.VCENTER;
			}
		}
		h = Engine.getAttribute(node, "halign");

		if (h != null) {
			if (h.compareTo("right") == 0) {
				this.halign = Graphics.RIGHT;
			} else if (h.compareTo("center") == 0) {
				this.halign = Graphics.HCENTER;
			}
		}
		if (loadImage()) {
			Binding.register(this);
		}
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public final void paint(Graphics g) {
		if (this.image == null) {
			return;
		}
		if (!this.flash || Engine.isFlashOn()) {
			Engine.pushClip(g, this.x, this.y, this.w, this.h);

			int ix;
			int iy;
			ix = this.x;
			iy = this.y;

			// With w=100 and a 40 px image, centring gives x+30 and right alignment gives x+60; an
			// image wider than the bounds gets a negative offset that the clip trims.
			if (this.halign == Graphics.RIGHT) {
				ix = this.x + this.w - this.image.getWidth();
			} else if (this.halign == Graphics.HCENTER) {
				ix = this.x + (this.w >> 1) - (this.image.getWidth() >> 1);
			}
			if (this.valign == Graphics.BOTTOM) {
				iy = this.y + this.h - this.image.getHeight();
			} else if (this.valign == Graphics.VCENTER) {
				iy = this.y + (this.h >> 1) - (this.image.getHeight() >> 1);
			}
			g.drawImage(this.image, ix, iy, Graphics.TOP | Graphics.LEFT);

			Engine.popClip(g);
		}
	}

	public final void keyPressed(int keyCode, int gameAction) {
	}

	public final void keyReleased(int keyCode, int gameAction) {
	}

	public final void setFocused(boolean focused) {
		this.image = null;
	}

	public final void update() {
	}

	/**
	 * Reloads only for matching names; the return value is not needed here.
	 */
	public final void onDataChanged(String name) {
		String s;
		s = Engine.getAttribute(this.node, "data-binding");

		if ((s != null) && (Binding.matches(s, name))) {
			loadImage();
		}
	}

	ImageWidget(Binding owner, Callback callback) {
		this.image = null;
	}
}
