/*
 * Hosts a file picker whose fragment is a StoragePickerFragment, opened at the given directory or
 * at the root of external storage when none is given. Back moves up one directory until the
 * fragment reports that it is at its root, and only then leaves.
 */
package com.mineren.app.activity;

import android.os.Bundle;
import android.os.Environment;

import com.mineren.app.fragments.StoragePickerFragment;
import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

public class FilePicker extends AbstractFilePickerActivity<File> {
  
  /**
   * Set in getFragment; onBackPressed depends on it being set first.
   */
  private StoragePickerFragment directoryPicker;
  
  @Override
  protected AbstractFilePickerFragment<File> getFragment(String initialDirPath, int mode, boolean allowMultiple,
                                          boolean allowCreateDir,
                                          boolean allowExistingFile, boolean singleClick) {
    if (initialDirPath == null) {
      initialDirPath = Environment.getExternalStorageDirectory().getPath();
    }
    directoryPicker = new StoragePickerFragment();
    // All picker options pass straight through to the fragment.
    directoryPicker.setArgs(initialDirPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
  
    return  directoryPicker;
  }
  
  
  @Override
  public void onBackPressed() {
    if (directoryPicker.isAtRoot()) {
      super.onBackPressed();
    } else {
      directoryPicker.goUp();
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  
}
