/*
 * Builds a new default-configured OkHttpClient on every call; no instance is cached or shared.
 */
package com.soldevik.network.core.wrapper.factory;

import com.squareup.okhttp.OkHttpClient;

public final class OkHttpClientFactory {

	private OkHttpClientFactory() {
	}

	public static OkHttpClient createHttpClient() {
		return new OkHttpClient();
	}
}
