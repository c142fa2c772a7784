/*
 * Stand-in for Firebase Cloud Messaging, which no package registry serves as a plain library. It
 * keeps the topics the app subscribes to on this device; no push message ever arrives.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	private final Set<String> mTopics = Collections.synchronizedSet(new HashSet<String>());

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public void subscribeToTopic(String topic) {
		mTopics.add(topic);
	}

	public void unsubscribeFromTopic(String topic) {
		mTopics.remove(topic);
	}
}
