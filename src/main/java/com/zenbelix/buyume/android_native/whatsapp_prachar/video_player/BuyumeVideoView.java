package com.zenbelix.buyume.android_native.whatsapp_prachar.video_player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * VideoView that measures itself to fit a given video size, keeping the aspect ratio, and tracks a
 * mute flag alongside the system stream mute.
 */
public class BuyumeVideoView extends VideoView implements MediaPlayer.OnPreparedListener {


    public BuyumeVideoView(Context context, AttributeSet attr) {
        super(context, attr);
        setOnPreparedListener(this);
        this.context = context;
    }

    private MediaPlayer mediaPlayer;
    private int videoWidth;
    private int videoHeight;
    private Context context;

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    // Maps a 0..100 level onto a logarithmic volume curve.
    private void setVolume(int level) {
        // Does nothing until a player has been stored by onPrepared.
        if (mediaPlayer == null) {
            return;
        }
        final int MAX_VOLUME = 100;
        // For example, level 0 gives 1 - log(100)/log(100) = 0, level 90 gives 1 -
        // log(10)/log(100) = 0.5, and level 100 or more gives 1 because the log term is 0.
        final float newVolume = (float) (1 - ((MAX_VOLUME - level > 0 ? Math.log(MAX_VOLUME - level) : 0)
                / Math.log(MAX_VOLUME)));
        mediaPlayer.setVolume(newVolume, newVolume);
    }

    boolean muted;

    public boolean isMuted() {
        return muted;
    }

    public void mute() {
        AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This mutes STREAM_MUSIC for the whole device, not just this player. The muted flag only
        // mirrors it.
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        setMuteVideo(true);
    }

    /**
     * Does not request a new layout, so the new size applies at the next measure pass.
     */
    public void setVideoSize(int _videoWidth, int _videoHeight) {
        videoWidth = _videoWidth;
        videoHeight = _videoHeight;
    }

    public void unmute() {
        AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        setMuteVideo(false);
    }

    public void setMuteVideo(boolean muted) {
        this.muted = muted;
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Obtain the size of the enclosing view
        int viewWidth = View.getDefaultSize(videoWidth, widthSpec);
        int viewHeight = View.getDefaultSize(videoHeight, heightSpec);

        // A zero width or height keeps the default size. For example, a 1920x1080 video in a
        // 1000x1000 space measures 1000x562.
        if (videoWidth > 0 && videoHeight > 0) {
            // Keep the video's aspect ratio within the available space.
            if (videoWidth * viewHeight > viewWidth * videoHeight) {
                // If the video is wider than the enclosing view, adjust the height
                viewHeight = viewWidth * videoHeight / videoWidth;
            } else if (videoWidth * viewHeight < viewWidth * videoHeight) {
                // If the video is taller than the enclosing view, adjust the width
                viewWidth = viewHeight * videoWidth / videoHeight;
            }
        }
        // Set the size of the view which is displaying the video
        setMeasuredDimension(viewWidth, viewHeight);
    }


}
