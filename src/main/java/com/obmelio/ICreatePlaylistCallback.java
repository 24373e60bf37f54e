/*
 * Single-method callback receiving a success flag and a long id.
 */
package com.obmelio;

public interface ICreatePlaylistCallback {
    public void callback(boolean isSuccess, long id);
}
