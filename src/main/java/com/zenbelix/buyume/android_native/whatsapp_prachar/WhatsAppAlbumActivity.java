/*
 * Shows the items of one album. The chosen album arrives through the static albumData, and
 * onCreate restores it from saved state when one exists. onCreate then reads the session token
 * from shared preferences and calls loadAlbum, which fetches the album's items over the API and
 * fills the list. onSaveInstanceState stores albumData as Gson JSON under "album" so that a
 * recreated activity can read it back before loading.
 */
package com.zenbelix.buyume.android_native.whatsapp_prachar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import adapter.AlbumItemAdapter;

import api.ApiClient;

import com.zenbelix.buyume.R;
import com.google.gson.Gson;

import databinding.WhatsAppAlbumBinding;

import java.util.ArrayList;

import model.Album;
import model.AlbumItem;
import model.AlbumResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WhatsAppAlbumActivity extends AppCompatActivity {

    Activity activity;
    Context context;
    WhatsAppAlbumBinding binding;
    SharedPreferences prefs;
    ArrayList<AlbumItem> albums;
    AlbumItemAdapter adapter;
    String title = "";
    /**
     * Read in onCreate from the "token" preference, where WhatsAppPracharActivity stores it; it
     * stays empty if no token was ever stored.
     */
    String token = "";

    /**
     * Must be set before this activity starts: loadAlbum reads its id without a null check, and
     * onCreate only guards the title. A restored activity reads it back from its saved state, as
     * the static is gone when the process was killed.
     */
    public static Album albumData;

    /**
     * Shows a dialog the user cannot dismiss while the request runs. Each callback dismisses it
     * first, so it closes on success, on an HTTP error and on a network failure alike.
     */
    private void loadAlbum() {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage("Please wait...");
        dialog.show();

        Log.e("fdasfsafasdf", new Gson().toJson(albumData));

        ApiClient.getService().getAlbumItems(token, albumData.getId()).enqueue(new Callback<AlbumResponse>() {
            @Override
            public void onFailure(Call<AlbumResponse> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<AlbumResponse> call, Response<AlbumResponse> response) {
                dialog.dismiss();

                // A non-2xx status ends in the "Data not found" toast and leaves the list as it
                // was.
                if (response.isSuccessful()) {

                    albums = response.body().getData();
                    Log.e("fdasfsafasdf", new Gson().toJson(albums));
                    // A new adapter is built for every response, so a repeated load replaces the
                    // list rather than appending to it.
                    adapter = new AlbumItemAdapter(context, albums);
                    binding.itemList.setAdapter(adapter);
                } else {
                    Toast.makeText(context, "Data not found", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void backPress(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the title and the request below use it.
        if (savedInstanceState != null && savedInstanceState.containsKey("album"))
            albumData = new Gson().fromJson(savedInstanceState.getString("album"), Album.class);
        activity = this;
        context = this;
        // The binding must exist before loadAlbum runs, because its callback writes to
        // binding.itemList.
        binding = WhatsAppAlbumBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        token = prefs.getString("token", "");

        if (albumData != null&&albumData.getTitle()!=null) {
            binding.titleText.setText(albumData.getTitle());
        }

        loadAlbum();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("album", new Gson().toJson(albumData));
    }
}
