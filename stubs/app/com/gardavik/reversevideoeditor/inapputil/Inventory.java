/*
 * Stand-in for the billing helper's inventory (no billing service here): the items owned.
 */
package com.gardavik.reversevideoeditor.inapputil;

import java.util.Set;

public class Inventory {

	private final Set<String> ownedSkus;

	Inventory(Set<String> ownedSkus) {
		this.ownedSkus = ownedSkus;
	}

	public boolean hasPurchase(String sku) {
		return ownedSkus.contains(sku);
	}
}
