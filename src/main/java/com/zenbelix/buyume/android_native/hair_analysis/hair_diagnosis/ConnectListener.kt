/*
 * Handles the outcome of the camera Wi-Fi connection that `HairCameraActivity.connectToCamera`
 * starts. On success it first rebuilds the shared signal thread and then starts that new thread
 * listening. It then reloads the stream page, hides the retry button and shows a fresh progress
 * dialog. On failure it toasts only when the preceding scan found no matching network.
 */
package com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis

import android.content.Context
import android.view.View
import android.widget.Toast
import connection.ConnectionListener
import connection.ErrorCode

internal class ConnectListener(
    private val applicationContext: Context,
    private val mContext: HairCameraActivity
) :
    ConnectionListener {
    override fun onConnected() {
        Toast.makeText(applicationContext, "SUCCESS!", Toast.LENGTH_SHORT).show()
        HairCameraActivity.restartSignal(mContext)
        HairCameraActivity.signalThread!!.startListening()
        mContext.webView.reload()
        HairCameraActivity.retryButton.visibility = View.GONE
        HairCameraActivity.showProgressDialog(mContext)
        HairCameraActivity.progressDialog!!.show()
    }

    override fun onConnectionFailed(errorCode: ErrorCode) {
        if (mContext.scanResult == null) {
            Toast.makeText(applicationContext, "Unable to find " + mContext.ssid, Toast.LENGTH_SHORT).show()
        }
    }

}
