/*
 * Small working replacement of the NoNonsense file picker's File fragment, under the name its
 * callers use: the items are Files, a folder is listed by an AsyncTaskLoader.
 */
package com.nononsenseapps.filepicker;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.util.SortedList;

import java.io.File;

public class FilePickerFragment extends AbstractFilePickerFragment<File> {

    @Override
    protected File getPath(String path) {
        return new File(path);
    }

    /** By path, ignoring case first; within one folder that is by name. */
    @Override
    protected int compareFiles(File lhs, File rhs) {
        // In this stub folders and files share one order by path, unlike the NoNonsense picker,
        // whose file fragment lists folders before files and then sorts by name, ignoring case.
        int c = lhs.getPath().compareToIgnoreCase(rhs.getPath());
        return c != 0 ? c : lhs.compareTo(rhs);
    }

    @Override
    protected File parentOf(File item) {
        return item.getParentFile();
    }

    @Override
    protected boolean isFolder(File item) {
        return item.isDirectory();
    }

    @Override
    protected String nameOf(File item) {
        return item.getName();
    }

    @Override
    protected String pathOf(File item) {
        return item.getPath();
    }

    @Override
    protected Uri uriOf(File item) {
        return Uri.fromFile(item);
    }

    @Override
    protected File child(File folder, String name) {
        return new File(folder, name);
    }

    @Override
    protected boolean mkdirs(File folder) {
        return folder.mkdirs();
    }

    /** Lists the current folder: its folders, and its files unless in folder mode; no hidden ones. */
    @Override
    public Loader<SortedList<File>> onCreateLoader(int id, Bundle args) {
        final File folder = mCurrentPath;
        final boolean foldersOnly = mode == MODE_DIR;
        return new AsyncTaskLoader<SortedList<File>>(getContext()) {
            @Override
            protected void onStartLoading() {
                forceLoad();
            }

            @Override
            public SortedList<File> loadInBackground() {
                SortedList<File> list = new SortedList<>(File.class, new SortedList.Callback<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return compareFiles(lhs, rhs);
                    }

                    @Override
                    public boolean areContentsTheSame(File oldItem, File newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(File item1, File item2) {
                        return item1.equals(item2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                    }

                    @Override
                    public void onInserted(int position, int count) {
                    }

                    @Override
                    public void onRemoved(int position, int count) {
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                    }
                });
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().startsWith(".")) continue;
                        if (!foldersOnly || file.isDirectory()) list.add(file);
                    }
                }
                return list;
            }
        };
    }
}
