/*
 * Inflates whats_app_prachar without a parent and resolves its views once into final fields. These
 * are the album list, the video section and frame, the custom video view, a loader, and a controls
 * row with mute and play buttons. The root must be a LinearLayout, and the view at video_view must
 * be of the custom video view class, or construction throws ClassCastException.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.whatsapp_prachar.video_player.BuyumeVideoView;

/** View binding of layout whats_app_prachar. */
public final class WhatsAppPracharBinding {

    private final LinearLayout rootView;
    public final RecyclerView albumList;
    public final FrameLayout videoSection;
    public final FrameLayout videoFrame;
    public final BuyumeVideoView videoView;
    public final ProgressBar loader;
    public final LinearLayout controls;
    public final ImageView muteButton;
    public final ImageView playButton;

    /**
     * Private, so inflate is the only entry point; a missing id leaves its field null.
     */
    private WhatsAppPracharBinding(LinearLayout rootView) {
        this.rootView = rootView;
        albumList = rootView.findViewById(R.id.album_list);
        videoSection = rootView.findViewById(R.id.video_section);
        videoFrame = rootView.findViewById(R.id.video_frame);
        videoView = rootView.findViewById(R.id.video_view);
        loader = rootView.findViewById(R.id.loader);
        controls = rootView.findViewById(R.id.controls);
        muteButton = rootView.findViewById(R.id.mute_button);
        playButton = rootView.findViewById(R.id.play_button);
    }

    public static WhatsAppPracharBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root's layout_ attributes are applied only once getRoot is
        // attached.
        return new WhatsAppPracharBinding((LinearLayout) inflater.inflate(R.layout.whats_app_prachar, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
