package app.ui;

/**
 * Hears of each property that changes while its view is shown.
 */
public interface Listener {
	/**
	 * Called after the property is stored, so getProperty returns the new value.
	 */
	void onDataChanged(String name);
}
