/*
 * Opens the hair comparison layout, reads the "type" extra (0 when absent) and binds the title
 * view. The image and comparison lists start empty, and nothing in this class fills them.
 */
package com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenbelix.buyume.R;

import app.diagnosis.CompareItem;
import app.diagnosis.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class HairComparisonActivity extends AppCompatActivity {
    Context context;
    private List<ImageItem> imageItems = new ArrayList<ImageItem>();
    private ArrayList<CompareItem> comparisonItems = new ArrayList<>();
    int type=0;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hair_comparison);

        context=HairComparisonActivity.this;

        type=getIntent().getIntExtra("type",0);
        titleView=findViewById(R.id.tv_title);

    }

    /**
     * Takes a View so it can serve as a click handler, and only passes control to the normal back
     * action.
     */
    public void backPress(View view){
        onBackPressed();
    }

}
