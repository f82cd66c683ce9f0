/*
 * Small working replacement of the NoNonsense file picker's activity base, under the name its
 * callers use: reads the picker extras, shows the fragment made by a(...) in its content view.
 */
package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

public abstract class AbstractFilePickerActivity extends AppCompatActivity {

    /**
     * Makes the picker fragment. Mode: 0 files, 1 folders, 2 files and folders, 3 new file.
     */
    protected abstract AbstractFilePickerFragment<File> a(String startPath, int mode, boolean allowMultiple,
                                 boolean allowCreateDir, boolean allowExistingFile,
                                 boolean singleClick);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        AbstractFilePickerFragment<File> picker = a(i.getStringExtra("nononsense.intent.START_PATH"),
                i.getIntExtra("nononsense.intent.MODE", 0),
                i.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false),
                i.getBooleanExtra("nononsense.intent.ALLOW_CREATE_DIR", false),
                i.getBooleanExtra("nononsense.intent.ALLOW_EXISTING_FILE", false),
                i.getBooleanExtra("nononsense.intent.SINGLE_CLICK", false));
        // Always the fragment just made, also after a restore, so a subclass keeping it is right.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, picker, "picker")
                .commit();
    }
}
