/*
 * Receives the internet check result that onComparisonConfirm starts for one device maker. Success
 * dismisses the dialog and runs step 6, and failure undoes the step. Setting backPressed first
 * makes the pending cancel do nothing.
 */
package com.zenbelix.buyume.android_native.hair_analysis.new_hair_scalp;

import network.WifiCheckTask;

class WifiCheckCallback implements WifiCheckTask.WifiCheckListener {

    final ScalpHairActivity activity;

    WifiCheckCallback(ScalpHairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onWifiCheckResult(Boolean hasInternetAccess) {
        activity.backPressed = true;
        if (hasInternetAccess) {
            activity.comparisonDialog.dismiss();
            activity.updateStepUi();
        } else {
            activity.showToast("Please connect with your mobile data/Wi-Fi.");
            activity.step--;
        }
    }
}
