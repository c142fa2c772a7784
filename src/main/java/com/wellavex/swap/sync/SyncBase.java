/*
 * Shared base for the sync steps. It holds the Context and Show they work on, a localized
 * no-connectivity message read once at construction, and exception types the steps can throw.
 */
package com.wellavex.swap.sync;

import android.content.Context;

import com.wellavex.swap.R;
import com.wellavex.swap.Show;

public abstract class SyncBase {

  protected String noInternetConnectivityMessage;
  
  protected Context context;
  protected Show show;

  public SyncBase(Context context, Show show) {
    this.context = context;
    this.show = show;

    // Reading the string resource here requires a non-null context at construction.
    noInternetConnectivityMessage = context.getString(R.string.no_internet_connectivity);
  }

  /**
   * This and the other exceptions are non-static inner classes, so each instance must be created
   * through a SyncBase instance.
   */
  public class ResponseHasMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResponseHasMessageException(String message) {
      super(message);
    }
  }

  public class ValidationFailedMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationFailedMessageException(String message) {
      super(message);
    }
  }

  public class EntityHasMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public EntityHasMessageException(String message) {
      super(message);
    }
  }
  
  public class BarcodeNotForCurrentEventException extends Exception {
    private static final long serialVersionUID = 1L;

    public BarcodeNotForCurrentEventException(String message) {
      super(message);
    }
  }

}
