/*
 * Exposes the CPU count and CPU clock as static native queries.
 */
package com.obmelio;

public class SystemInfo {
	public static native int getCpuCount();
	public static native int getCpuClock();
}
