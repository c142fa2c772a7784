/*
 * Inbox list screen that adds nothing to SimpleListViewActivity.
 */
package com.wellavex.swap;

public class InboxActivity extends SimpleListViewActivity {
}
