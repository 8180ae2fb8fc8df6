/*
 * A queue of tasks kept in storage, read with peek and remove, with an optional listener for adds
 * and removes.
 */
package me.welretor.util.offline;

public interface PerisitantTask<T> {
	public int size();
	public void add(T task);
	public void remove(T task);
	public T peek();
	public void setListener(Listener<T> listener);
	public static interface Listener<T> {
		public void onAdd(PerisitantTask<T> queue, T task);
		public void onRemove(PerisitantTask<T> queue);
	}
}
