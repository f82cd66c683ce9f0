/*
 * Adds a camera-capture choice to a picker intent, with the photo written to a new timestamp-named
 * JPEG under a "MEDIABOX" folder in the public Pictures directory.
 */
package com.mineren.app.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;

public class CameraIntentHelper {
	private Uri imageUri;

	private Intent createCaptureIntent() {
		// Each call picks a new file and overwrites imageUri, so only the latest target is
		// remembered.
		imageUri = createImageUri();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		return captureIntent;
	}

	private Uri createImageUri() {
		File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File mediaStorageDir = new File(root.getAbsolutePath() + File.separator + "MEDIABOX");
		mediaStorageDir.mkdirs();
		String mImageName = mediaStorageDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
		File imageFile = new File(mImageName);
		return Uri.fromFile(imageFile);
	}
	
	public void addCaptureIntent(Intent pickIntent) {
		Intent captureIntent = createCaptureIntent();
		// The capture intent appears as an extra entry in a chooser built from pickIntent,
		// replacing any initial intents set before.
		pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent } );
	}
}
