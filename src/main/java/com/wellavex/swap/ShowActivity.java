/*
 * Declares an empty marker interface with no methods.
 */
package com.wellavex.swap;

public interface ShowActivity {
}
