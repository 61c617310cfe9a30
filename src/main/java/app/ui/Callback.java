package app.ui;

/**
 * Handed to an ImageWidget when it is made; the widget calls nothing on it.
 */
public interface Callback {
}
