/*
 * Interface for a unit of work that runs with an AsyncOperation.
 */
package com.obmelio;

public interface IHDLibraryRunnable {
    void run(AsyncOperation operation);
}
