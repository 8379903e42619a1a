package com.zenbelix.buyume.android_native.whatsapp_prachar;

import static com.zenbelix.buyume.android_native.whatsapp_prachar.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.google.gson.Gson;
import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.native_bridge.MyBasicModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import model.Album;
import model.EditorData;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppPracharActivityTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestBackend.start("stubs/backend/backend-data.json");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private ActivityController<WhatsAppPracharActivity> open(String token) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhatsAppPracharActivity.class);
        if (token != null) {
            intent.putExtra("data", token);
        }
        return Robolectric.buildActivity(WhatsAppPracharActivity.class, intent).setup();
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsAlbumsThenAnAlbumsItemsThenOpensTheEditor() throws Exception {
        WhatsAppPracharActivity activity = open("token-1").get();
        await(() -> activity.adapter != null);
        assertEquals("token-1", activity.getSharedPreferences(activity.getString(R.string.app_name),
                Context.MODE_PRIVATE).getString("token", null));
        assertEquals(2, activity.binding.albumList.getAdapter().getItemCount());

        row(activity.binding.albumList, 1).performClick();
        Intent albumIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhatsAppAlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
        WhatsAppAlbumActivity album = Robolectric.buildActivity(WhatsAppAlbumActivity.class, albumIntent).setup().get();
        assertEquals("Salon services", album.binding.titleText.getText().toString());
        await(() -> album.adapter != null);
        assertEquals(1, album.albums.size());

        row(album.binding.itemList, 0).performClick();
        Intent editorIntent = shadowOf(album).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), editorIntent.getComponent().getClassName());
        EditorData data = (EditorData) editorIntent.getSerializableExtra("data");
        assertEquals("salon-1", data.getId());
        assertEquals(backend.url() + "files/salon-1.png", data.getImageUrl());
    }

    @Test
    public void videoLoopsMutesAndPausesOnTap() throws Exception {
        WhatsAppPracharActivity activity = open("token-1").get();
        await(() -> activity.adapter != null);
        assertEquals(View.VISIBLE, activity.binding.videoSection.getVisibility());
        ShadowVideoView video = shadowOf(activity.binding.videoView);
        assertEquals(backend.url() + "files/intro.mp4", video.getVideoPath());

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getVideoPath());
        player.prepare();
        video.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.binding.loader.getVisibility());

        activity.binding.muteButton.performClick();
        assertTrue(activity.binding.videoView.isMuted());
        assertEquals(activity.getColor(R.color.red), activity.binding.muteButton.getImageTintList().getDefaultColor());
        activity.binding.muteButton.performClick();
        assertFalse(activity.binding.videoView.isMuted());
        assertEquals(activity.getColor(R.color.white), activity.binding.muteButton.getImageTintList().getDefaultColor());

        // Robolectric's VideoView plays once started; a tap pauses it and shows the play button
        activity.binding.videoView.start();
        activity.binding.videoView.performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, activity.binding.playButton.getVisibility());
        // A tap on the paused video, or on the play button, continues it
        activity.binding.videoView.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        activity.binding.videoView.performClick();
        activity.binding.playButton.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, activity.binding.playButton.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, activity.binding.controls.getVisibility());
    }

    @Test
    public void hidesVideoWithoutUrlReloadsAfterEditorSaveAndBackClearsOpenFlag() throws Exception {
        backend.stop();
        File data = File.createTempFile("backend-data", ".json");
        Files.writeString(data.toPath(), "{\"videoUrl\": \"\", \"albums\": []}");
        backend = TestBackend.start(data.getPath());
        ActivityController<WhatsAppPracharActivity> controller = open("token-1");
        WhatsAppPracharActivity activity = controller.get();
        await(() -> activity.adapter != null);
        assertEquals(View.GONE, activity.binding.videoSection.getVisibility());

        Object first = activity.adapter;
        PhotoEditorActivity.isSaving = true;
        controller.pause().resume();
        assertFalse(PhotoEditorActivity.isSaving);
        await(() -> activity.adapter != first);

        MyBasicModule.isAlreadyOpenMarket = true;
        activity.onBackPressed();
        assertFalse(MyBasicModule.isAlreadyOpenMarket);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedAndUnsuccessfulRequestsToast() throws Exception {
        open(null);
        await(() -> "Data not found".equals(ShadowToast.getTextOfLatestToast()));

        backend.stop();
        open("token-1");
        await(() -> "Some error occurred".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theMuteIsLiftedWhileTheScreenIsAway() throws Exception {
        ActivityController<WhatsAppPracharActivity> controller = open("token-1");
        WhatsAppPracharActivity activity = controller.get();
        await(() -> activity.adapter != null);
        activity.binding.muteButton.performClick();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        controller.pause();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        controller.resume();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void anAlbumScreenRestoredAfterTheProcessDiedKeepsItsAlbum() {
        WhatsAppAlbumActivity.albumData = new Gson().fromJson("{\"id\": \"salon\", \"title\": \"Salon services\"}", Album.class);
        Bundle state = new Bundle();
        Robolectric.buildActivity(WhatsAppAlbumActivity.class).setup().saveInstanceState(state);
        WhatsAppAlbumActivity.albumData = null;
        WhatsAppAlbumActivity album = Robolectric.buildActivity(WhatsAppAlbumActivity.class).setup(state).get();
        assertEquals("Salon services", album.binding.titleText.getText().toString());
    }
}
