/*
 * Callback interface that reports a success flag and an int status code.
 */
package com.obmelio;

public interface IHDLibraryExecuteCallback {
    void callback(boolean isSuccess, int statusCode);
}
