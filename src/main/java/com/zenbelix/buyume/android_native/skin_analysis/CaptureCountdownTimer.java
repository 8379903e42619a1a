/*
 * Counts down the seconds before a captured frame is uploaded, using the countdown value and
 * capture lock that FaceDetectActivity keeps in static fields. Each tick shows the count with a
 * leading zero, so 5 shows as "05", and then lowers it by one. When the timer finishes, it hides
 * the countdown, releases the lock and uploads the stored bitmap through the activity.
 */
package com.zenbelix.buyume.android_native.skin_analysis;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

class CaptureCountdownTimer extends CountDownTimer {
    final FaceDetectActivity activity;
    final Bitmap bitmap;

    CaptureCountdownTimer(FaceDetectActivity faceDetectActivity, long millisInFuture, long countDownInterval, Bitmap capturedBitmap) {
        super(millisInFuture, countDownInterval);
        activity = faceDetectActivity;
        bitmap = capturedBitmap;
    }

    @Override
    public void onFinish() {
        activity.countdownText.setVisibility(View.GONE);
        // Clearing the static lock lets updateStatus arm a new countdown on a later frame.
        FaceDetectActivity.setCaptureLocked(false);

        Log.e("dfasdf", "You can capture now");

        FaceDetectActivity.uploadCapturedImage(activity,bitmap);

    }

    @Override
    public void onTick(long millisUntilFinished) {

        activity.countdownText.setText("0"+String.valueOf(FaceDetectActivity.getCountdownSeconds()));
        FaceDetectActivity.setCountdownSeconds(FaceDetectActivity.getCountdownSeconds() - 1);
    }


}
