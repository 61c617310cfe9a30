package app.ui;

/**
 * Loads the resources that a data-binding names without a path; the program sets one in
 * Binding.resources.
 */
public interface ResourceLoader {
	/** The kind of the named resource: 1 for an image. */
	int kind(String name);

	/**
	 * The engine's loader returns the Image, or null when there is none.
	 */
	Object load(String name);
}
