/*
 * Inflates photo_editor without a parent and looks up the editor's views once, exposing them as
 * final fields. These are the image frame and text container, the text-size panel with its seek
 * bar and close button, and the bold, size, colour, save and share controls. The layout's root
 * must be a LinearLayout or the cast in inflate fails. An id missing from the layout leaves its
 * field null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenbelix.buyume.R;

/** View binding of layout photo_editor. */
public final class PhotoEditorBinding {

    private final LinearLayout rootView;
    public final RelativeLayout editorFrame;
    public final ImageView editorImage;
    public final RelativeLayout textContainer;
    public final LinearLayout textSizeLayout;
    public final SeekBar textSizeSeekBar;
    public final TextView closeTextSizeButton;
    public final LinearLayout boldButton;
    public final TextView boldLabel;
    public final TextView textSizeButton;
    public final TextView colorButton;
    public final TextView saveButton;
    public final TextView shareButton;

    /**
     * Private, so inflate is the only way to build one, and each view is looked up exactly once.
     */
    private PhotoEditorBinding(LinearLayout rootView) {
        this.rootView = rootView;
        editorFrame = rootView.findViewById(R.id.editor_frame);
        editorImage = rootView.findViewById(R.id.editor_image);
        textContainer = rootView.findViewById(R.id.text_container);
        textSizeLayout = rootView.findViewById(R.id.text_size_layout);
        textSizeSeekBar = rootView.findViewById(R.id.text_size_seek_bar);
        closeTextSizeButton = rootView.findViewById(R.id.close_text_size_button);
        boldButton = rootView.findViewById(R.id.bold_button);
        boldLabel = rootView.findViewById(R.id.bold_label);
        textSizeButton = rootView.findViewById(R.id.text_size_button);
        colorButton = rootView.findViewById(R.id.color_button);
        saveButton = rootView.findViewById(R.id.save_button);
        shareButton = rootView.findViewById(R.id.share_button);
    }

    public static PhotoEditorBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's own layout_ attributes are not applied until getRoot is
        // placed in a parent.
        return new PhotoEditorBinding((LinearLayout) inflater.inflate(R.layout.photo_editor, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
