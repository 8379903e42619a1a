/*
 * Shows each album as a row with its title and image, and opens the album activity when a row is
 * tapped. Rows are inflated from item_album in onCreateViewHolder and filled by position in
 * onBindViewHolder. Glide loads each image and shows the placeholder until it arrives. The chosen
 * album goes to the activity through its static albumData field, set just before the activity
 * starts, and not through the intent.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.whatsapp_prachar.WhatsAppAlbumActivity;

import java.util.ArrayList;

import model.Album;

/** The marketing albums; a click opens that album's items. */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept by reference, not copied, so getItemCount always reads the list's current size; later
     * changes show only after the adapter is notified.
     */
    private final ArrayList<Album> albums;

    public AlbumAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        this.albums = albums;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row gets layout parameters from it.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Album album = albums.get(position);
        holder.title.setText(album.getTitle());
        Glide.with(context).load(album.getImageUrl()).placeholder(R.drawable.placeholder).into(holder.image);
        // A new listener is set on every bind, so a recycled row opens the album it now shows.
        holder.itemView.setOnClickListener(view -> {
            // Written before startActivity so the field already holds this album when the activity
            // starts; because it is static, a second tap overwrites it.
            WhatsAppAlbumActivity.albumData = album;
            context.startActivity(new Intent(context, WhatsAppAlbumActivity.class));
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.album_image);
            title = itemView.findViewById(R.id.album_title);
        }
    }
}
