package app.xml;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An element of the views file: its name, its attributes and its child elements.
 */
public final class Node {
	public final String name;
	/**
	 * Raw values; a "$" value is resolved only by Engine.getAttribute.
	 */
	public final Hashtable attributes = new Hashtable();
	public final Vector children = new Vector();

	public Node(final String name) {
		this.name = name;
	}
}
