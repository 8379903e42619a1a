/*
 * RecyclerView adapter over the list it is given. onCreateViewHolder inflates a card, and each
 * holder looks up its image and name views once; onBindViewHolder fills them from the product at
 * that position.
 */
package products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbelix.buyume.R;

import java.util.ArrayList;

/**
 * Shows each product as a card with its image and name.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {
    Context context;
    /**
     * Held, not copied, so later edits to the list show only after the adapter is notified.
     */
    ArrayList<ProductItem> products;

    public ProductAdapter(Context context, ArrayList<ProductItem> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.inflate_products, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ProductItem product = this.products.get(i);
        // The image is a resource id, not a URL or a bitmap.
        viewHolder.image.setImageResource(product.getImage());
        viewHolder.name.setText(product.getName());
    }

    @Override
    public int getItemCount() {
        return this.products.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        public ViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.iv_product);
            this.name = view.findViewById(R.id.tv_product_name);
        }
    }
}
