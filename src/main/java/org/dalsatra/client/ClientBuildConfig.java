/*
 * Holds compile-time build settings as static final constants; the private constructor keeps the
 * class from ever being instantiated.
 */
package org.dalsatra.client;

final class ClientBuildConfig {
	private ClientBuildConfig() {
	}

	static final boolean SELF_UPDATE = true;

	static final boolean DIRECT_DISTRIBUTION = true;

	static final int APP_BUILD = 73027;

	static final String UPDATE_ORIGIN = "https://download.updates.example";

	static final String CHANNEL = "play-production";

	static final long MIN_CONTENT_SEQUENCE = 1065L;

}
