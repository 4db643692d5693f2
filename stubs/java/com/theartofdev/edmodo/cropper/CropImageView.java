/*
 * STAND-IN for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper), which no
 * registry serves. Only the member the app uses: the Guidelines value passed to
 * CropImage.activity().setGuidelines(...). The cropping itself is done by the served fork
 * com.vanniktech:android-image-cropper (package com.canhub.cropper), see CropImage.
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** Mapped by name onto com.canhub.cropper.CropImageView.Guidelines. */
    public enum Guidelines {
        ON
    }
}
