package com.mineren.app.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.Loader;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mineren.app.R;
import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

/**
 * Adds checks on top of the base picker: a non-empty name in one mode, scroll to top on each load,
 * and a start directory that depends on the arguments.
 */
public class StoragePickerFragment extends FilePickerFragment {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = super.onCreateViewHolder(parent, viewType);
        vh.itemView.findViewById(android.R.id.text1);
        return vh;
    }

    /**
     * With no arguments, or a start path inside external storage, this returns the external
     * storage root. Any other path, "/" by default, goes through getPath(path).
     */
    public File resolveStartDir() {
        if (getArguments() == null) return Environment.getExternalStorageDirectory();

        String path = getArguments().getString("KEY_START_PATH", "/");
        if (path.contains(Environment.getExternalStorageDirectory().getPath())) {
            return Environment.getExternalStorageDirectory();
        }
        return getPath(path);
    }

    // True when the current directory is the start directory or the filesystem root
    public boolean isAtRoot() {
        return compareFiles(mCurrentPath, resolveStartDir()) == 0 || compareFiles(mCurrentPath, new File("/")) == 0;
    }

    @Override
    public void onLoadFinished(Loader<SortedList<File>> loader, SortedList<File> data) {
        super.onLoadFinished(loader, data);
        recyclerView.scrollToPosition(0);
    }

    /**
     * In MODE_NEW_FILE an empty getNewFileName() cancels any toast already shown and shows the
     * empty-name error, so toasts do not stack. The base handler is not called.
     */
    @Override
    public void onClickOk(View v) {
        if (mode == MODE_NEW_FILE) {
            if (getNewFileName().isEmpty()) {
                if (mToast != null) mToast.cancel();
                mToast = Toast.makeText(getActivity(), R.string.file_name_empty_error, Toast.LENGTH_SHORT);
                mToast.show();
                return;
            }
        }
        super.onClickOk(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return super.onCreateView(inflater, container, savedInstanceState);
    }
}
