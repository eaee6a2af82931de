/*
 * Shows thumbnails of locally picked files in a RecyclerView. Binding branches on the file type
 * string. For "image" it looks the path up in a BitmapCache and, on a miss, decodes a downsampled
 * copy of the file in two passes. Any other type goes to loadVideoThumbnail, which reads a frame
 * with MediaMetadataRetriever, and also shows the file-type icon. All decoding happens
 * synchronously inside onBindViewHolder.
 */
package com.nortedor.nortedor_prod.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.utilities.BitmapCache;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class PostFileAdapter extends RecyclerView.Adapter<PostFileAdapter.PostFileViewHolder> {

    private ArrayList<ActivityResultInfo> files;
    /**
     * Created lazily on the first image bind and queried by file path.
     */
    private BitmapCache bitmapCache;
    Context context;
    public class PostFileViewHolder extends RecyclerView.ViewHolder{
        public ImageView thumbnail;
        public ImageView fileTypeIcon;
        private PostFileViewHolder(View itemView)
        {
            super(itemView);
            thumbnail= (ImageView) itemView.findViewById(R.id.ivSelectImage);
            fileTypeIcon=(ImageView)itemView.findViewById(R.id.ivFileType);
        }
    }

    public PostFileAdapter(Context context,ArrayList<ActivityResultInfo> files)
    {
        this.context=context;
        this.files=files;
    }
    private Bitmap decodeSampledBitmap(File file)
    {   Bitmap bitmap=null;
        try{
            // first pass only reads the image bounds
            final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight without
        // allocating pixels. That is why the file is opened a second time for the real decode.
        options.inJustDecodeBounds = true;
            FileInputStream  stream=new FileInputStream(file);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            // power-of-two sample size that brings the larger side down to about 200px
            int scale = 1;
        // A power-of-two sample size brings the larger side to 200px or less. For a 1000x800
        // image, log(0.2)/log(0.5) is about 2.32, ceil gives 3, the scale is 8, and the decode
        // comes out 125x100. A 300px side gives 2, so 150px.
        if (options.outHeight > 200 ||options.outWidth > 200) {
            scale = (int)Math.pow(2, (int) Math.ceil(Math.log(200 /
                    (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }
        BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
        // inSampleSize of 8 makes the decoder keep one pixel in eight along each side.
        scaledOptions.inSampleSize = scale;
            FileInputStream scaledStream=new FileInputStream(file);
            bitmap=BitmapFactory.decodeStream(scaledStream, null, scaledOptions);
            scaledStream.close();
            return bitmap;
        }
        catch (Exception e){
            e.printStackTrace( );
            // Returns whatever was decoded before the failure, so null unless the failure came
            // after the second decode. A null bitmap clears the thumbnail.
            return bitmap;
        }

    }
    private void loadVideoThumbnail(ImageView imageView, String path)
    {
        File file = new File(path);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // cleared first, so a frame that cannot be read leaves no other file's thumbnail
        imageView.setImageBitmap(null);
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // getFrameAtTime takes microseconds, so 10000 is 10 ms into the video. OPTION_CLOSEST
            // picks the frame nearest that time rather than the nearest sync frame.
            Bitmap bitmap = retriever.getFrameAtTime(10000L, MediaMetadataRetriever.OPTION_CLOSEST);
            imageView.setImageBitmap(bitmap);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // The retriever holds native resources, so it is released in finally whether or
                // not a frame was read.
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public PostFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(PostFileViewHolder holder, int position) {
        bindFileViewHolder(holder,position);
    }
    public void bindFileViewHolder(PostFileViewHolder holder, int position)
    {
        ActivityResultInfo file=files.get(position);
        // The type string is compared exactly, and anything other than "image" takes the video
        // path.
        if(file.getFileType().equals("image")){
            File targetFile=new File(file.getFilePath());
            if(bitmapCache==null)
                bitmapCache=new BitmapCache();
            Bitmap fileBitmap=bitmapCache.get(file.getFilePath());
            if(fileBitmap!=null){
            holder.thumbnail.setImageBitmap(fileBitmap);
            }
            else{
            Bitmap selectedImage=decodeSampledBitmap(targetFile);
            holder.thumbnail.setImageBitmap(selectedImage);
            }
            // The icon's visibility is set on both branches, so a recycled row never keeps the
            // previous file's icon state.
            holder.fileTypeIcon.setVisibility(View.GONE);
        }
        else
        {
            loadVideoThumbnail(holder.thumbnail,file.getFilePath());
            holder.fileTypeIcon.setVisibility(View.VISIBLE);
        }
    }
    public void updateFiles(ArrayList<ActivityResultInfo> items)
    {
        // Replaces the list reference and redraws every row.
        files=items;
        notifyDataSetChanged();
    }
    public PostFileViewHolder createFileViewHolder(ViewGroup parent,int viewType)
    {
        // The row is inflated against parent with attachToRoot false, so its layout params apply
        // while RecyclerView attaches it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_message_row_layout, parent, false);
        PostFileViewHolder holder=new PostFileViewHolder(view);
        return holder;
    }
}
