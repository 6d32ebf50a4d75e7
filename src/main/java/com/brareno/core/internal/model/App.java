/*
 * An app's info as the APP_INFO call answers it; a missing app_title reads as an empty string.
 */
package com.brareno.core.internal.model;

import org.json.JSONObject;

public class App {
	private final String appTitle;

	public App(JSONObject json) {
		appTitle = json.optString("app_title");
	}

	public String getAppTitle() {
		return appTitle;
	}
}
