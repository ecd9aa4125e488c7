// Stand-in for ArthurHub's Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), which no registry
// serves here: only the crop shape the app passes to CropImage.ActivityBuilder.setCropShape.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum CropShape {
        OVAL
    }
}
