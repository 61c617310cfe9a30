package app.engine;

import app.xml.Node;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The items of its node, one under the other; UP and DOWN move the selection and FIRE chooses it.
 * An item may change a setting, open a URL and go to a view.
 */
final class Menu implements Widget {
	private int x;
	private int y;
	private int w;
	private int h;
	private Node node;
	/**
	 * Index into the node's children.
	 */
	private int selected;

	public void setBounds(final int x, final int y, final int w, final int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public void init(final int viewId, final int transition, final Node node, final boolean focused) {
		this.node = node;
		// Each entry into the view, a refresh too, selects the first item again.
		this.selected = 0;
	}

	public void update() {
	}

	public void paint(final Graphics g) {
		final Font font = Engine.midlet.getFont("menu");
		final int itemH = Engine.getInt("sz-menu-h", font.getHeight() + 4);
		// Only an image already in the cache is drawn; nothing is loaded here.
		final Image selection = Engine.getImage("/menu_bg.png");
		// scrolls so that the selected item stays in the box
		final int top = Math.max(0, this.selected - this.h / itemH + 1);
		g.setFont(font);
		// Only whole items are drawn.
		for (int i = top; i < this.node.children.size() && (i - top + 1) * itemH <= this.h; i++) {
			final int itemY = this.y + (i - top) * itemH;
			if (i == this.selected && selection != null) {
				g.drawImage(selection, this.x + this.w / 2, itemY, Graphics.HCENTER | Graphics.TOP);
			}
			g.setColor(Engine.getInt(i == this.selected ? "color.font-select" : "color.font", 0));
			g.drawString(Engine.getAttribute((Node) this.node.children.elementAt(i), "text"),
					this.x + this.w / 2, itemY + (itemH - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public void keyPressed(final int keyCode, final int gameAction) {
		final int count = this.node.children.size();
		if (gameAction == Canvas.UP) {
			// Selection wraps round: with 5 items, UP from 0 goes to 4.
			this.selected = (this.selected + count - 1) % count;
		} else if (gameAction == Canvas.DOWN) {
			this.selected = (this.selected + 1) % count;
		} else if (gameAction == Canvas.FIRE) {
			choose((Node) this.node.children.elementAt(this.selected));
		}
	}

	private static void choose(final Node item) {
		// sound.item-select 1 is the click; any other value is silence
		if (Engine.getInt("sound.item-select", 0) == 1) {
			try {
				Manager.playTone(84, 60, 80);
			} catch (final Exception e) {
				// a phone without a tone player stays silent
			}
		}
		final String setting = Engine.getAttribute(item, "setting");
		if (setting != null) {
			Engine.midlet.onSettingChanged(setting, Engine.getAttribute(item, "value"));
		}
		final String url = Engine.getAttribute(item, "url");
		if (url != null) {
			try {
				Engine.midlet.platformRequest(url);
			} catch (final ConnectionNotFoundException e) {
				// nothing here can open it
			}
		}
		// A missing target gives 0, which showView ignores.
		Engine.showView(Engine.getInt(item, "target", 0));
	}

	public void keyReleased(final int keyCode, final int gameAction) {
	}

	public void setFocused(final boolean focused) {
	}
}
