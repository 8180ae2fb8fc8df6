package me.welretor.api.model;

/**
 * A badge awarded to the user, as reported in a {@link Confirmation}; it has the data of a {@link Sticker}.
 */
public class Badge extends Sticker {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds nothing of its own; all its data comes from Sticker.
	 */
	public Badge() {
	}
}
