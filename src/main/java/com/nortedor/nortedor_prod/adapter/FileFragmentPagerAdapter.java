/*
 * Feeds a view pager one MultimediaPreviewFragment per attachment in the list. Each page's
 * fragment is built fresh and is given that attachment's file type and file path as arguments
 * under the keys fileType and filePath.
 */
package com.nortedor.nortedor_prod.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.fragment.MultimediaPreviewFragment;

import java.util.ArrayList;

public class FileFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<ActivityResultInfo> attachments;
    public FileFragmentPagerAdapter(FragmentManager fm, ArrayList<ActivityResultInfo> attachments)
    {
        super(fm);
        this.attachments=attachments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this only when a page has no saved fragment, so a new
        // instance per call is expected. The arguments bundle is what survives when the fragment
        // is recreated.
        Fragment fragment = new MultimediaPreviewFragment();
        Bundle arguments = new Bundle();
        arguments.putString("fileType",attachments.get(position).getFileType());
        arguments.putString("filePath",attachments.get(position).getFilePath());
        fragment.setArguments(arguments);
        return fragment;

    }

    @Override
    public int getCount() {
        return attachments.size();
    }
}
