/*
 * Previews one media file whose type and path arrive as fragment arguments, read in onCreate so
 * they are set before onCreateView picks a branch. Images are loaded straight from the path with
 * Glide, under a progress dialog that the load listener closes on success or failure. A video
 * plays from the app's videos directory when a file of the same name is already there. Otherwise
 * it is downloaded by name and played once the downloader calls onFileDownloaded on this fragment.
 */
package com.nortedor.nortedor_prod.fragment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.listener.DownloadCallback;
import com.nortedor.nortedor_prod.utilities.AppStorage;
import com.nortedor.nortedor_prod.utilities.FileDownloader;

import java.io.File;

public class MultimediaPreviewFragment extends Fragment implements DownloadCallback {

    /**
     * Both default to an empty string when the argument key is missing, and an empty type counts
     * as an image.
     */
    String filePath, fileType;
    LoadingDialog loadingDialog;
    AppStorage storageHelper;
    FileDownloader downloader;

    protected ImageView previewImage;
    protected VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            fileType = getArguments().getString("fileType", "");
            filePath = getArguments().getString("filePath", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_multimedia_message_preview_layout, container, false);

        previewImage = (ImageView) rootView.findViewById(R.id.ivPreviewImage);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);

        // Any other non-null type, such as a video type, takes the video branch below.
        if (this.fileType != null && (this.fileType.equals("image") || this.fileType.equals(""))) {
            if (this.filePath != null && this.filePath.length() > 0) {
                // If the path is empty no load starts and the image view stays blank.
                showProgress();

                // thumbnail(0.5f) first shows the image at half its size while the full one loads.
                Glide
                        .with(getActivity())
                        .load(filePath)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                hideProgress();
                                // Returning false lets Glide still put the resource or the error
                                // into previewImage itself.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                Toast.makeText(getActivity(), "No Resource found", Toast.LENGTH_LONG).show();

                                hideProgress();
                                return false;
                            }
                        })
                        .thumbnail(0.5f)
                        .into(previewImage);
            }

        } else {
            previewImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);

            // Only the file name is used: the video is looked up in, or downloaded into, the videos
            // directory under that name.
            String fileName = new File(filePath).getName();

            if (storageHelper == null) {
                storageHelper = new AppStorage();
            }

            // Play the video from local storage if it was already downloaded
            String localPath = storageHelper.getVideosDirectory() + fileName;

            // The path is built by plain string concatenation, so getVideosDirectory must end with
            // a separator. For example, a filePath ending in "a/clip.mp4" gives "clip.mp4"
            // appended to that directory.
            if (new File(localPath).exists()) {

                Uri uri = Uri.parse(localPath);

                videoView.setVideoURI(uri);
                videoView.start();
            } else {
                showProgress();

                if (downloader == null) {
                    downloader = new FileDownloader(getActivity());
                }

                // Only the name is passed. The downloader reports the same name back, and
                // onFileDownloaded uses it to rebuild the local path.
                downloader.download(fileName, this);
            }
        }

        return rootView;
    }

    private void showProgress() {
        if (loadingDialog == null) {
            // The dialog is created once and reused; unlike the two form fragments, it is not
            // reset before showing again.
            loadingDialog = new LoadingDialog(getActivity());
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    private void hideProgress() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
    }

    @Override
    public void onFileDownloaded(String fileName) {
        hideProgress();

        // storageHelper is set before any download starts, because the video branch creates it
        // first.
        String localPath = storageHelper.getVideosDirectory() + fileName;

        videoView.setVideoURI(Uri.parse(localPath));
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    public void onDownloadError(String response, String fileName) {
        // On failure only the dialog closes, and the video view stays visible with nothing loaded.
        hideProgress();
    }
}
