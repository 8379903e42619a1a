/*
 * Lists image files as Glide-loaded thumbnails and works in two modes, chosen by whether an
 * OnItemClickListener is set. With a listener, a tap selects the row, reports it and rebinds all
 * rows so only the selected one shows a border. Without one, each tile is labelled and a tap opens
 * PreviewImageActivity for that file's path.
 */
package app.diagnosis;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenbelix.buyume.R;
import com.zenbelix.buyume.android_native.hair_analysis.hair_diagnosis.PreviewImageActivity;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.List;

public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.ViewHolder> {

    /**
     * Index of the selected row; -1 means none, and it only changes while a listener is set.
     */
    public int selectedPosition;
    Context context;
    List<ImageItem> files;
    OnItemClickListener listener;







    public ImagePreviewAdapter(Context context, List<ImageItem> files) {
        this.selectedPosition = -1;
        this.context = context;
        this.files = files;
    }

    private void selectItem(int position, View view) {
        if (listener != null) {
            this.selectedPosition = position;
            this.listener.onItemClick(position);


            notifyDataSetChanged();
        } else {
            // The preview screen receives the file path under the "data" extra.
            Intent baseItent = new Intent(context, PreviewImageActivity.class);

            baseItent.putExtra("data", this.files.get(position).getPath());
            this.context.startActivity(baseItent);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        try {
            Log.e("fdasdf", this.files.get(i).getPath());
            // thumbnail(0.3f) shows a copy at 30% of full size while the full image loads.
            Glide.with(this.context).load(new File(this.files.get(i).getPath())).thumbnail(0.3f).into(viewHolder.image);
            if (i == this.selectedPosition && this.listener != null) {
                viewHolder.nameText.setVisibility(View.GONE);
                viewHolder.image.setBorderWidth(5.0f);
            }  else {
                if (this.listener != null) {

                    viewHolder.nameText.setVisibility(View.GONE);
                } else {

                    viewHolder.nameText.setVisibility(View.VISIBLE);
                    // Labels are 1-based: position 0 shows "Image 1".
                    viewHolder.nameText.setText("Image " + (i + 1));

                }
                // Resets the border because a recycled view may have been the selected one.
                viewHolder.image.setBorderWidth(0.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set outside the try, so a row stays tappable even if loading or styling it threw.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePreviewAdapter.this.selectItem(i, view);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.inflate_images, viewGroup, false));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return this.files.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView image;

        TextView nameText;

        public ViewHolder(View view) {
            super(view);
            this.image =  view.findViewById(R.id.iv_image);

            this.nameText = view.findViewById(R.id.tv_image_name);

        }
    }
}
