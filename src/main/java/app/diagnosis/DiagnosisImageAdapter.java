/*
 * Shows a list of CompareItem entries as titled image cards and lets the user pick one. A tap
 * records the position, reports it through the OnItemClickListener and rebinds every row, so
 * onBindViewHolder moves the check icon and highlighted card background to the new pick and clears
 * them from the old one.
 */
package app.diagnosis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbelix.buyume.R;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class DiagnosisImageAdapter extends RecyclerView.Adapter<DiagnosisImageAdapter.ViewHolder> {

    /**
     * Index of the picked row, -1 while nothing is picked, so no row matches it at first.
     */
    int selectedPosition;
    boolean selectionEnabled;
    Context context;
    ArrayList<CompareItem> items;
    OnItemClickListener listener;





    public DiagnosisImageAdapter(Context context, ArrayList<CompareItem> items) {
        this.selectedPosition = -1;
        this.selectionEnabled = true;
        this.context = context;
        this.items = items;
    }

    /**
     * Expects a listener to have been set, since it is called without a check;
     * notifyDataSetChanged rebinds every visible row rather than just the old and new pick.
     */
    private void selectItem(int i, View view) {
        this.selectedPosition = i;
        this.listener.onItemClick(i);
        notifyDataSetChanged();

    }



    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        try {
            CompareItem item = this.items.get(i);
            viewHolder.title.setText(item.getTitle());
            viewHolder.image.setImageResource(item.getImageResource());

            if (i == this.selectedPosition) {
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
                viewHolder.card.setBackgroundResource(R.drawable.selected_card);
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE);
                viewHolder.card.setBackground(null);
            }

            // The click listener captures this bind's position i and is replaced on each rebind.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DiagnosisImageAdapter.this.selectItem(i, view);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.inflate_diagonas_images, viewGroup, false));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView image;
        ImageView selectIcon;
        TextView title;
        LinearLayout card;

        public ViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.iv_image);
            this.selectIcon = view.findViewById(R.id.iv_select);
            this.title = view.findViewById(R.id.tv_title);
            this.card = view.findViewById(R.id.ll_card);
        }
    }
}
