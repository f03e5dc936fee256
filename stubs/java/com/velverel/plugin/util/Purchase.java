/*
 * Reads only productId, whereas Play billing's Purchase parses many more fields.
 */
package com.velverel.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing helper's purchase (the billing service is not rebuilt here).
 */
public class Purchase {
	final String sku;
	private final String originalJson;
	private final String signature;

	Purchase(String originalJson, String signature) throws JSONException {
		this.sku = new JSONObject(originalJson).getString("productId");
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
