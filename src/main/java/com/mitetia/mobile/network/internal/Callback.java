/*
 * Listener for a call's outcome: the decoded result on success, or an ErrorInfo on failure.
 */
package com.mitetia.mobile.network.internal;

import com.mitetia.mobile.network.ErrorInfo;

public interface Callback<T> {

	void success(T result);

	void error(ErrorInfo error);
}
