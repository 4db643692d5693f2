/*
 * STAND-IN for com.theartofdev.edmodo.cropper.CropImage (Android-Image-Cropper), which no registry
 * serves. Only the members the app uses. It hands the work on to the served fork
 * com.vanniktech:android-image-cropper:4.5.0 (package com.canhub.cropper): start(activity) opens
 * the fork's CropImageActivity for request code 203, and getActivityResult(data) reads the fork's
 * result parcel (extra CROP_IMAGE_EXTRA_RESULT) from the returned Intent.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** The fork's result code for a failed crop (204). */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE =
            com.canhub.cropper.CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;

    private CropImage() {
    }

    /** No source image: the fork's activity lets the user pick one (gallery or camera). */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** Never null; getUri() and getError() are null when data is null or holds no result. */
    public static ActivityResult getActivityResult(Intent data) {
        Parcelable p = data == null ? null
                : data.getParcelableExtra(com.canhub.cropper.CropImage.CROP_IMAGE_EXTRA_RESULT);
        if (p instanceof com.canhub.cropper.CropImage.ActivityResult) {
            com.canhub.cropper.CropImage.ActivityResult r = (com.canhub.cropper.CropImage.ActivityResult) p;
            return new ActivityResult(r.getUriContent(), r.getError());
        }
        return new ActivityResult(null, null);
    }

    public static final class ActivityBuilder {
        private final CropImageOptions options = new CropImageOptions();

        private ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.guidelines = com.canhub.cropper.CropImageView.Guidelines.valueOf(guidelines.name());
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.aspectRatioX = aspectRatioX;
            options.aspectRatioY = aspectRatioY;
            options.fixAspectRatio = true;
            return this;
        }

        public void start(Activity activity) {
            // The fork's own intent: extra CROP_IMAGE_EXTRA_BUNDLE holding CROP_IMAGE_EXTRA_SOURCE
            // (null uri) and CROP_IMAGE_EXTRA_OPTIONS (these options).
            Intent intent = new CropImageContract().createIntent(activity, new CropImageContractOptions(null, options));
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        private ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
