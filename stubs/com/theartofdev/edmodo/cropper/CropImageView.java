// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper): only the Guidelines option of CropImageView.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /** When the crop window shows its guide lines. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
