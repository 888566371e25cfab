/*
 * Holds user-chosen settings, currently only the microphone source, and converts them to and from
 * JSON with Gson like PlatformTunables.
 */
package com.milalia.eptt.android.common.tunable;

import android.media.MediaRecorder.AudioSource;

import com.google.gson.Gson;

public class UserTunables {

	public int micSource = AudioSource.DEFAULT;

	// Use GSON to serialize to and from JSON

	public static UserTunables fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, UserTunables.class);
	}

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this, UserTunables.class);
	}
}
