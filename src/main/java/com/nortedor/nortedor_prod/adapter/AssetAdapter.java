/*
 * Lists a message's files as rows and opens a full preview pager on tap. The constructor keeps
 * only the names of files whose name is not empty. Each row shows the name and, except for videos
 * recognised by extension, a Glide thumbnail loaded from the bucket address. openPreview builds
 * ActivityResultInfo items from the same names and sets a FileFragmentPagerAdapter on the
 * activity's pager. The activity must therefore contain that pager and be a FragmentActivity.
 */
package com.nortedor.nortedor_prod.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.utilities.ApiConstants;

import java.io.File;
import java.util.ArrayList;

/**
 * The files of one message. Each file's name is its key in the bucket; an empty name stands for
 * no file. Tapping a file pages through all of them in the preview pager of the activity.
 */
public class AssetAdapter extends RecyclerView.Adapter<AssetAdapter.AssetViewHolder> {
    private ArrayList<String> fileNames = new ArrayList<>();
    private Activity activity;

    /**
     * Only names longer than zero are kept, so row positions count the kept names and match the
     * pager's pages one to one.
     */
    public AssetAdapter(ArrayList<File> assets, Activity activity) {
        this.activity = activity;
        for (File file : assets) {
            if (file.getName().length() > 0) {
                fileNames.add(file.getName());
            }
        }
    }

    /**
     * Decided by extension alone, ignoring case. For example, "Clip.MP4" is a video and
     * "photo.jpg" is not; every other extension is treated as an image.
     */
    private static boolean isVideo(String fileName) {
        String name = fileName.toLowerCase();
        return name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv")
                || name.endsWith(".webm") || name.endsWith(".mov");
    }

    @Override
    public int getItemCount() {
        return fileNames.size();
    }

    @Override
    public AssetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.asset_row, parent, false);
        return new AssetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AssetViewHolder holder, final int position) {
        String fileName = fileNames.get(position);
        holder.assetName.setText(fileName);

        // Videos get no thumbnail; their row shows only the name.
        if (isVideo(fileName)) {
            holder.thumbnail.setVisibility(View.GONE);
        } else {
            holder.thumbnail.setVisibility(View.VISIBLE);
            // The bucket address plus the name gives the image address. thumbnail(0.5f) shows a
            // half-size version first while the full image loads.
            Glide.with(activity).load(ApiConstants.s3BucketUrl + fileName).thumbnail(0.5f).into(holder.thumbnail);
        }

        // Set again on every bind, so a recycled holder always opens the position it is bound to
        // now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreview(position);
            }
        });
    }

    /**
     * Builds a new pager adapter on every tap from all kept names, so the pager pages through the
     * whole message and opens at the tapped file. For example, tapping the third row sets item 2.
     */
    private void openPreview(int position) {
        ViewPager previewPager = (ViewPager) activity.findViewById(R.id.vpAssetPreview);

        ArrayList<ActivityResultInfo> files = new ArrayList<>();
        for (String fileName : fileNames) {
            ActivityResultInfo info = new ActivityResultInfo();
            info.setFilePath(ApiConstants.s3BucketUrl + fileName);
            info.setFileName(fileName);
            info.setMediaType(isVideo(fileName) ? "video" : "image");
            files.add(info);
        }

        // The cast requires a FragmentActivity, because the pager adapter needs its support
        // fragment manager.
        previewPager.setAdapter(new FileFragmentPagerAdapter(
                ((FragmentActivity) activity).getSupportFragmentManager(), files));
        previewPager.setCurrentItem(position);
        previewPager.setVisibility(View.VISIBLE);
    }

    public class AssetViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView assetName;

        private AssetViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.ivAssetThumbnail);
            assetName = (TextView) itemView.findViewById(R.id.tvAssetName);
        }
    }
}
