/*
 * Lets the user lay editable text over a remote image, drag and restyle it, and then save or share
 * a JPEG snapshot of the result. onCreate reads the token and the EditorData extra and starts a
 * Glide load, and fetchEditorData asks the server for the template id and the text items. Its
 * callback starts a 500 ms polling loop that waits for a Glide callback to report the image
 * loaded, then builds one EditText per item, placed by positions stored as percentages of the
 * editor frame. The edit listeners, the drag handler and the toolbar controls all write changes
 * back into textItems through the index stored in each field's tag. Save and share hide empty
 * fields and capture the editor frame into MediaStore; sendImage then posts the edited items and
 * afterwards opens a viewer or a share intent.
 */
package com.zenbelix.buyume.android_native.whatsapp_prachar;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.native_bridge.MyBasicModule;
import com.github.dhaval2404.colorpicker.MaterialColorPickerDialog;
import com.github.dhaval2404.colorpicker.listener.ColorListener;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import api.ApiClient;
import databinding.PhotoEditorBinding;
import model.ApiResponse;
import model.EditorData;
import model.EditorRequest;
import model.TextItem;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity itself is the touch listener for every generated text field, so one onTouch handles
 * dragging for all of them and they share the two touch offset fields.
 */
public class PhotoEditorActivity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * The field that the color, bold and size controls act on. It stays null until renderTextViews
     * runs, and is then replaced whenever a field is clicked, gains focus, is dragged or has its
     * text changed.
     */
    EditText activeEditText;
    PhotoEditorBinding binding;
    private static final String TAG = PhotoEditorActivity.class.getSimpleName();
    /**
     * Folder for the second copy written by saveImage; it is assigned only when setupSaveDirectory
     * or the permission result finds storage access, so it can still be null before that.
     */
    private File saveDir;
    /**
     * Distance from the raw touch point to the dragged view's left and top margins, taken at
     * ACTION_DOWN and subtracted on each ACTION_MOVE so the view keeps the same grip point under
     * the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Read from shared preferences in onCreate and passed to both the fetch and the save request;
     * an empty string is passed when none is stored.
     */
    String token = "";
    /**
     * Static text sent as the third argument of the fetch request; this class only reads it, so it
     * has to be set before the activity is created.
     */
    public static String pendingText = "";

    /**
     * Shared by fetchEditorData and checkImageLoaded: the fetch callback shows it again and the
     * polling check dismisses it. sendImage uses its own local dialog instead.
     */
    ProgressDialog progressDialog;
    /**
     * Must arrive as the intent extra named data, because onCreate reads its URL and id at once.
     * Its template id is filled in from the fetch reply and sent back with the save request.
     */
    EditorData imageData;
    Context context;
    SharedPreferences prefs;
    Activity activity;
    /**
     * Set true by save and share before the capture; nothing in this class sets it back.
     */
    public static boolean isSaving = false;
    /**
     * Last size chosen on the seek bar, in dip; it comes from int division of the progress, so it
     * is always a whole number.
     */
    float textSize = 25;

    /**
     * Editing model. The list index of each item equals the tag and id of its EditText, and every
     * edit listener writes back through that index, so the list must keep its order and size while
     * the fields exist.
     */
    ArrayList<TextItem> textItems = new ArrayList<>();


    /**
     * Fields built by the last renderTextViews call; save and share walk it to hide empty fields
     * during capture.
     */
    ArrayList<EditText> editTexts = new ArrayList<>();
    /**
     * Written by the Glide callbacks and read by the polling check; once either flag is true the
     * polling stops.
     */
    boolean imageLoaded = false;
    boolean imageFailed = false;

    // Text positions are stored as percentages of the editor frame
    int referenceSize = 100;


    /**
     * Each call posts one check 500 ms later on the main thread; checkImageLoaded reschedules
     * itself until the image is ready or has failed.
     */
    private void scheduleCheck() {
        new Handler().postDelayed(() -> checkImageLoaded(), 500);
    }

    String unusedLabel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both point at this activity so the anonymous callbacks can reach it as a Context or as
        // an Activity.
        activity = this;
        context = this;
        // Clears a static flag on MyBasicModule each time this screen is created.
        MyBasicModule.isAlreadyOpenMarket = false;
        binding = PhotoEditorBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());


        // Preferences file named after the app name string; the token stored there is passed to
        // both API calls.
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        token = prefs.getString("token", "");
        Log.e("fdasfsafasdf", token.isEmpty() ? "no token" : "token stored");
        imageData = (EditorData) getIntent().getSerializableExtra("data");
        // The intent's image URL loads straight away, with a thumbnail at 30 percent of full size
        // shown first; when that URL is null, fetchEditorData loads the server's URL instead. Both
        // listeners return false, so Glide still places the drawable or the error into the view.
        Glide.with(context)
                .load(imageData.getImageUrl())
                .thumbnail(0.3f)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.e("fdasfsafasdf", "onLoadFailed");
                        // Without a URL the editor response's image is loaded next, so only a
                        // failed URL is final.
                        imageFailed = imageData.getImageUrl() != null;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Only flips the flag; the text fields are built later, when the polling
                        // check sees it.
                        imageLoaded = true;
                        Log.e("fdasfsafasdf", "onResourceReady");
                        return false;
                    }


                })
                .into(binding.editorImage);


        binding.saveButton.setOnClickListener((view) -> onSaveClicked(view));
        binding.shareButton.setOnClickListener((view) -> onShareClicked(view));

        binding.boldButton.setOnClickListener((view) -> toggleBoldStyle(view));


        // The fetch runs last; its callback, not onCreate, starts the check that finally builds
        // the text fields.
        setupSaveDirectory();
        setupListeners();
        fetchEditorData();
    }


    /**
     * On API 33 and up only the image media permission counts; below that both read and write
     * external storage must be granted. Save, share and the directory setup all depend on this
     * result.
     */
    private boolean hasStoragePermission() {
        boolean hasReadPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasImageReadPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
            return hasImageReadPermission;
        }
        boolean hasWritePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        return hasWritePermission && hasReadPermission;
    }


    /**
     * Shows a dialog that cannot be cancelled, then asks the server for the editor details of
     * imageData's id with the stored token and pendingText. A successful reply supplies the
     * template id, replaces textItems and may supply the image, and the dialog is shown again
     * until the image check finishes. On a network failure the dialog closes with a toast and no
     * text fields are built.
     */
    private void fetchEditorData() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        ApiClient.getService().getEditorDetails(token, imageData.getId(), pendingText)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        progressDialog.dismiss();
                        Log.e("fdasfsafasdf", t.toString());
                        Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        progressDialog.dismiss();
                        Log.e("fdasfsafasdf", new Gson().toJson(response.body()));

                        // Any exception while reading the reply, such as a null body, is caught
                        // and printed; the dialog is already closed and no check is scheduled, so
                        // no text fields appear.
                        try {


                            if (response.isSuccessful()) {
                                // Kept on imageData so sendImage can send it back with the edited
                                // items.
                                imageData.setTemplateId(response.body().getData().getTemplateId());

                                // Replaces the list wholesale; the server's item order fixes each
                                // field's index, tag and id.
                                textItems = response.body().getData().getTextItems();

                                // Only when the intent gave no URL; here a failure is always final
                                // because no other source remains.
                                if (imageData.getImageUrl() == null)
                                    Glide.with(context)
                                            .load(response.body().getData().getImageUrl())
                                            .thumbnail(0.3f)
                                            .listener(new RequestListener<Drawable>() {
                                                @Override
                                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                    Log.e("fdasfsafasdf", "onLoadFailed");
                                                    imageFailed = true;
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                                    imageLoaded = true;
                                                    Log.e("fdasfsafasdf", "onResourceReady");
                                                    return false;
                                                }


                                            })
                                            .into(binding.editorImage);

                                // The dialog is shown again on purpose and stays up until
                                // checkImageLoaded dismisses it, rendering the text once the
                                // image has loaded.
                                progressDialog.show();
                                scheduleCheck();

                            } else {
                                // A non-2xx status ends here with a toast; the polling never
                                // starts, so no fields are rendered.
                                Toast.makeText(context, "Data not found", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }


    /**
     * Shows a circular palette taken from the themeColors array. The chosen color is applied to
     * the active field and its hex string is written into the matching item, so the save request
     * carries it; with no active field the choice is dropped.
     */
    private void showColorPicker() {
        new MaterialColorPickerDialog.Builder(this)
                .setTitle("Choose Text Color")
                .setColorShape(ColorShape.CIRCLE)
                .setColorRes(getResources().getIntArray(R.array.themeColors))
                .setColorListener(new ColorListener() {
                    @Override
                    public void onColorSelected(int color, String hexColor) {
                        Log.e(TAG, "Color : " + color + "\nHexColor : " + hexColor);
                        if (activeEditText != null) {
                            activeEditText.setTextColor(color);


                            if (activeEditText.getTag() != null) {
                                int index = Integer.parseInt(activeEditText.getTag().toString());
                                textItems.get(index).setColor(hexColor);
                            }
                        }
                    }
                }).show();

    }


    /**
     * Builds one EditText per item inside textContainer and places it by turning the stored
     * percentages into pixels of editorFrame. It reads the frame size at call time, so it has to
     * run after layout; a zero size puts every field at the top-left corner.
     */
    private void renderTextViews() {

        editTexts = new ArrayList<>();
        Log.e("fdasfsafasdf", new Gson().toJson(textItems));

        int frameWidth = binding.editorFrame.getWidth();
        int frameHeight = binding.editorFrame.getHeight();


        for (int i = 0; i < textItems.size(); i++) {

            EditText editText = new EditText(this);

            // A color that fails to parse is caught here and the field keeps its default text
            // color.
            try {
                editText.setTextColor(Color.parseColor(textItems.get(i).getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Id and tag both hold the item index: the tag lets the listeners find the item, and
            // the id lets save and share look the view up with findViewById.
            editText.setId(i);


            editText.setText(textItems.get(i).getText());

            // The stored font size is treated as dip, the same unit the seek bar writes back.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textItems.get(i).getFontSize());


            editText.setTag(i);

            // The first field takes focus and becomes the active one, so the toolbar works before
            // the user taps anything.
            if (i == 0) {
                editText.setFocusable(true);
                activeEditText = editText;
                editText.requestFocus();
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // Coordinates of 100 or more fall back to 7 and 6, which place the field 6 percent in
            // from the left and 5 percent down from the top.
            int x = 7;
            int y = 6;
            if (textItems.get(i).getX() < referenceSize) {
                x = textItems.get(i).getX();
            }
            if (textItems.get(i).getY() < referenceSize) {
                y = textItems.get(i).getY();

            }
            // The product is computed in int before the division, so the remainder is dropped: x =
            // 25 on an 800 px frame gives (24 * 800) / 100 = 192 px, and the fallback x = 7 gives
            // 48 px.
            float px_X = ((x - 1) * frameWidth) / referenceSize;
            float px_Y = ((y - 1) * frameHeight) / referenceSize;
            Log.e("fdasfsafasdf", "pxX : " + px_X + "\npxY : " + px_Y);


            layoutParams.leftMargin = (int) px_X;
            layoutParams.topMargin = (int) px_Y;

            editText.setHint("Enter text here");
            editText.setGravity(Gravity.CENTER);


            // Style names from the server are mapped onto typefaces; any name not listed leaves
            // the default typeface. Bold and Normal are also the names toggleBoldStyle writes
            // back.
            if (textItems.get(i).getFontStyle().equals("Bold")) {
                editText.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (textItems.get(i).getFontStyle().equals("DEFAULT_BOLD")) {
                editText.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (textItems.get(i).getFontStyle().equals("Normal")) {
                editText.setTypeface(Typeface.DEFAULT);
            } else if (textItems.get(i).getFontStyle().equals("DEFAULT")) {
                editText.setTypeface(Typeface.DEFAULT);
            } else if (textItems.get(i).getFontStyle().equals("SANS_SERIF")) {
                editText.setTypeface(Typeface.SANS_SERIF);
            } else if (textItems.get(i).getFontStyle().equals("SERIF")) {
                editText.setTypeface(Typeface.SERIF);
            } else if (textItems.get(i).getFontStyle().equals("MONOSPACE")) {
                editText.setTypeface(Typeface.MONOSPACE);
            }

            // Click, focus and text change all make this field active and set the bold label,
            // which shows the action the bold button will take: Normal when the field is already
            // bold.
            editText.setOnClickListener((view) -> onTextFocused(editText, view));
            // Copy of the loop index for the anonymous watcher below, which runs after the loop
            // has moved on.
            int finalI = i;
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean b) {

                    if (b) {
                        activeEditText = editText;
                        // The typeface is compared with DEFAULT_BOLD by reference, so only fields
                        // given that exact constant count as bold; a SERIF or MONOSPACE field
                        // shows Bold.
                        if (editText.getTypeface() == Typeface.DEFAULT_BOLD) {
                            binding.boldLabel.setText("Normal");
                        } else {
                            binding.boldLabel.setText("Bold");
                        }

                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {


                    activeEditText = editText;
                    if (editText.getTypeface() == Typeface.DEFAULT_BOLD) {
                        binding.boldLabel.setText("Normal");
                    } else {
                        binding.boldLabel.setText("Bold");
                    }
                    // Each edit is copied into its item at once, so textItems holds the current
                    // text whenever a save request is built.
                    textItems.get(finalI).setText(editable.toString());

                    Log.e("dsfjdkasf", editable.toString());

                }
            });

            // The activity's onTouch drags the field; it returns false, so the EditText's own
            // click and focus handling still runs.
            editText.setOnTouchListener(this);

            // The computed margins act as left and top offsets inside the container.
            binding.textContainer.addView(editText, layoutParams);
            editTexts.add(editText);
        }

    }

    /**
     * Text views are built only after a Glide callback has set imageLoaded. A failed image load
     * closes the dialog with a message, and the check stops once the activity is destroyed.
     */
    private void checkImageLoaded() {

        if (imageLoaded) {
            progressDialog.dismiss();
            renderTextViews();
        } else if (imageFailed) {
            progressDialog.dismiss();
            Toast.makeText(context, "Image not found", Toast.LENGTH_SHORT).show();
        } else if (!isDestroyed()) {
            scheduleCheck();
        }

    }

    /**
     * Click handler for a field: makes it active and sets the bold label to the opposite of its
     * current style, the same rule the focus and text listeners use.
     */
    private void onTextFocused(EditText editText, View view) {
        activeEditText = editText;
        if (editText.getTypeface() == Typeface.DEFAULT_BOLD) {
            binding.boldLabel.setText("Normal");
        } else {
            binding.boldLabel.setText("Bold");
        }
    }

    /**
     * With permission, clears the active field's focus and saves; without it, only requests
     * permission, so the user has to press again after granting.
     */
    private void onSaveClicked(View view) {
        if (hasStoragePermission()) {
            if (activeEditText != null)
                activeEditText.clearFocus();
            saveImage();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Same gate as onSaveClicked, but it ends in shareImage, which writes only the MediaStore
     * copy.
     */
    private void onShareClicked(View view) {
        if (hasStoragePermission()) {
            if (activeEditText != null)
                activeEditText.clearFocus();
            shareImage();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * The label text decides the action: Bold applies bold and records Bold in the item, while
     * anything else applies the default typeface and records Normal. The label flips either way,
     * even with no active field.
     */
    private void toggleBoldStyle(View view) {


        if (binding.boldLabel.getText().toString().equals("Bold")) {
            binding.boldLabel.setText("Normal");
            if (activeEditText != null) {
                 if(activeEditText.getTag()!=null) {
                     int index = Integer.parseInt(activeEditText.getTag().toString());
                     textItems.get(index).setFontStyle("Bold");
                 }
                 activeEditText.setTypeface(Typeface.DEFAULT_BOLD);
            }
        } else {
            binding.boldLabel.setText("Bold");
            if (activeEditText != null) {
                if(activeEditText.getTag()!=null) {
                    int index = Integer.parseInt(activeEditText.getTag().toString());
                    textItems.get(index).setFontStyle("Normal");
                }
                 activeEditText.setTypeface(Typeface.DEFAULT);
            }
        }

    }

    /**
     * Syncs the slider to the active field before showing it: 50 px at density 2.0 is 25 dip,
     * giving progress 50.
     */
    private void showTextSizeBar(View view) {
        if (activeEditText != null) {
            // getTextSize returns pixels; the seek bar holds twice the size in dip.
            float currentSize = activeEditText.getTextSize();
            binding.textSizeSeekBar.setProgress(Math.round(currentSize * 2 / getResources().getDisplayMetrics().density));
        }
        binding.textSizeLayout.setVisibility(View.VISIBLE);
    }

    private void hideTextSizeBar(View view) {
        binding.textSizeLayout.setVisibility(View.GONE);
    }

    private void onColorButtonClicked(View view) {
        showColorPicker();
    }

    /**
     * Only the write permission's rationale is checked and its answer is just logged; a request is
     * made either way.
     */
    private void showPermissionRationale() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
        } else {
            Log.i(TAG, "Requesting permission");
        }
        requestStoragePermission();
    }

    /**
     * Hides the soft keyboard on every touch anywhere while some view has focus, then dispatches
     * normally, so taps still reach the fields.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        return super.dispatchTouchEvent(event);
    }


    /**
     * ACTION_DOWN records the grip offset, and ACTION_MOVE moves the view through its margins and
     * stores the new position back as percentages of editorFrame. Other actions change nothing.
     * Returning false lets the view handle the event too.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();


        // Masking strips the pointer index bits so the multi-touch actions match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Example: a raw x of 300 on a field with left margin 192 gives an offset of 108;
                // a move to raw x 350 then sets the margin to 242.
                touchOffsetX = x - lParams.leftMargin;
                touchOffsetY = y - lParams.topMargin;

                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:

                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = x - touchOffsetX;
                layoutParams.topMargin = y - touchOffsetY;
                // Negative right and bottom margins give the wrap-content view room past the
                // container's right and bottom edges, so RelativeLayout does not squeeze it as it
                // is dragged toward them.
                layoutParams.rightMargin = -250;
                layoutParams.bottomMargin = -250;
                view.setLayoutParams(layoutParams);
                if (view.getTag() != null) {
                    int index = Integer.parseInt(view.getTag().toString());
                    // Inverse of the renderTextViews mapping, truncated: a margin of 192 on an 800
                    // px frame gives 100 * 192 / 800 + 1 = 25, the value it was rendered from,
                    // while 190 gives 23 + 1 = 24. A result of 100 or more means the field falls
                    // back to the default spot at the next render.
                    int percentX = referenceSize * layoutParams.leftMargin / binding.editorFrame.getWidth() + 1;
                    int percentY = referenceSize * layoutParams.topMargin / binding.editorFrame.getHeight() + 1;
                    textItems.get(index).setX(percentX);
                    textItems.get(index).setY(percentY);
                }
                // Dragging keeps focus on the field being moved, so the toolbar acts on it.
                if (view instanceof EditText)
                    view.requestFocus();
                else if (activeEditText != null) {
                    activeEditText.requestFocus();

                }

                break;
        }
        binding.textContainer.invalidate();
        return false;

    }

    /**
     * Captures editorFrame with its text and writes it as a full-quality JPEG twice, once into
     * MediaStore and once under saveDir. It then restores the fields and calls sendImage with the
     * MediaStore URI, so the viewer opens after the save request returns.
     */
    private void saveImage() {
        isSaving = true;


        if (editTexts.size() > 0) {

            // Empty fields are hidden so their hint text does not end up in the picture, and focus
            // is removed so focus styling is not drawn.
            for (EditText editText : editTexts) {
                editText.setFocusable(false);
                editText.clearFocus();

                if (editText.getText().toString().isEmpty()) {
                    int index = Integer.parseInt(editText.getTag().toString());
                    // The id lookup finds the view whose id renderTextViews set to this same
                    // index.
                    binding.textContainer.findViewById(index).setVisibility(View.GONE);
                    editText.setVisibility(View.GONE);
                }
            }
        }


        // The drawing cache holds the frame as currently drawn, including the image and every
        // visible field.
        binding.editorFrame.setDrawingCacheEnabled(true);
        binding.editorFrame.buildDrawingCache();
        Bitmap bitmap = binding.editorFrame.getDrawingCache();

        // The name is the app name, an underscore and the current time in milliseconds, so saves
        // in different milliseconds get different names.
        String fileName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".jpg";
        String path = saveDir.getAbsolutePath() + "/" + fileName;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The MediaStore entry is created from a title and MIME type only; the bytes go through a
        // stream opened on the returned URI, and any failure there is printed and the method
        // carries on.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        OutputStream outstr;
        try {
            outstr = getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
            outstr.close();

        } catch (Exception e) {
            System.err.println(e.toString());
        }

        try {
            // A second copy goes to saveDir. Failures here are only logged, and the toast reports
            // the path only once the copy is written.
            FileOutputStream fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            Toast.makeText(this, "Image Saved Successfully at " + path, Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }

        // Restores focusability and shows the empty fields again once the bitmap has been written.
        if (editTexts.size() > 0) {
            for (EditText editText : editTexts) {
                editText.setFocusable(true);

                if (editText.getText().toString().isEmpty()) {
                    int index = Integer.parseInt(editText.getTag().toString());
                    binding.textContainer.findViewById(index).setVisibility(View.VISIBLE);
                    editText.setVisibility(View.VISIBLE);
                }
            }
        }
        sendImage(uri, true);

    }


    /**
     * When openViewer is true the saved image opens in a viewer chooser; when false it is sent to one fixed
     * package. Either intent starts only from onResponse, whatever the HTTP status. On a network
     * failure only a toast appears.
     */
    private void sendImage(Uri uri, boolean openViewer) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);

        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        // The request carries the edited items, which the listeners keep current, and the template
        // id from the fetch reply.
        EditorRequest editorRequest = new EditorRequest();
        editorRequest.setId(imageData.getId());
        editorRequest.setTemplateId(imageData.getTemplateId());
        editorRequest.setImageUrl(imageData.getImageUrl());
        editorRequest.setTextItems(textItems);
        Log.e("fdasfsafasdf", new Gson().toJson(editorRequest));
        ApiClient.getService().saveEditorDetails(token, editorRequest)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        progressDialog.dismiss();
                        Log.e("fdasfsafasdf", t.toString());
                        Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        progressDialog.dismiss();
                        if (response.isSuccessful()) {
                            Log.e("fdasfsafasdf", new Gson().toJson(response.body()));
                            // A 2xx reply with a null body or a false success flag shows the
                            // server's message or a fallback toast; a successful reply shows
                            // nothing.
                            if (response.body() == null || !response.body().isSuccess()) {
                                if (response.body() != null && response.body().getMessage() != null)
                                    Toast.makeText(context, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(context, "Image not found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "Data not found", Toast.LENGTH_SHORT).show();
                        }

                        if (openViewer) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "image/*");
                            startActivity(Intent.createChooser(intent, "Choose"));
                        } else {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setPackage("com.whatsapp");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.setType("image/jpeg");
                            // Read permission on the URI lets the receiving app open the
                            // MediaStore image; request code 100 leads to onActivityResult, which
                            // only logs.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                activity.startActivityForResult(shareIntent, 100);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(context, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });
    }

    /**
     * Wires the size, close and color buttons and the seek bar. The seek bar writes progress / 2
     * to the active field and its item, so progress 51 gives 25 dip because the division is in
     * int.
     */
    private void setupListeners() {

        binding.textSizeButton.setOnClickListener((View v) -> showTextSizeBar(v));
        binding.closeTextSizeButton.setOnClickListener((View v) -> hideTextSizeBar(v));

        binding.textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                textSize = seekBar.getProgress() / 2;
                if (activeEditText != null) {

                    // Dip matches the unit renderTextViews reads and showTextSizeBar converts back
                    // from.
                    activeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    if (activeEditText.getTag() != null) {
                        int index = Integer.parseInt(activeEditText.getTag().toString());
                        textItems.get(index).setFontSize(textSize);

                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        binding.colorButton.setOnClickListener((View v) -> onColorButtonClicked(v));
    }

    /**
     * Takes a View so it fits the signature of a layout click handler, and runs the normal back
     * handling.
     */
    public void backPress(View view) {
        onBackPressed();
    }

    /*Setup save directory*/
    private void setupSaveDirectory() {
        // Creates a folder named Editor inside a folder named after the app in the public Pictures
        // directory when storage access is available. Before API 23 it is created without a check,
        // because permissions are then granted at install. Without access it requests permission,
        // and onRequestPermissionsResult creates the folder later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (hasStoragePermission()) {
                    Log.e("fdsafasdf", "Tiramashu" );
                    saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), getString(R.string.app_name) + "/Editor");
                    if (!saveDir.exists()) {
                        saveDir.mkdirs();
                    }
                } else {
                    showPermissionRationale();
                }
            }
            else if (hasStoragePermission()) {
                Log.e("fdsafasdf", "Below on Tiramashu" );
                saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), getString(R.string.app_name) + "/Editor");
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
            } else {
                showPermissionRationale();
            }
        } else {
            saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), getString(R.string.app_name) + "/Editor");
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
        }
    }

    /**
     * Same capture as saveImage but only into MediaStore; sendImage then opens the share intent.
     */
    private void shareImage() {
        isSaving = true;

        if (editTexts.size() > 0) {
            for (EditText editText : editTexts) {
                editText.clearFocus();
                editText.setFocusable(false);

                if (editText.getText().toString().isEmpty()) {
                    int index = Integer.parseInt(editText.getTag().toString());
                    binding.textContainer.findViewById(index).setVisibility(View.GONE);
                    editText.setVisibility(View.GONE);
                }

            }
        }


        binding.editorFrame.setDrawingCacheEnabled(true);
        binding.editorFrame.buildDrawingCache();
        Bitmap bitmap = binding.editorFrame.getDrawingCache();

        String fileName = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".jpg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        OutputStream outstr;
        try {
            outstr = getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
            outstr.close();

        } catch (Exception e) {
            System.err.println(e.toString());
        }

        // sendImage only starts a network call and returns at once, so the fields below are
        // restored right after the capture, before the share intent opens.
        sendImage(uri, false);


        if (editTexts.size() > 0) {
            for (EditText editText : editTexts) {
                editText.setFocusable(true);

                if (editText.getText().toString().isEmpty()) {
                    int index = Integer.parseInt(editText.getTag().toString());
                    binding.textContainer.findViewById(index).setVisibility(View.VISIBLE);
                }
            }
        }

    }


    /*Request permission*/
    private void requestStoragePermission() {
        Log.i(TAG, "Requesting permission startSmsPermissionRequest");
        // The same request code is declared in onRequestPermissionsResult, which ignores results
        // with any other code. API 33 and up ask for the image media permission alongside write
        // access; older versions ask for read and write.
        int PERMISSION_REQUEST_CODE = 1995;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_MEDIA_IMAGES},
                    PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int PERMISSION_REQUEST_CODE = 1995;
        // An empty result array means the request was interrupted; it is only logged.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else {
                // The first result is WRITE_EXTERNAL_STORAGE, which API 33 and up never grant, so on
                // denial the folder is still set up if the image permission was granted. A real
                // denial asks no more; the save and share buttons ask again when pressed.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "on permission granted");
                    saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), getString(R.string.app_name) + "/Editor");
                    if (!saveDir.exists()) {
                        saveDir.mkdirs();
                    }
                } else {
                    Log.i(TAG, "on permission denied");
                    if (hasStoragePermission())
                        setupSaveDirectory();
                }
            }
        }
    }


    /**
     * Receives the result of the share intent started with code 100; it only logs the result code
     * and extras and changes no state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.e("fdasfsafasdf", "Result Ok");
            if (data != null) {
                Log.e("fdasfsafasdf", "Data is available");
                if (data.getExtras() != null)
                    Log.e("fdasfsafasdf", "data is : " + data.getExtras().toString());
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.e("fdasfsafasdf", "Cancelled");
        }

    }
}
