/*
 * Names the two socket kinds, platform and car Wi-Fi, and gives each a fixed integer code.
 */
package com.velsabex.protocol.socket.client.constant;

public enum SocketType {
	PLATFORM_SOCKET(1), CAR_WIFI_SOCKET(2);
	private int value = 0;

	public int getValue() {
		return value;
	}

	private SocketType(int value) {
		this.value = value;
	}


}
