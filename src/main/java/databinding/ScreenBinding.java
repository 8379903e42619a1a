/*
 * Inflates the screen layout without a parent and resolves, in one pass, every view the scalp and
 * hair page uses into public final fields, so callers read fields instead of looking views up. The
 * views are buttons, image views, five numbered step icons and labels, four step line views, text
 * views, section layouts, a loading bar and an options list. An id absent from the layout leaves
 * its field null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbelix.buyume.R;

/**
 * View binding of layout/screen.xml (ScalpHairActivity's page), with the views it uses.
 */
public final class ScreenBinding {
    /**
     * Kept as a plain View, so the layout's root may be of any view type, unlike the bindings that
     * cast to LinearLayout.
     */
    private final View root;
    public final WebView webView;
    public final Button btnCapture, btnNext, btnRetake, btnRetry;
    public final ImageView ivBack, ivCapturedImage, ivReferenceImage, ivSelectedOption, ivUserImage;
    /**
     * Icons and labels are numbered 1 to 5, while the line views below are numbered only 1 to 4.
     */
    public final ImageView ivStep1, ivStep2, ivStep3, ivStep4, ivStep5;
    public final TextView tvStep1, tvStep2, tvStep3, tvStep4, tvStep5;
    public final TextView tvCameraHint, tvSelectPrompt, tvSelectedOption, tvTitle;
    /**
     * Declared as plain View, so callers can use only View methods on these sections without a
     * cast.
     */
    public final View layoutAnalysis, layoutCamera, layoutConnected, layoutDisconnected, layoutInfo;
    public final View lineStep1, lineStep2, lineStep3, lineStep4;
    public final ProgressBar pbLoading;
    public final RecyclerView rvOptions;

    /**
     * findViewById casts to each field's declared type, so a view of another class in the layout
     * throws ClassCastException here, while the binding is built.
     */
    private ScreenBinding(View root) {
        this.root = root;
        webView = root.findViewById(R.id.webView);
        btnCapture = root.findViewById(R.id.btnCapture);
        btnNext = root.findViewById(R.id.btnNext);
        btnRetake = root.findViewById(R.id.btnRetake);
        btnRetry = root.findViewById(R.id.btnRetry);
        ivBack = root.findViewById(R.id.ivBack);
        ivCapturedImage = root.findViewById(R.id.ivCapturedImage);
        ivReferenceImage = root.findViewById(R.id.ivReferenceImage);
        ivSelectedOption = root.findViewById(R.id.ivSelectedOption);
        ivUserImage = root.findViewById(R.id.ivUserImage);
        ivStep1 = root.findViewById(R.id.ivStep1);
        ivStep2 = root.findViewById(R.id.ivStep2);
        ivStep3 = root.findViewById(R.id.ivStep3);
        ivStep4 = root.findViewById(R.id.ivStep4);
        ivStep5 = root.findViewById(R.id.ivStep5);
        tvStep1 = root.findViewById(R.id.tvStep1);
        tvStep2 = root.findViewById(R.id.tvStep2);
        tvStep3 = root.findViewById(R.id.tvStep3);
        tvStep4 = root.findViewById(R.id.tvStep4);
        tvStep5 = root.findViewById(R.id.tvStep5);
        tvCameraHint = root.findViewById(R.id.tvCameraHint);
        tvSelectPrompt = root.findViewById(R.id.tvSelectPrompt);
        tvSelectedOption = root.findViewById(R.id.tvSelectedOption);
        tvTitle = root.findViewById(R.id.tvTitle);
        layoutAnalysis = root.findViewById(R.id.layoutAnalysis);
        layoutCamera = root.findViewById(R.id.layoutCamera);
        layoutConnected = root.findViewById(R.id.layoutConnected);
        layoutDisconnected = root.findViewById(R.id.layoutDisconnected);
        layoutInfo = root.findViewById(R.id.layoutInfo);
        lineStep1 = root.findViewById(R.id.lineStep1);
        lineStep2 = root.findViewById(R.id.lineStep2);
        lineStep3 = root.findViewById(R.id.lineStep3);
        lineStep4 = root.findViewById(R.id.lineStep4);
        pbLoading = root.findViewById(R.id.pbLoading);
        rvOptions = root.findViewById(R.id.rvOptions);
    }

    public static ScreenBinding inflate(LayoutInflater inflater) {
        // The parent is null and attachToRoot is false, so the root's layout_ attributes wait
        // until getRoot is added to a parent.
        return new ScreenBinding(inflater.inflate(R.layout.screen, null, false));
    }

    public View getRoot() {
        return root;
    }
}
