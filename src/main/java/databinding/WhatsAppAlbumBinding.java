/*
 * Inflates the album layout without a parent, casts its root to LinearLayout and resolves the
 * title text and the item RecyclerView once into final fields. getRoot returns that root for
 * display.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbelix.buyume.R;

/** View binding of layout whats_app_album. */
public final class WhatsAppAlbumBinding {

    private final LinearLayout rootView;
    public final TextView titleText;
    public final RecyclerView itemList;

    private WhatsAppAlbumBinding(LinearLayout rootView) {
        this.rootView = rootView;
        titleText = rootView.findViewById(R.id.title_text);
        itemList = rootView.findViewById(R.id.item_list);
    }

    public static WhatsAppAlbumBinding inflate(LayoutInflater inflater) {
        // Fails with ClassCastException if the layout's root is not a LinearLayout.
        return new WhatsAppAlbumBinding((LinearLayout) inflater.inflate(R.layout.whats_app_album, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
