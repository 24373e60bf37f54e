/*
 * Callback interface for initialization: error code, database-upgraded flag and database version.
 */
package com.obmelio;

public interface IHDLibraryInitializeCallback {
    void callback(int errorCode, boolean dbUpgraded, int dbVersion);
}
