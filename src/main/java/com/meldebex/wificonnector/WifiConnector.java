/*
 * Serves two Cordova JavaScript actions on Android: reporting whether the device is on a named
 * Wi-Fi network, and joining one. Both actions go through a single WifiConnectionManager created
 * in initialize. Joining needs coarse location permission. When that permission is missing,
 * execute saves the callback and arguments in fields, and onRequestPermissionResult later resumes
 * the join from them, so only the latest pending request is kept.
 */
package com.meldebex.wificonnector;

import android.content.pm.PackageManager;

import com.intentfilter.wificonnect.WifiConnectionManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class WifiConnector extends CordovaPlugin {
        private static final String TAG = "WifiConnector";

    private static final String COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    private JSONArray ssidData;
    private WifiConnectionManager manager;
    private CallbackContext callbackContext;

    private static final int LOCATION_OK = 0;

    private static final int PERMISSION_DENIED_ERROR = 20;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        manager = new WifiConnectionManager(cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
            throws JSONException {
        // Actions other than the two handled here return false, which Cordova reports back to
        // JavaScript as an invalid action.
        boolean handled = false;
        if (action.equals("isConnectedToSSID")) {
            handled =  isConnectedToSSID(callbackContext, data);
        } else if (action.equals("connectSSID")) {
            if (!PermissionHelper.hasPermission(this, COARSE_LOCATION)) {
                // Keep the arguments until the permission result arrives
                this.callbackContext = callbackContext;
                PermissionHelper.requestPermission(this, LOCATION_OK, COARSE_LOCATION);
                ssidData = data;
                handled =  true;
            } else {
                handled =  connectSSID(callbackContext, data);
            }
            
        }
        return handled;
    }
  private boolean isConnectedToSSID(CallbackContext callbackContext, JSONArray data)
      throws JSONException {
    // The SSID is the first argument; getString throws JSONException if it is absent.
    String ssid = data.getString(0);

    boolean res = manager.isConnectedToSSID(ssid);
    // The answer is sent as the string "1" or "0" rather than a boolean, so a connected device
    // yields "1".
    callbackContext.success(res ? "1" : "0");

    return true;
  }

  private boolean connectSSID(CallbackContext callbackContext, JSONArray data)
          throws JSONException {
    String ssid = data.getString(0);
    WifiConnectionManager.ConnectionStateChangedListener listener = new MyConnectionStateChangedListener(callbackContext);
    WifiConnectionManager.setBindingEnabled(true);
    // This returns true at once; the listener completes the callback later with either the error
    // reason or "Ok".
    manager.connectToAvailableSSID(ssid, listener);
    return true;
  }

  private class MyConnectionStateChangedListener implements WifiConnectionManager.ConnectionStateChangedListener{

      CallbackContext callbackContext;
      MyConnectionStateChangedListener(CallbackContext callbackContext){
          this.callbackContext = callbackContext;
      }

      @Override
      public void onConnectionError(String reason) {
          callbackContext.error(reason);
      }

      @Override
      public void onConnectionEstablished() {
        // The bound network check runs before success is reported to JavaScript.
        manager.checkBoundNetworkConnectivity();
          callbackContext.success("Ok");
      }
  }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) throws JSONException
    {
        // If any entry is denied, the saved callback fails with error code 20 and no connection is
        // attempted.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }
        switch (requestCode) {
            case LOCATION_OK:
                connectSSID(this.callbackContext, this.ssidData);

                // The saved arguments are cleared after use so a later permission result cannot
                // reuse them.
                this.ssidData = null;
                break;
        }
    }

}
