/*
 * Forwards the system's power-plug broadcasts to the shared Bridge as a connected or disconnected
 * flag, and drops them while Bridge.getInstance(null) returns null.
 */
package com.brilefen.SlateMath;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerPlugStateReceiver extends BroadcastReceiver 
{
  private static final String TAG = "SlateMath-Java";

  @Override
  public void onReceive(Context context, Intent intent) 
  {
    Bridge bridge = Bridge.getInstance(null);
    if (bridge == null)
    {
      Log.w(TAG, "Bridge/Activity is not ready");
      return;
    }
      
    String action = intent.getAction();
    
    // Any other action is ignored, so only these two broadcasts reach the Bridge.
    if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
      bridge.notifyPowerConnected(true);
    } 
    else
    if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
      bridge.notifyPowerConnected(false);
    }
  }
  
}
