/*
 * Shows the device's images, and its videos when video is enabled in settings, in a grid, and
 * turns a tap into a post. Each resume checks read permission and rebuilds the grid from a
 * MediaStore query, grouped by album and then flattened. A tap plays a short bounce and then
 * selects the item. The item's bitmap, or a video's thumbnail, is written to square_temp.jpg in
 * private storage, and ComposePostActivity is opened with that path and, for a video, the video
 * path. A long press opens a full-screen viewer instead. The camera buttons delegate to
 * CameraAccess, and permission results are routed both there and to this screen's gallery request.
 */
package com.daldanix.compose;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.daldanix.beem.R;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.model.beemit.GalleryAlbumElement;
import com.daldanix.beem.model.beemit.GalleryElement;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.ImageCache;
import com.daldanix.beem.utils.MediaStoreThumbnailsImageFetcher;
import com.daldanix.core.BeemFont;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ComposeMediaActivity extends AbstractActivity {
    /**
     * In milliseconds, like the MediaStore duration it is compared with; the check adds 500 ms of
     * slack, so a 60,400 ms clip passes and a 60,600 ms clip is refused.
     */
    public static final int MAX_VIDEO_DURATION = 60000;
    /**
     * Kept apart from CameraAccess's codes 222 and 333, because every permission result here goes
     * through both handlers.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    FirebaseAnalytics fba;
    GridView m_galleryGrid;
    /**
     * Bitmap that gotoCompose writes out: the decoded photo for an image, or the video thumbnail
     * for a video.
     */
    Bitmap m_selectedPhoto;
    String m_selectedPhotoPath;
    String m_originalImage;
    int m_originalImagePosition;
    /**
     * A non-null value makes gotoCompose take the video branch; it is cleared at the start of
     * every tap.
     */
    String m_selectedVideo;
    /**
     * Instance field, so the permission prompt comes at most once for each instance of this
     * screen.
     */
    boolean m_askedForGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fba = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.compose_media_activity);

        // initialize gallery
        m_galleryGrid = (GridView) findViewById(R.id.galleryGrid);

        // variables
        m_selectedPhoto = null;

        // setup tap listeners
        setupTapListners();
    }

    @Override
    public void onResume() {

        // Runs on every resume, so the grid is rebuilt and picks up media captured while the
        // camera app was in front.
        checkGalleryPermissions();

        isBackgrounded = false;

        super.onResume();
    }

    /**
     * Logs a gallery_action analytics event whose action parameter names the user's step.
     */
    public void action(String name){
        Bundle params = new Bundle();
        params.putString("action", name);
        fba.logEvent("gallery_action", params);
    }

    // tap functions

    public void onTapBack(View view) {
        action("Back");
        finish();
    }

    private void takePhoto(){
        action("Capture Photo");
        CameraAccess.takePhoto(this);
    }
    private void takeVideo(){
        action("Capture Video");
        CameraAccess.takeVideo(this);
    }

    private void viewPhoto(String mediaPath){
        action("View Photo");
        Intent showLargePicture = new Intent(this, ImageActivity.class);
        showLargePicture.putExtra("mediaPath", mediaPath);
        startActivity(showLargePicture);
    }

    private void viewVideo(String mediaPath){
        action("View Video");
        Intent showLargeVideo = new Intent(this, VideoActivity.class);
        showLargeVideo.putExtra("mediaPath", mediaPath);
        startActivity(showLargeVideo);
    }



    /**
     * Does nothing when neither a video nor a photo is selected. In both branches REORDER_TO_FRONT
     * brings an existing ComposePostActivity forward instead of stacking a new one, and the file
     * path is rebuilt from getFilesDir because createImageFromBitmap writes through
     * openFileOutput.
     */
    private void gotoCompose(){

        // null data check
        if (m_selectedVideo != null) {
            // goto compose activity
            Intent intent = new Intent(this, ComposePostActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("video", m_selectedVideo);
            // For a video the thumbnail is saved under the same name as a photo would be, so the
            // compose screen gets a still image in either case.
            createImageFromBitmap(m_selectedPhoto, "square_temp.jpg");
            String filePath = new File(getFilesDir(), "square_temp.jpg").getAbsolutePath();
            intent.putExtra("file", filePath);
            startActivity(intent);
        } else if (m_selectedPhoto != null) {
            Intent intent;

            // save photo to filesystem
            createImageFromBitmap(m_selectedPhoto, "square_temp.jpg");
            // goto compose activity
            intent = new Intent(this, ComposePostActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            String filePath = new File(getFilesDir(), "square_temp.jpg").getAbsolutePath();
            intent.putExtra("file", filePath);
            startActivity(intent);
        }
    }

    /**
     * Given a Bitmap object and a filename, write a file
     *
     * @param thumb     Bitmap representing the image you want to write out
     * @param file_name Name of the file you want written (sans directory)
     * @return The name of the file if successful, null if not.
     */
    public String createImageFromBitmap(Bitmap thumb, String file_name) {
        // The bare name is returned, not a full path; openFileOutput places it in the app's
        // private files directory.
        String file_path = file_name;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The JPEG is compressed fully into memory at quality 95 and then written in one go; a
            // null bitmap throws here, is caught below, and gives null.
            thumb.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
            // MODE_PRIVATE replaces any earlier file of the same name, so each selection
            // overwrites the last square_temp.jpg.
            FileOutputStream fo = openFileOutput(file_name, Context.MODE_PRIVATE);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                //remember close the FileOutput
                fo.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            file_path = null;
        }

        return file_path;
    }

    /**
     * Groups the query rows by BUCKET_ID, keeping albums in the order their first row appears. The
     * albums list of IDs runs in step with mAlbums, so indexOf on one finds the same album in the
     * other. Example: rows from buckets A, B, A give albums [A, B], and the third row is added to
     * A.
     */
    public List<GalleryAlbumElement> getAlbums() {
        List<GalleryAlbumElement> mAlbums = new ArrayList<GalleryAlbumElement>();
        GalleryAlbumElement gae;

        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.TITLE,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.DURATION
        };

        String selection;

        // The selection keeps rows whose media type is image, or image or video when video is
        // enabled; everything else in the Files table is left out.
        if (AppSettings.isVideoEnabled() == true) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }

        // READ ALL MEDIA
        Uri images = MediaStore.Files.getContentUri("external");

        // newest first
        CursorLoader cursorLoader = new CursorLoader(this, images,
                projection, selection, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        // Called directly rather than through a LoaderManager, so the query runs synchronously on
        // the calling thread.
        Cursor imagecursor = cursorLoader.loadInBackground();


        int imageCount = imagecursor.getCount();

        ArrayList<String> albums = new ArrayList<String>();
        for (int i = 0; i < imageCount; i++) {
            imagecursor.moveToPosition(i);
            Integer thumbID = imagecursor.getInt(imagecursor.getColumnIndex(MediaStore.Images.Media._ID));
            String imgPath = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA));

            File file = new File(imgPath);
            // Rows whose file is no longer on disk are skipped, so they never reach the grid or
            // the decoder.
            if (!file.exists()) {
                continue;
            }

            String albumID = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            String albumName = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            String orientationString = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            int contentType = imagecursor.getInt(imagecursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));

            // The index is checked before reading, and duration stays 0 when the column is absent.
            int durationColumnIndex = imagecursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
            int duration = 0;

            /* We retrieve the duration field when the column exists */
            if (durationColumnIndex >= 0) {
                duration = imagecursor.getInt(durationColumnIndex);
            }

            Float orientation = null;
            // A null orientation stays null; otherwise the text is parsed, for example "90"
            // becomes 90.0.
            if (orientationString != null) {
                orientation = Float.valueOf(orientationString);
            }

            if (!albums.contains(albumID)) {
                gae = new GalleryAlbumElement();
                gae.setAlbumId(albumID);
                gae.setAlbumName(albumName);
                mAlbums.add(gae);
                albums.add(albumID);
            } else {
                gae = mAlbums.get(albums.indexOf(albumID));
            }

            GalleryElement ge = new GalleryElement();
            ge.setImagePath(imgPath);
            ge.setThumbnailId(thumbID);
            ge.setOrientation(orientation);
            ge.setContentType(contentType);
            ge.setDuration(duration);

            gae.addBeemItGalleryElement(ge);
        }
        imagecursor.close();

        return mAlbums;
    }

    private void fetchGallery(boolean selectFirst) {
        //Get for every album, get for all items (grouping not used as ID's are not shown)
        List<GalleryAlbumElement> albums = getAlbums();

        // A new cache, fetcher and adapter are built on every call, which happens on each resume
        // and after a granted request.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "beem-cache-gallery");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        MediaStoreThumbnailsImageFetcher imageFetcher = new MediaStoreThumbnailsImageFetcher(this, m_galleryGrid.getColumnWidth());
        imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        imageFetcher.setImageFadeIn(false);

        // collect the items of all albums
        List<GalleryElement> images = new ArrayList<>();
        for (GalleryAlbumElement album : albums) {
            images.addAll(album.getBeemItGalleryElements());
        }


        ComposeMediaAdapter galleryAdapter = new ComposeMediaAdapter(this, images);
        galleryAdapter.setmImageFetcher(imageFetcher);
        m_galleryGrid.setAdapter(galleryAdapter);

        // Pre-selects the first item by decoding its full bitmap, but does not open compose; that
        // happens only on a tap.
        if (images.size() > 0 && selectFirst) {
            m_originalImagePosition = 0;
            m_originalImage = images.get(0).getImagePath();
            setupSelectedImage(m_originalImage);
        }
    }

    /**
     * The gallery needs READ_EXTERNAL_STORAGE. The rationale dialog is shown alongside the
     * request, not before it. Both come once per screen, so a denial does not bring them back on
     * the resume that follows the prompt.
     */
    private void checkGalleryPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean granted = permissionCheck == PackageManager.PERMISSION_GRANTED;

        // When permission is granted the gallery is fetched on every call, without any dialog.
        if (granted) {
            fetchGallery(true);
        } else if (!m_askedForGallery) {
            // Set before the request so that the resume which follows the system prompt does not
            // ask again.
            m_askedForGallery = true;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.dialog_pictures_body);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Every result goes to CameraAccess first, which acts only on its own codes, and is then
        // matched here against the gallery code.
        CameraAccess.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After a grant the grid is built at once, without waiting for the next
                    // resume.
                    fetchGallery(true);
                }
                break;
            }
        }
    }


    public void setupSelectedImage(String selectedImagePath) {
        m_selectedPhotoPath = selectedImagePath;
        // Decodes the full-size file; the bitmap is null when the file cannot be decoded.
        m_selectedPhoto = BitmapFactory.decodeFile(selectedImagePath);
    }

    public void setupTapListners() {
        // Back button
        View backButton = findViewById(R.id.topbarBackButton);
        // Each view is null-checked, so a layout without one of these buttons still works.
        if (backButton != null) {
            backButton.setOnClickListener(v -> onTapBack(backButton));
        }

        // photo & video buttons
        TextView button = (TextView) findViewById(R.id.buttonPhoto);
        if (button != null) {
            button.setTypeface(BeemFont.INSTANCE.fontello());
            button.setOnClickListener(v -> takePhoto());
        }

        button = (TextView) findViewById(R.id.buttonVideo);
        if (button != null) {
            button.setTypeface(BeemFont.INSTANCE.fontello());
            button.setOnClickListener(v -> takeVideo());
        }
    }



