package com.bridelin.picowell;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * While loading, only the spinner is shown; on completion the image replaces it. On failure the
 * spinner is hidden and the image stays hidden.
 */
public class ImageDisplay implements ImageLoadingListener {
	private final ImageView img;
	private final ProgressBar spinner;

	public ImageDisplay(ImageView img, ProgressBar spinner) {
		this.img = img;
		this.spinner = spinner;
	}

	public void onLoadingStarted(String imageUri, View view) {
		spinner.setVisibility(View.VISIBLE);
		img.setVisibility(View.GONE);
	}

	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		spinner.setVisibility(View.GONE);
	}

	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		spinner.setVisibility(View.GONE);
		img.setVisibility(View.VISIBLE);
	}

	public void onLoadingCancelled(String imageUri, View view) {
	}
}
