/*
 * Shows one local image file, loaded with Glide from the path passed as the "data" extra, with a
 * touch listener attached to the image view.
 */
package com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis;

import android.os.Bundle;
import android.widget.ImageView;

import touch.ImageTouchListener;

import com.bumptech.glide.Glide;
import com.zenbelix.buyume.R;

import java.io.File;

public class PreviewImageActivity extends androidx.appcompat.app.AppCompatActivity {

    ImageView imageView;
    String imagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);

        imageView = findViewById(R.id.iv_image);
        // Must hold a file path, because a missing extra gives null, and new File(null) throws a
        // NullPointerException.
        imagePath = getIntent().getStringExtra("data");

        imageView.setOnTouchListener(new ImageTouchListener(PreviewImageActivity.this));
        Glide.with(this).load(new File(imagePath)).into(imageView);
    }
}
