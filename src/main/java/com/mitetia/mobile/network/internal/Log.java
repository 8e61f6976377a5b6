/*
 * Single-method sink for text log messages; implementations decide whether and where to write
 * them.
 */
package com.mitetia.mobile.network.internal;

public interface Log {

	void log(String message);
}
