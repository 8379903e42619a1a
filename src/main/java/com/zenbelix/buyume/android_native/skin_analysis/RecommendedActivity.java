/*
 * Shows two fixed product lists, each a hard-coded list of names and drawables given to a
 * ProductAdapter and set on its own RecyclerView. onCreate must assign the context, set the layout
 * and find both views before calling the init methods, because they use those fields.
 */
package com.zenbelix.buyume.android_native.skin_analysis;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbelix.buyume.R;

import products.ProductAdapter;
import products.ProductItem;

import java.util.ArrayList;

public class RecommendedActivity extends androidx.appcompat.app.AppCompatActivity {

    Context context;
    RecyclerView recyclerView1,recyclerView2;
    private ArrayList<ProductItem> products1;
    private ArrayList<ProductItem> products2;
    ProductAdapter adapter1,adapter2;

    /**
     * Adds four items, including two identical entries that the adapter receives as they are, so
     * both appear.
     */
    void initProducts1(){
        products1=new ArrayList<>();
        products1.add(new ProductItem("Cheryls Cosmeceuticals Derma Cleanse Face Wash",R.drawable.product1));
        products1.add(new ProductItem("Mamaearth Aloe Turmeric Gel for Skin",R.drawable.product2));
        products1.add(new ProductItem("Mamaearth Aloe Turmeric Gel for Skin",R.drawable.product2));
        products1.add(new ProductItem("Mamaearth Aloe Turmeric Fash Wash for Skin",R.drawable.product2));
        adapter1=new ProductAdapter(context,products1);
        recyclerView1.setAdapter(adapter1);
    }

    /**
     * Adds three items; the first three match the first list.
     */
    void initProducts2(){
        products2=new ArrayList<>();
        products2.add(new ProductItem("Cheryls Cosmeceuticals Derma Cleanse Face Wash",R.drawable.product1));
        products2.add(new ProductItem("Mamaearth Aloe Turmeric Gel for Skin",R.drawable.product2));
        products2.add(new ProductItem("Mamaearth Aloe Turmeric Gel for Skin",R.drawable.product2));
        adapter2=new ProductAdapter(context,products2);
        recyclerView2.setAdapter(adapter2);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first because both adapters are built with this context.
        context=this;
        setContentView(R.layout.activity_recommended_products);

        recyclerView1=findViewById(R.id.rv_recommended1);
        recyclerView2=findViewById(R.id.rv_recommended2);

        // Must follow both findViewById calls, or setAdapter would be called on a null field.
        initProducts1();
        initProducts2();
    }
    /**
     * Takes a View so it can be used as a click handler, and only triggers the normal back action.
     */
    public void backPress(View view){
        onBackPressed();
    }
}
