package me.welretor.api.model.v2;

/**
 * An item the current user has marked as favourite (added to the agenda).
 */
public class ItemFavorite extends BaseModel {

	private static final long serialVersionUID = 1L;

	private Item item;

	public ItemFavorite() {
	}

	/**
	 * Returns null unless item was filled in; the class has no setter.
	 */
	public Item getItem() {
		return item;
	}
}
