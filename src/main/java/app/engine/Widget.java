package app.engine;

import app.xml.Node;

import javax.microedition.lcdui.Graphics;

/**
 * A part of a view. The engine sets its bounds, then inits it with the view's id and its own node,
 * updates it each tick, paints it, hands it each key (or tap) and unfocuses it when the view is left.
 */
public interface Widget {
	void setBounds(int x, int y, int w, int h);

	/**
	 * The engine passes transition 0 and focused true.
	 */
	void init(int viewId, int transition, Node node, boolean focused);

	void update();

	void paint(Graphics g);

	void keyPressed(int keyCode, int gameAction);

	void keyReleased(int keyCode, int gameAction);

	void setFocused(boolean focused);
}
