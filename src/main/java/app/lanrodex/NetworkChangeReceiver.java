/*
 * Broadcast receiver whose onReceive ignores every intent, so registering it triggers no action.
 */
package app.lanrodex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkChangeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // no handling needed
  }
}
