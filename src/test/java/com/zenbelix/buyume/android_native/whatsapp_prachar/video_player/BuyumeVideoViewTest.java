package com.zenbelix.buyume.android_native.whatsapp_prachar.video_player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuyumeVideoViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int[] measure(int videoWidth, int videoHeight, int width, int height) {
        BuyumeVideoView view = new BuyumeVideoView(context, null);
        view.setVideoSize(videoWidth, videoHeight);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void fitsTheVideoIntoTheGivenSpaceKeepingItsAspectRatio() {
        // Wider than the space: full width; taller: full height; same ratio or no size: the space.
        assertArrayEquals(new int[]{1000, 562}, measure(1920, 1080, 1000, 1000));
        assertArrayEquals(new int[]{540, 960}, measure(1080, 1920, 1000, 960));
        assertArrayEquals(new int[]{800, 400}, measure(200, 100, 800, 400));
        assertArrayEquals(new int[]{1000, 700}, measure(0, 0, 1000, 700));
    }

    @Test
    public void mutesAndUnmutesTheMusicStream() {
        BuyumeVideoView view = new BuyumeVideoView(context, null);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        view.mute();
        assertTrue(view.isMuted());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        view.unmute();
        assertFalse(view.isMuted());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
