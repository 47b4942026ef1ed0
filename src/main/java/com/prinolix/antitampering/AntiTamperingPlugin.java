package com.prinolix.antitampering;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Cordova's entry point: the "verify" action runs AssetsIntegrity.check on the app's assets, off
 * the WebView thread, and answers {"count": n} or the message of the first failure.
 */
public class AntiTamperingPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if (!"verify".equals(action)) {
            return false;
        }
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callbackContext.success(AssetsIntegrity.check(cordova.getContext().getAssets()));
                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
        return true;
    }
}
