/*
 * Shows each album item's image in a row and starts the photo editor activity when a row is
 * tapped. Unlike AlbumAdapter, it passes the choice in the intent, as an EditorData built from the
 * item's id and image URL under the extra key "data". The editor must read the extra back under
 * that same key. Rows come from item_album_item, and Glide shows the placeholder until each image
 * loads.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.whatsapp_prachar.PhotoEditorActivity;

import java.util.ArrayList;

import model.AlbumItem;
import model.EditorData;

/** An album's items; a click opens the photo editor on that item's template. */
public class AlbumItemAdapter extends RecyclerView.Adapter<AlbumItemAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held by reference; getItemCount reads its current size.
     */
    private final ArrayList<AlbumItem> items;

    public AlbumItemAdapter(Context context, ArrayList<AlbumItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_album_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AlbumItem item = items.get(position);
        Glide.with(context).load(item.getImageUrl()).placeholder(R.drawable.placeholder).into(holder.image);
        // The listener is replaced on each bind so a recycled row opens the item now bound to it;
        // the EditorData is built only at tap time.
        holder.itemView.setOnClickListener(view -> context.startActivity(new Intent(context, PhotoEditorActivity.class)
                .putExtra("data", new EditorData(item.getId(), item.getImageUrl()))));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_image);
        }
    }
}
