/*
 * Starts the device camera for a photo or a one-minute video, first asking for camera, audio and
 * storage permissions when any of them is missing. takePhoto and takeVideo refresh four static
 * permission flags. With all four granted they launch the capture at once; otherwise they request
 * all four under their own request code. The hosting activity has to forward its permission
 * results to onRequestPermissionsResult, which resumes the matching capture after a grant. All
 * state is static and shared, so the gotoCompose value stored by the last takePhoto call decides
 * which photo intent a resumed capture uses.
 */
package com.daldanix.compose;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CameraAccess {
    public static final int REQUEST_PHOTO = 123;
    public static final int REQUEST_VIDEO = 124;
    /**
     * Request codes for the permission prompt; they tell onRequestPermissionsResult whether a
     * photo or a video capture should follow the grant.
     */
    private static final int CAM_CODE = 222;
    private static final int VID_CODE = 333;

    /**
     * Re-read from the system on every takePhoto and takeVideo call, and set to true by a grant in
     * onRequestPermissionsResult.
     */
    private static boolean cameraPermission = false;
    private static boolean audioPermission = false;
    private static boolean readPermission = false;
    private static boolean writePermission = false;

    /**
     * Kept across the permission prompt so that takePic, when it runs later from
     * onRequestPermissionsResult, launches the same kind of camera intent the caller asked for.
     */
    private static boolean gotoCompose = false;

    public static void takePhoto(Activity a) {
        // Defaults to the compose flow, which opens the camera app without waiting for a result.
        takePhoto(a, true);
    }

    public static void takePhoto(Activity a, boolean gotoCompose) {
        CameraAccess.gotoCompose = gotoCompose;

        cameraPermission = ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        audioPermission = ContextCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        writePermission = ContextCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        readPermission = ContextCompat.checkSelfPermission(a, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // This test and the one below are exact opposites, so each call either captures at once or
        // asks for permissions, never both.
        if (cameraPermission && audioPermission && readPermission && writePermission) {
            takePic(a);
        }

        if (!cameraPermission || !audioPermission || !readPermission || !writePermission) {
            // request camera resources permission
            ActivityCompat.requestPermissions(a, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, CAM_CODE);
        }

    }

    private static void takePic(Activity a) {
        // open the still image camera
        if (gotoCompose) {
            // Started without expecting a result: the photo lands in the gallery, which compose
            // re-reads on resume.
            a.startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
            return;
        }
        // ACTION_IMAGE_CAPTURE returns the shot to the activity's onActivityResult, unlike the
        // still-camera intent above.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Started for a result, so the photo comes back to the caller as REQUEST_PHOTO.
        a.startActivityForResult(intent, REQUEST_PHOTO);
    }

    public static void takeVideo(Activity a) {
        cameraPermission = ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        audioPermission = ContextCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        writePermission = ContextCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        readPermission = ContextCompat.checkSelfPermission(a, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (cameraPermission && audioPermission && readPermission && writePermission) {
            takeVid(a);
        }

        if (!cameraPermission || !audioPermission || !readPermission || !writePermission) {
            // request video resources permission
            ActivityCompat.requestPermissions(a, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, VID_CODE);
        }
    }

    private static void takeVid(Activity a) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // The duration limit is in seconds, so 60 matches the one-minute cap used by the gallery;
        // quality 0 asks the camera app for low quality.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        // Started without a request code, so no result comes back to the caller from this capture.
        a.startActivity(intent);

    }

    public static void onRequestPermissionsResult(Activity a, int requestCode,
                                                  String permissions[], int[] grantResults) {
        // Codes from other prompts match neither case and are ignored, so an activity can forward
        // every permission result here.
        switch (requestCode) {
            case CAM_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    cameraPermission = true;
                    audioPermission = true;
                    readPermission = true;
                    writePermission = true;
                    // Runs with the gotoCompose value stored by the takePhoto call that raised the
                    // prompt.
                    CameraAccess.takePic(a);
                }
                break;
            case VID_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    cameraPermission = true;
                    audioPermission = true;
                    readPermission = true;
                    writePermission = true;
                    // Resumes the video capture that takeVideo could not start before the prompt.
                    CameraAccess.takeVid(a);
                }
                break;
        }
    }

}
