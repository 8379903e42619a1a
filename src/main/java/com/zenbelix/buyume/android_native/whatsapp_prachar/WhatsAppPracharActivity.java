/*
 * Opens the feature's main screen. It takes the session token from the launching intent, stores it
 * for WhatsAppAlbumActivity, then fetches an album list and an optional video URL in one request.
 * Albums fill a list, and a non-empty URL shows the video section and wires the custom video view,
 * whose prepared callback starts looping playback. onPause pauses playback and lifts the
 * device-wide mute, onResume resumes it, and control overlays are hidden again by a one-second
 * timer.
 */
package com.zenbelix.buyume.android_native.whatsapp_prachar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import adapter.AlbumAdapter;

import api.ApiClient;

import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.native_bridge.MyBasicModule;
import com.google.gson.Gson;

import databinding.WhatsAppPracharBinding;

import java.util.ArrayList;

import model.Album;
import model.PracharResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WhatsAppPracharActivity extends AppCompatActivity {

    Activity activity;
    Context context;
    WhatsAppPracharBinding binding;
    SharedPreferences prefs;
    MediaPlayer mediaPlayer;
    String videoUrl = "";
    float volumeLevel = 15f;
    boolean wasPlaying = false;

    String token = "";
    AlbumAdapter adapter;

    /**
     * Lets onResume skip resuming on the resume that directly follows onCreate, when no video has
     * been set up yet.
     */
    boolean isFirstResume = true;

    public void backPress(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        MyBasicModule.isAlreadyOpenMarket = false;
        super.onBackPressed();
    }

    ArrayList<Album> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onBackPressed, as ChooseAnalysisActivity does with isAlreadyOpen.
        MyBasicModule.isAlreadyOpenMarket = true;
        activity = this;
        context = this;
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Without this extra, token keeps its empty default, because it is not read back from
        // preferences here.
        if (getIntent().hasExtra("data")) {
            token = getIntent().getStringExtra("data");
            // Saved under the same preferences name and key that WhatsAppAlbumActivity reads.
            editor.putString("token", token).apply();
        }

        binding = WhatsAppPracharBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        loadVideos();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (binding.videoView.isPlaying()) {
            binding.videoView.pause();
        }
        // The mute is on the device's music stream, so it is lifted while this screen is away and
        // put back in onResume; the muted flag stays set.
        if (binding.videoView.isMuted()) {
            binding.videoView.unmute();
            binding.videoView.setMuteVideo(true);
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();


    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFirstResume) {
            isFirstResume = false;
        } else {
            // On later resumes playback continues, and the controls show for one second before the
            // timer hides them.
            binding.videoView.resume();
            showControls(true);
            if (binding.videoView.isMuted())
                binding.videoView.mute();
        }

        // A set PhotoEditorActivity.isSaving flag is cleared and triggers a fresh request, so the
        // data is fetched again on return.
        if (PhotoEditorActivity.isSaving) {
            PhotoEditorActivity.isSaving = false;
            loadVideos();
        }


    }

    private void loadVideos() {
        // The dialog cannot be cancelled; both callbacks dismiss it first.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage("Please wait...");
        dialog.show();

        ApiClient.getService().getPracharData(token).enqueue(new Callback<PracharResponse>() {
            @Override
            public void onFailure(Call<PracharResponse> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onResponse(Call<PracharResponse> call, Response<PracharResponse> response) {
                dialog.dismiss();
                // Errors while handling the response, such as a null body, are printed and the
                // user is told no data was found.
                try {

                    if (response.isSuccessful()) {

                        // A new adapter replaces any earlier one, so a reload swaps the whole
                        // album list.
                        items = response.body().getData().getAlbums();
                        Log.e("fdasfsafasdf", new Gson().toJson(items));
                        adapter = new AlbumAdapter(context, items);
                        binding.albumList.setAdapter(adapter);

                        videoUrl = response.body().getData().getVideoUrl();
                        Log.e("furlurlurlurldurlasf", "*****" + videoUrl + "&&&");

                        try {
                            // A null or empty URL hides the video section. Any exception while
                            // starting playback also hides it, instead of reaching the outer
                            // handler.
                            if (videoUrl != null && !videoUrl.isEmpty()) {
                                binding.videoSection.setVisibility(View.VISIBLE);
                                startVideoPlayback(WhatsAppPracharActivity.this);
                            } else {
                                binding.videoSection.setVisibility(View.GONE);
                            }
                            Log.e("furlurlurlurldurlasf", "inside url gone");

                        } catch (Exception e) {
                            binding.videoSection.setVisibility(View.GONE);
                        }

                    } else {
                        Toast.makeText(context, "Data not found", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Data not found", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void showControls(boolean show) {
        if (show) {
            binding.controls.setVisibility(View.VISIBLE);
        }
        // Handler() binds to the calling thread's looper, here the main thread. Each call posts
        // its own hide after 1000 ms and none is cancelled. With show false nothing is made
        // visible, but the hide is still scheduled.
        Handler handler = new Handler();
        handler.postDelayed(this::hideControls, 1000);
    }

    private void hideControls() {
        binding.controls.setVisibility(View.GONE);
        binding.playButton.setVisibility(View.GONE);
    }

    private void onVideoPrepared(MediaPlayer mp) {
        // Looping keeps the video repeating. The player is kept in mediaPlayer and started here,
        // so playback begins as soon as the source is ready.
        mp.setLooping(true);
        mp.setScreenOnWhilePlaying(true);
        binding.loader.setVisibility(View.GONE);
        mediaPlayer = mp;
        mediaPlayer.start();
    }

    private void toggleMute(View view) {
        // The muted flag decides the direction. mute and unmute switch the device's music stream,
        // and the button tint follows: red while muted, white otherwise.
        if (binding.videoView.isMuted()) {
            binding.muteButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
            binding.videoView.unmute();
        } else {
            binding.videoView.mute();
            binding.muteButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
        }
    }

    private void togglePlayPause(View view) {
        // A tap on the video pauses it and shows the play button, or restarts playback and flashes
        // the controls.
        if (binding.videoView.isPlaying()) {
            binding.videoView.pause();
            binding.playButton.setVisibility(View.VISIBLE);
        } else {
            showControls(true);
            binding.videoView.start();
        }
    }

    private void replayVideo(View view) {
        // Play button handler. It resumes from the current position, since start is called without
        // a seek.
        binding.videoView.start();
        binding.playButton.setVisibility(View.GONE);
        showControls(true);
    }

    private void setupVideoView() {
        binding.videoView.setVideoPath(videoUrl);
        // The frame's current size becomes the aspect ratio that the video view fits itself to in
        // onMeasure. For a 1080x608 frame in a 1080x1920 view, 1080*1920 > 1080*608, so the height
        // becomes 1080*608/1080 = 608. If the frame has not been laid out yet, both values are 0
        // and onMeasure keeps the default size.
        int width = binding.videoFrame.getWidth();
        int height = binding.videoFrame.getHeight();
        binding.videoView.setVideoSize(width, height);

        binding.videoView.setOnPreparedListener(this::onVideoPrepared);
        binding.muteButton.setOnClickListener(this::toggleMute);
        binding.videoView.setOnClickListener(this::togglePlayPause);
        binding.playButton.setOnClickListener(this::replayVideo);
    }

    static void startVideoPlayback(WhatsAppPracharActivity activity) {
        // Called from the Retrofit callback with the enclosing activity as its argument.
        activity.setupVideoView();
    }
}
