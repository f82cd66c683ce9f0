/*
 * Small working replacement of the NoNonsense file picker's fragment base, under the name its
 * callers use: lists the current folder, goes in and up, makes a folder there when allowed, and
 * returns the chosen item as the activity's result (RESULT_OK, data = its Uri).
 */
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public abstract class AbstractFilePickerFragment<T> extends Fragment implements LoaderManager.LoaderCallbacks<SortedList<T>> {

    public static final int MODE_FILE = 0;
    public static final int MODE_DIR = 1;
    public static final int MODE_FILE_AND_DIR = 2;
    public static final int MODE_NEW_FILE = 3;

    /** Current folder. */
    protected T mCurrentPath;
    /** One of the MODE_ values. */
    protected int mode;
    protected Toast mToast;
    protected RecyclerView recyclerView;

    private TextView pathView;
    private EditText nameView;
    private T chosen;
    private boolean singleClick;
    private boolean allowDirCreate;
    private final Adapter adapter = new Adapter();

    /** The item at this path. */
    protected abstract T getPath(String path);

    /** Order of two items; 0 when they are the same. */
    protected abstract int compareFiles(T lhs, T rhs);

    /** The folder holding this item, null at the root. */
    protected abstract T parentOf(T item);

    protected abstract boolean isFolder(T item);

    protected abstract String nameOf(T item);

    protected abstract String pathOf(T item);

    protected abstract Uri uriOf(T item);

    protected abstract T child(T folder, String name);

    /** Makes this folder, and those missing above it; false when it was not made. */
    protected abstract boolean mkdirs(T folder);

    /**
     * Puts the picker settings into the arguments; call before the fragment is shown.
     */
    public void setArgs(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir,
                  boolean allowExistingFile, boolean singleClick) {
        // In this stub the multiple-choice and existing-file settings are stored here but never
        // read, so the picker returns at most one item, unlike the NoNonsense picker, which can
        // return several items when multiple choice is allowed.
        Bundle args = new Bundle();
        args.putString("KEY_START_PATH", startPath);
        args.putInt("KEY_MODE", mode);
        args.putBoolean("KEY_ALLOW_MULTIPLE", allowMultiple);
        args.putBoolean("KEY_ALLOW_DIR_CREATE", allowCreateDir);
        args.putBoolean("KEY_ALLOW_EXISTING_FILE", allowExistingFile);
        args.putBoolean("KEY_SINGLE_CLICK", singleClick);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mode = args.getInt("KEY_MODE", MODE_FILE);
        singleClick = args.getBoolean("KEY_SINGLE_CLICK", false);
        allowDirCreate = args.getBoolean("KEY_ALLOW_DIR_CREATE", false);
        if (mCurrentPath == null) {
            mCurrentPath = getPath(args.getString("KEY_START_PATH", "/"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        pathView = new TextView(context);
        pathView.setText(pathOf(mCurrentPath));
        root.addView(pathView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        nameView = null;
        if (mode == MODE_NEW_FILE) {
            nameView = new EditText(context);
            nameView.setSingleLine();
            root.addView(nameView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> onClickOk(v));
        root.addView(ok, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (allowDirCreate) {
            EditText folderName = new EditText(context);
            folderName.setSingleLine();
            folderName.setHint("Folder name");
            root.addView(folderName, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Button newFolder = new Button(context);
            newFolder.setText("New folder");
            newFolder.setOnClickListener(v -> newFolder(folderName.getText().toString().trim()));
            root.addView(newFolder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    /** The name typed for a new file, empty when none. */
    protected String getNewFileName() {
        return nameView == null ? "" : nameView.getText().toString().trim();
    }

    /** Makes a row holder whose itemView is an android.R.id.text1 TextView. */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setId(android.R.id.text1);
        text.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        return new RecyclerView.ViewHolder(text) {
        };
    }

    /** Confirm (the OK button): returns the new file, the chosen file or the current folder. */
    public void onClickOk(View v) {
        if (mode == MODE_NEW_FILE) {
            finishWith(child(mCurrentPath, getNewFileName()));
        } else if (chosen != null) {
            finishWith(chosen);
        } else if (mode != MODE_FILE) {
            finishWith(mCurrentPath);
        }
    }

    /** Goes up one folder; nothing at the root. */
    public void goUp() {
        T parent = parentOf(mCurrentPath);
        if (parent != null) {
            goTo(parent);
        }
    }

    /** The loaded list of the current folder. */
    @Override
    public void onLoadFinished(Loader<SortedList<T>> loader, SortedList<T> data) {
        adapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<SortedList<T>> loader) {
        adapter.setData(null);
    }

    private void goTo(T folder) {
        mCurrentPath = folder;
        chosen = null;
        if (pathView != null) {
            pathView.setText(pathOf(folder));
        }
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /** Makes the named folder in the current one and goes into it; an empty name is refused. */
    private void newFolder(String name) {
        if (name.isEmpty()) {
            Toast.makeText(getContext(), "Type a name for the new folder.", Toast.LENGTH_SHORT).show();
        } else if (mkdirs(child(mCurrentPath, name))) {
            goTo(child(mCurrentPath, name));
        }
    }

    private void onItemClick(T item) {
        if (isFolder(item)) {
            goTo(item);
        } else if (mode == MODE_NEW_FILE) {
            nameView.setText(nameOf(item));
        } else {
            chosen = item;
            pathView.setText(pathOf(item));
            if (singleClick) {
                finishWith(item);
            }
        }
    }

    private void finishWith(T item) {
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, new Intent().setData(uriOf(item)));
        activity.finish();
    }

    /** Rows: ".." first when there is a parent, then the folder's items. */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private SortedList<T> items;
        private boolean up;

        void setData(SortedList<T> data) {
            items = data;
            up = data != null && parentOf(mCurrentPath) != null;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return AbstractFilePickerFragment.this.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView text = holder.itemView.findViewById(android.R.id.text1);
            if (up && position == 0) {
                text.setText("..");
                holder.itemView.setOnClickListener(v -> goUp());
                return;
            }
            T item = items.get(up ? position - 1 : position);
            text.setText(isFolder(item) ? nameOf(item) + "/" : nameOf(item));
            holder.itemView.setOnClickListener(v -> onItemClick(item));
        }

        @Override
        public int getItemCount() {
            return (items == null ? 0 : items.size()) + (up ? 1 : 0);
        }
    }
}
