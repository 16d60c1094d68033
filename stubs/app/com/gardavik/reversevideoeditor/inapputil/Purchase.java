/*
 * Stand-in for the billing helper's purchase (no billing service here, so none is ever made).
 */
package com.gardavik.reversevideoeditor.inapputil;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
