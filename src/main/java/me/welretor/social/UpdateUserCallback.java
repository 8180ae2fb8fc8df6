/*
 * Single-method listener that receives a User object.
 */
package me.welretor.social;

import me.welretor.api.model.v2.User;

public interface UpdateUserCallback {
    void userUpdated(User user);
}
