/*
 * Downloads configuration changes since the cursor saved under ConfigSync and applies them to the
 * Show. Every failure sets show.lastSyncBad and throws. An invalid-credential message also marks
 * the show deactivated.
 */
package com.wellavex.swap.sync;

import android.content.Context;

import com.wellavex.swap.API;
import com.wellavex.swap.R;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;

public class SyncConfiguration extends SyncBase {
  
  // DATA
  final String NEXT_SINCE_VIEW = "ConfigSync";
  final String MESSAGE_FAILED_DOWNLOAD_CONFIGURATION = "Failed to download configuration - ";

  public SyncConfiguration(Context context, Show show) {
    super(context, show);
  }

  public void download(int timeout) throws Exception {
    ShowDatabase db = ShowDatabase.getActiveDatabase(context);

    API.Configuration configuration;
    try {
      configuration = API.getConfiguration(context, show.activationCode, show.connectKey,
          db.nextSinceValue(NEXT_SINCE_VIEW), timeout);
    } catch (Exception exc) {
      show.lastSyncBad = true;
      // Only the cause's message text is kept in the new exception, not the cause itself.
      throw new Exception(MESSAGE_FAILED_DOWNLOAD_CONFIGURATION + exc.getMessage());
    }

    if (configuration == null) {
      show.lastSyncBad = true;
      throw new Exception(context.getString(R.string.no_internet_connectivity));
    } else if (configuration.hasMessage()) {
      show.lastSyncBad = true;
      if (configuration.getInvalidCredentialMessage() != null) {
        show.deactivated = true;
      }
      // Only the first server message is reported.
      throw new ResponseHasMessageException(MESSAGE_FAILED_DOWNLOAD_CONFIGURATION
          + configuration.Messages[0].MessageText);
    } else {
      show.updateShowConfiguration(configuration.Configs);
      // The cursor is saved only when present and not "0", so such a reply leaves the previous
      // cursor for the next call.
      if (configuration.NextSinceValue != null && !configuration.NextSinceValue.equals("0")) {
        db.saveNextSinceValue(configuration.NextSinceValue, NEXT_SINCE_VIEW);
      }
    }
  }

}
