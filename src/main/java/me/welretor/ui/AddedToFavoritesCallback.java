/*
 * Receives the outcome of adding an item to favorites: an item with its view, or an error.
 */
package me.welretor.ui;

import android.view.View;

import me.welretor.api.model.v2.Item;

public interface AddedToFavoritesCallback {
    void updateActionView(Item item, View view);
    void onAddToFavoritesError();
}
