/*
 * Callback interface that hands back an int status together with a MediaItemList.
 */
package com.obmelio;

public interface IHDLibraryCallback {
    void callback(int status, MediaItemList mediaItemList);
}
