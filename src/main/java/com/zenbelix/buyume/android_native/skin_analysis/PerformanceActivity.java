/*
 * Shows a skin analysis result from two static fields that must be set before launch:
 * analysisResult, a FaceResult, and bitmap, the captured image. The screen first shows the bitmap.
 * Tapping a category label loads that category's image from the result into the same view. Retake
 * sets the static retakeRequested flag and goes back. Recommend opens RecommendedActivity.
 */
package com.zenbelix.buyume.android_native.skin_analysis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenbelix.buyume.R;
import com.google.gson.Gson;

import analysis.FaceResult;

public class PerformanceActivity extends androidx.appcompat.app.AppCompatActivity {


    TextView darkText,oilnessText,wrinkles1Text,wrinkles2Text,pigmentationText,acneText,retakeButton,recommendButton;
    /**
     * Static, so it outlives this activity and must be assigned before it starts. Every category
     * handler dereferences it.
     */
    public static FaceResult analysisResult;
    public static  Bitmap bitmap;
    /**
     * Set to true only by the retake path, and this class never resets it.
     */
    public static boolean retakeRequested=false;
    ImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance);
        darkText=findViewById(R.id.tv_dark);
        oilnessText=findViewById(R.id.tv_oilness);
        wrinkles1Text=findViewById(R.id.tv_wrinkles1);
        wrinkles2Text=findViewById(R.id.tv_wrinkles2);
        pigmentationText=findViewById(R.id.tv_pigmentation);
        acneText=findViewById(R.id.tv_acness);
        imageView=findViewById(R.id.iv_image);
        retakeButton=findViewById(R.id.tv_retake);
        recommendButton=findViewById(R.id.tv_choose_recommended);

        // Only the dark, acne, first wrinkles and pigmentation labels get handlers; the oiliness
        // and second wrinkles labels are only bound.
        retakeButton.setOnClickListener(this::onRetakeClick);
        recommendButton.setOnClickListener(this::onRecommendClick);
        darkText.setOnClickListener(this::onDarkClick);
        acneText.setOnClickListener(this::onAcneClick);
        wrinkles1Text.setOnClickListener(this::onWrinklesClick);
        pigmentationText.setOnClickListener(this::onPigmentationClick);

        // Gson writes a null result as "null". A null result then makes getDarkCircle throw first,
        // so the catch block is reached in every case.
        try{
            Log.e("dsfafds",new Gson().toJson(analysisResult));
            analysisResult.getDarkCircle();
            // always ends in the fallback below
            throw null;
        } catch (Exception e) {
            e.printStackTrace();
            // The only place the initial image is set; a null bitmap leaves the view empty.
            imageView.setImageBitmap(bitmap);
        }

    }
    /**
     * Passes the retake view itself, so the id check in backPress matches tv_retake and sets the
     * flag.
     */
    private void onRetakeClick(View view){
        backPress(view);
    }
    private void onRecommendClick(View view){
        startActivity(new Intent(PerformanceActivity.this,RecommendedActivity.class));
    }
    // each detail handler shows that result image
    private void onDarkClick(View view){
        // Needs a non-null analysisResult at click time, because the getter is called before Glide
        // loads anything.
        Glide.with(PerformanceActivity.this).load(analysisResult.getDarkCircle()).into(imageView);
    }
    private void onAcneClick(View view){
        Glide.with(PerformanceActivity.this).load(analysisResult.getAcne()).into(imageView);
    }
    private void onWrinklesClick(View view){
        Glide.with(PerformanceActivity.this).load(analysisResult.getWrinkles()).into(imageView);
    }
    private void onPigmentationClick(View view){
        Glide.with(PerformanceActivity.this).load(analysisResult.getPigmentation()).into(imageView);
    }

    /**
     * Only a view with id tv_retake sets retakeRequested; any other view just goes back.
     */
    public void backPress(View view){
        if(view.getId()==R.id.tv_retake){
            Log.e("afsdfas","Retake");
            retakeRequested=true;
        }
        onBackPressed();
    }
}
