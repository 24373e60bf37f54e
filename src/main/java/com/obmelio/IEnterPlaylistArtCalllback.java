/*
 * Single-method callback receiving a success flag and a path string.
 */
package com.obmelio;

public interface IEnterPlaylistArtCalllback {
    void callback(boolean isSuccess, String path);
}