/*
 * Cell adapter
 */


    private class ComposeMediaAdapter extends BaseAdapter {

        /**
         * The activity is used to inflate cells, read the screen width and get a content resolver
         * for video thumbnails.
         */
        private AbstractActivity context;
        private MediaStoreThumbnailsImageFetcher mImageFetcher;

        /**
         * The list is held by reference, and positions passed to the click handlers index into it.
         */
        ComposeMediaAdapter(AbstractActivity context, List<GalleryElement> galleryElements) {
            this.context = context;
            this.galleryElements = galleryElements;
        }

        void setmImageFetcher(MediaStoreThumbnailsImageFetcher mImageFetcher) {
            this.mImageFetcher = mImageFetcher;
        }

        private List<GalleryElement> galleryElements;

        @Override
        public int getCount() {
            return galleryElements.size();
        }

        @Override
        public Object getItem(int i) {
            return galleryElements.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the ID, so IDs are not stable across rebuilds of the list.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final GalleryElement ge = galleryElements.get(position);

            // try to re-use view
            ConstraintLayout frame;
            // A recycled view is reused unless it is a RelativeLayout; otherwise a new cell is
            // inflated and cast to ConstraintLayout.
            if (view != null && !(view instanceof RelativeLayout)) {
                frame = (ConstraintLayout) view;
            } else {
                frame = (ConstraintLayout) context.getLayoutInflater().inflate(R.layout.compose_media_cell, null);
            }

            // get image and setup the image
            ImageView imageView = (ImageView) frame.findViewById(R.id.image);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
            // Setting the height to the column width makes every cell square.
            params.height = m_galleryGrid.getColumnWidth();
            imageView.setLayoutParams(params);

            final String imagePath = ge.getImagePath();

            // Loads asynchronously into the view, so a recycled cell may briefly show an earlier
            // image.
            mImageFetcher.loadImage(ge, imageView);

            // onclick for frame
            addOnClickOnFrame(frame, imagePath, position);

            // Video duration
            TextView duration = (TextView) frame.findViewById(R.id.duration);
            // The label is set in both branches because a recycled cell may still show a previous
            // video's duration.
            if (ge.getContentType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                duration.setVisibility(View.VISIBLE);
                duration.setText(ge.getDurationString());
            } else {
                duration.setVisibility(View.GONE);
            }

            return frame;
        }

        private void addOnClickOnFrame(final ConstraintLayout frame, final String imagePath, final int position) {
            // Returning true consumes the long press, so the tap handler below does not also
            // select the item.
            frame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {


                    GalleryElement ge = galleryElements.get(position);
                    if (ge.getContentType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        viewPhoto(imagePath);
                    }else if(ge.getContentType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
                        viewVideo(imagePath);
                    }

                    return true;
                }
            });

            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long currentTime = System.currentTimeMillis();
                    // The last-click time is shared through AppCache, so taps within 500 ms of the
                    // last accepted one are ignored. Example: an accepted tap at 1,000 ms blocks a
                    // tap at 1,300 ms and allows one at 1,600 ms.
                    long difference = currentTime - AppCache.getInstance().getArticleSliceLastClick();
                    if (difference > 500) {
                        AppCache.getInstance().setArticleSliceLastClick(currentTime);
                        // Shrinks the cell to 95% and back: REVERSE with one repeat plays 200 ms
                        // each way. The pivot is a sixth of the screen width, for example 180 px
                        // on a 1,080 px screen.
                        ScaleAnimation a = new ScaleAnimation(1, (float) 0.95, 1, (float) 0.95,
                                context.getScreenWidth() / 6, context.getScreenWidth() / 6);
                        a.setDuration(200);
                        a.setRepeatMode(Animation.REVERSE);
                        a.setRepeatCount(1);
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            // The item is selected only when the bounce ends, so compose opens
                            // after the animation has played.
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Cleared first so that a video picked earlier cannot send a later
                                // photo tap down the video branch.
                                m_selectedVideo = null;

                                GalleryElement ge = galleryElements.get(position);
                                if (ge.getContentType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                    // Duration is compared in milliseconds, and items of zero
                                    // duration also pass this check.
                                    if (ge.getDuration() <= MAX_VIDEO_DURATION + 500) {
                                        action("Select Video - OK");
                                        m_selectedVideo = imagePath;
                                        Integer thumbnailId = galleryElements.get(position).getThumbnailId();

                                        // The MINI_KIND thumbnail becomes the still image that
                                        // gotoCompose saves alongside the video path.
                                        m_selectedPhoto = MediaStore.Video.Thumbnails.getThumbnail(
                                                context.getContentResolver(),
                                                thumbnailId,
                                                MediaStore.Images.Thumbnails.MINI_KIND,
                                                null);

                                        gotoCompose();
                                    }else{
                                        action("Select Video - Long");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setMessage("Sorry. Shared videos can only be up to a minute long.");
                                        builder.setPositiveButton(R.string.ok, null);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                } else if (ge.getContentType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                                    action("Select Photo");
                                    // The full bitmap is decoded and stored, then gotoCompose
                                    // writes it out and opens compose.
                                    m_originalImagePosition = position;
                                    m_originalImage = imagePath;
                                    // store the path of image and bitmap
                                    setupSelectedImage(imagePath);

                                    // go to composeactivity
                                    gotoCompose();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        frame.startAnimation(a);
                    }
                }
            });

        }
    }

}
