/*
 * Pairs an SDK screen type with a data string, both held in public mutable fields.
 */
package ru.lorravel.app.mvvm.models;

import tech.brisavik.sdk.core.PayControlSdk;

public class DeepLink {
	public static final String DEEP_LINK_PATTERN = "^\\s?[\\w\\d_-]+://.*";
	public PayControlSdk.ScreenType type;
	public String data;

	public DeepLink(PayControlSdk.ScreenType type, String data) {
		this.type = type;
		this.data = data;
	}

	@Override
	public String toString() {
		return "DeepLink{" +
				"type=" + type +
				", data='" + data + '\'' +
				'}';
	}

}
