/*
 * RecyclerView adapter for picked photos: each path in paths becomes a photo tile, followed by one
 * add tile while the total stays under maxCount. getItemViewType decides each tile's type,
 * createHolder inflates the matching layout, and bindImage loads photo tiles with Glide while the
 * add tile is left unbound. maxCount is static, so a change to it affects every instance.
 */
package com.qualavio.bell.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualavio.bell.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickerAdapter extends RecyclerView.Adapter{
    /**
     * Read on each count and type query, so changing it takes effect on the next layout pass for
     * all instances.
     */
    public static int maxCount = 9;
    public static final int TYPE_ADD = 1;
    static final int TYPE_PHOTO = 2;
    private ArrayList<String> paths = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mcontext;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((PhotoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PhotoPickerAdapter(Context mcontext, ArrayList<String> paths){
        this.paths = paths;
        this.mcontext = mcontext;
        inflater = LayoutInflater.from(mcontext);
    }

    public PhotoViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = null;
        // viewType is only TYPE_ADD or TYPE_PHOTO as returned by getItemViewType; any other value
        // leaves v null.
        switch (viewType){
            case TYPE_ADD:
                v = inflater.inflate(R.layout.item_add, parent, false);
                break;
            case TYPE_PHOTO:
                v = inflater.inflate(R.layout.__picker_item_photo, parent, false);
                break;
        }
        return new PhotoViewHolder(v);
    }

    public void bindImage(PhotoViewHolder selectedrecord, int position) {
        int type = getItemViewType(position);
        if(type == TYPE_PHOTO){
            Uri uri = Uri.fromFile(new File(paths.get(position)));
            // The Glide load is skipped when canLoadImage returns false for the image view's
            // context; thumbnail(0.1f) shows a tenth-size preview first.
            if (me.iwf.photopicker.utils.AndroidLifecycleUtils.canLoadImage(selectedrecord.image.getContext())) {
                com.bumptech.glide.Glide.with(mcontext).load(uri)
                        .centerCrop()
                        .thumbnail(0.1f)
                        .placeholder(R.drawable.__picker_ic_photo_black_48dp)
                        .error(R.drawable.__picker_ic_broken_image_black_48dp)
                        .into(selectedrecord.image);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One slot is added for the add tile, then the total is capped. Example: 3 paths give 4
        // items with the add tile at position 3; 9 paths give 10, capped to 9, so all nine are
        // photos and no add tile appears.
        int count = paths.size() + 1;
        if(count > maxCount){
            return maxCount;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The add tile sits right after the last path; when the count is capped, position never
        // reaches paths.size(), so each position is a photo.
        if(position == paths.size() && position != maxCount){
            return TYPE_ADD;
        }else {
            return TYPE_PHOTO;
        }
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder{
        private ImageView image;
        private View selectedView;

        public PhotoViewHolder(View itemview){
            super(itemview);
            image = (ImageView)itemview.findViewById(R.id.iv_photo);
            selectedView = (View)itemview.findViewById(R.id.v_selected);
            // The selection overlay, in layouts that have one, is hidden for every tile.
            if(selectedView != null) {
                selectedView.setVisibility(View.GONE);
            }
        }
    }


}
