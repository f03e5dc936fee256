/*
 * Holds no message, unlike Play billing's IabResult.
 */
package com.velverel.plugin.util;

/**
 * Stand-in for the Google Play billing helper's result (the billing service is not rebuilt here).
 * Response 0 is success.
 */
public class IabResult {
	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
