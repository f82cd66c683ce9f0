/*
 * Small working replacement of the NoNonsense file picker's activity base, under the name its
 * callers use: reads the picker extras, shows the fragment made by getFragment(...) in its content
 * view.
 */
package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class AbstractFilePickerActivity<T> extends AppCompatActivity {

    public static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    public static final String EXTRA_MODE = "nononsense.intent.MODE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";
    public static final String EXTRA_SINGLE_CLICK = "nononsense.intent.SINGLE_CLICK";
    public static final String EXTRA_ALLOW_MULTIPLE = "android.intent.extra.ALLOW_MULTIPLE";
    public static final String EXTRA_ALLOW_EXISTING_FILE = "nononsense.intent.ALLOW_EXISTING_FILE";

    public static final int MODE_FILE = AbstractFilePickerFragment.MODE_FILE;
    public static final int MODE_DIR = AbstractFilePickerFragment.MODE_DIR;
    public static final int MODE_FILE_AND_DIR = AbstractFilePickerFragment.MODE_FILE_AND_DIR;
    public static final int MODE_NEW_FILE = AbstractFilePickerFragment.MODE_NEW_FILE;

    /**
     * Makes the picker fragment; mode is one of the MODE_ values.
     */
    protected abstract AbstractFilePickerFragment<T> getFragment(String startPath, int mode,
                                                                 boolean allowMultiple,
                                                                 boolean allowCreateDir,
                                                                 boolean allowExistingFile,
                                                                 boolean singleClick);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // The library first looks for the fragment by its tag and makes one only when none is
        // found.
        AbstractFilePickerFragment<T> picker = getFragment(i.getStringExtra(EXTRA_START_PATH),
                i.getIntExtra(EXTRA_MODE, MODE_FILE),
                i.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false),
                i.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false),
                i.getBooleanExtra(EXTRA_ALLOW_EXISTING_FILE, false),
                i.getBooleanExtra(EXTRA_SINGLE_CLICK, false));
        // Always the fragment just made, also after a restore, so a subclass keeping it is right.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, picker, "picker")
                .commit();
    }
}
