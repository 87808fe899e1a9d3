/*
 * Shows a grid of images loaded as bitmaps from a list of paths and lets the user tick them. The
 * ticked state is kept per position in a SparseBooleanArray, so it survives holder recycling. Each
 * bind restores both check boxes from that state, starts the bitmap load into the holder's own
 * target, and rewires the check box click to the bound position. getCheckedPaths turns the stored
 * state back into the ticked paths, in list order.
 */
package com.ixnodor.unicorn.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixnodor.unicorn.R;

import java.util.ArrayList;
import java.util.List;

public class IconAdapter extends RecyclerView.Adapter {

    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private boolean loaded = false;
    private List<String> paths;
    /**
     * Keyed by list position. Positions never ticked read as false, because SparseBooleanArray.get
     * returns false for missing keys.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();
    private boolean ready = false;
    private IconHolder holder;
    private Context context;

    public IconAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
        Log.d("IconAdapter", "IconAdapter: " + this.paths.size());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_img, parent, false);
        return new IconHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        this.holder = (IconHolder) holder;
        // The check boxes are restored from the stored state before loading, because the holder may
        // last have shown another position.
        this.holder.checkBox.setChecked(isChecked(position));
        this.holder.circleCheckBox.setChecked(isChecked(position));
        this.holder.loadImage(context, paths, position);
    }


    class IconHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        CheckBox circleCheckBox;
        CheckBox checkBox;
        private Bitmap bitmap;

        public IconHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_icon);
            circleCheckBox = itemView.findViewById(R.id.iv_circle_icon);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        /**
         * The click listener is replaced on every bind, so it toggles the position currently shown
         * rather than the one the holder was first bound to.
         */
        private void loadImage(Context context, List<String> paths, int position) {
            Glide.with(context)
                    .asBitmap()
                    .load(paths.get(position))
                    .into(target);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the stored state, then copies it onto the circle check box. The
                    // clicked check box has already toggled itself.
                    if (isChecked(position)) {
                        setChecked(position, false);
                    } else {
                        setChecked(position, true);
                    }
                    circleCheckBox.setChecked(isChecked(position));
                }
            });


        }

        private SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // The holder's previous bitmap leaves the list, so it holds one bitmap per holder.
                bitmaps.remove(bitmap);
                bitmap = resource;
                bitmaps.add(bitmap);
                imageView.setImageBitmap(bitmap);
                Log.d("IconAdapter", "onResourceReady: 111");
            }
        };

    }

    /**
     * Walks every position in order, so the result follows the order of the paths list and holds a
     * path twice only if paths does.
     */
    public ArrayList<String> getCheckedPaths() {
        ArrayList<String> checkedPaths = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (isChecked(i)) {
                checkedPaths.add(paths.get(i));
            }
        }
        return checkedPaths;
    }

    /**
     * Stores false as well as true, so an unticked position keeps its entry.
     */
    private void setChecked(int pos, boolean isChecked) {
        checkedStates.put(pos, isChecked);
    }

    private boolean isChecked(int pos) {
        return checkedStates.get(pos);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }
}
