/*
 * Stand-in for Firebase instance ids, which no package registry serves as a plain library. It
 * hands out one random push token per process, as the push service would for this install.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private final String mToken = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return mToken;
	}
}
