/*
 * Keeps no SKU details, unlike Play billing's Inventory.
 */
package com.velverel.plugin.util;

import java.util.HashMap;

/**
 * Stand-in for the Google Play billing helper's inventory (the billing service is not rebuilt here):
 * the purchases bought and not consumed, by sku.
 */
public class Inventory {
	final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
