/*
 * Robolectric tests of posting from the gallery through ComposeMediaActivity and
 * ComposePostActivity to StubServer, with the results read back through BeemTemplate. device()
 * sets up the device side: granted storage and location permissions, a current location fix, and
 * the in-memory Gallery provider registered under the MediaStore authority. addMedia fills Gallery
 * with real JPEG files, or with video files of a chosen length and no written content.
 * FdImageDecoder lets thumbnails decode from file descriptors. waitFor advances the main looper's
 * clock 100 ms per round and returns the first non-null, non-false value its check gives; call()
 * uses it to turn BeemTemplate callbacks into return values.
 */
package com.daldanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.beem.model.darkside.Article;
import com.daldanix.beem.model.darkside.ArticleContent;
import com.daldanix.beem.model.darkside.ParagraphArray;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.compose.ComposeMediaActivity;
import com.daldanix.compose.ComposePostActivity;
import com.daldanix.compose.ImageActivity;
import com.daldanix.compose.ImageAreaView;
import com.daldanix.compose.VideoActivity;
import com.daldanix.core.MainActivity;
import com.daldanix.core.views.MentionableTextView;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 10: posting to a channel from the gallery, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeJobTest.FdImageDecoder.class)
public class ComposeJobTest extends StandInServerTest {

    private Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // the device's part: a granted storage and location permission, a gallery, a position in Berlin
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // rows is static and survives between tests, so it is cleared to restart row ids at 1 and
        // the newest-first ordering from zero.
        Gallery.rows.clear();
        // Registering under MediaStore.AUTHORITY routes the app's media queries and thumbnail
        // requests to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.5201);
        berlin.setLongitude(13.4049);
        // Gives the simulated fix the current time.
        berlin.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(berlin);
        // Clears login data so each test logs in fresh.
        AppCache.getInstance().setLoginData(null);
        AppSettings.setUserEmail("anna.keller@daldanix.example");
        AppSettings.setConsent(true);
    }

    @Test
    public void postsPhotoWithMentionHashtagVenueAndChannelThenFindsItInTheFeed() throws Exception {
        // addMedia dates each row by adding the row count, so lunch.jpg is one second newer than
        // older.jpg and is listed first at grid position 0.
        addMedia("Screenshots", photo("older.jpg"), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, null);
        addMedia("Camera", photo("lunch.jpg"), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, null);
        ComposeMediaActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        assertEquals(2, grid.getAdapter().getCount());
        // The app must have closed the cursor returned by its media query.
        assertTrue(Gallery.last.isClosed()); // the media query's cursor, once read
        // Waits for the first cell's thumbnail to be decoded and set, not just for the cells to
        // exist.
        waitFor(() -> grid.getChildCount() == 2 && ((android.widget.ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);

        grid.getChildAt(0).performClick();
        Intent compose = waitFor(() -> shadowOf(gallery).getNextStartedActivity());
        // Picking a photo hands the compose screen a square copy in the app's files directory, not
        // the original path.
        assertEquals(new File(app.getFilesDir(), "square_temp.jpg").getAbsolutePath(), compose.getStringExtra("file"));
        ComposePostActivity post = Robolectric.buildActivity(ComposePostActivity.class, compose).setup().get();

        // the body, with a mention picked from the server's suggestions; the headline follows it
        MentionableTextView body = post.findViewById(R.id.messageTextView);
        // Typing @ followed by letters with the caret at the end asks the server for matching
        // people. Picking one replaces "@Ben" with the full name plus a space, and the headline
        // copies the body.
        body.setText("Team lunch with @Ben");
        body.setSelection(body.length());
        RecyclerView mentions = post.findViewById(R.id.messageMentions);
        waitFor(() -> mentions.getChildCount() > 0);
        assertEquals("@Ben Okafor", ((TextView) mentions.getChildAt(0).findViewById(R.id.mention_row_title)).getText().toString());
        mentions.getChildAt(0).performClick();
        assertEquals("Team lunch with Ben Okafor ", body.getText().toString());
        assertEquals(body.getText().toString(), ((EditText) post.findViewById(R.id.headlineTextView)).getText().toString());

        // a hashtag through the "+" chip
        ViewGroup hashtags = post.findViewById(R.id.hashtagChipView);
        // With no tags yet, the only chip is the "+" chip at index 0; after the dialog, the new
        // tag takes index 0.
        hashtags.getChildAt(0).performClick();
        AlertDialog tagDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(tagDialog).getView()).setText("friday");
        tagDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("friday", chipTexts(hashtags).get(0));

        // a venue near the device's location
        ViewGroup venues = post.findViewById(R.id.locationChipView);
        waitFor(() -> venues.getChildCount() > 0);
        // The venue chip is found by its label, since the order of the server's suggestions is not
        // fixed.
        int hq = chipTexts(venues).indexOf("Daldanix Berlin HQ");
        venues.getChildAt(hq).performClick();

        // the channel: Share first opens the picker
        post.findViewById(R.id.topbarShareButton).performClick();
        assertEquals(View.VISIBLE, post.findViewById(R.id.channel_picker_bubble).getVisibility());
        NumberPicker picker = post.findViewById(R.id.channel_picker);
        // The picker's value is an index into its displayed names.
        picker.setValue(java.util.Arrays.asList(picker.getDisplayedValues()).indexOf("Community"));
        post.findViewById(R.id.button_set).performClick();
        post.findViewById(R.id.topbarShareButton).performClick();

        // Only the confirmation that names the chosen channel ends the wait; any earlier dialog is
        // ignored.
        AlertDialog sent = waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && "Your post was sent to Community.".equals(shadowOf(d).getMessage().toString()) ? d : null;
        });
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent back = shadowOf(post).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // OK returns to MainActivity with CLEAR_TOP set.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // the article is in the Community feed and in the search, with the mention and the venue
        List<?> feed = call(block -> BeemTemplate.getInstance().getArticles("20", 0, block));
        Article article = (Article) feed.get(0);
        // The body already ends with the mention's trailing space, and each tag is added as a
        // space and #tag, so two spaces come before "#friday".
        assertEquals("Team lunch with Ben Okafor  #friday", article.getHeading());
        List<?> found = call(block -> BeemTemplate.getInstance().searchArticles("friday", null, null, 0, block));
        assertEquals(article.getArticle_id(), ((Article) found.get(0)).getArticle_id());
        ArticleContent content = call(block -> BeemTemplate.getInstance().getArticle(article.getArticle_id(), null, "en", 5, block));
        StringBuilder text = new StringBuilder();
        for (ParagraphArray p : content.getParagraph_array()) text.append(p.getContent());
        // In the stored paragraphs the mention is kept as markup that carries the user id and the
        // shown name.
        assertTrue(text.toString(), text.toString().contains("[[uid:102,txt:\"Ben Okafor\"]]"));
        assertTrue(text.toString(), text.toString().contains("Daldanix Berlin HQ"));
    }

    @Test
    public void refusesTheOverLongVideoAndShowsTheServerErrorForTheTooBigOne() throws Exception {
        // big.mp4 is 11 MiB and 20 s long; long.mp4 is 1 KiB and 75 s long. long.mp4 is added
        // later, so it is newer and appears first.
        addMedia("Camera", video("big.mp4", 11 * 1024 * 1024), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 20000, photo("big.jpg"));
        addMedia("Camera", video("long.mp4", 1024), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 75000, photo("long.jpg"));
        ComposeMediaActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        waitFor(() -> grid.getChildCount() == 2);
        // 75000 ms is shown as minutes and seconds, "1:15".
        assertEquals("1:15", ((TextView) grid.getChildAt(0).findViewById(R.id.duration)).getText().toString());

        grid.getChildAt(0).performClick();
        AlertDialog refused = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Sorry. Shared videos can only be up to a minute long.", shadowOf(refused).getMessage().toString());
        // No compose screen is started for the refused video.
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());

        // The cached last-click value is reset before the second tap.
        AppCache.getInstance().setArticleSliceLastClick(0);
        grid.getChildAt(1).performClick();
        Intent compose = waitFor(() -> shadowOf(gallery).getNextStartedActivity());
        assertTrue(compose.getStringExtra("video").endsWith("big.mp4"));
        ComposePostActivity post = Robolectric.buildActivity(ComposePostActivity.class, compose).setup().get();
        ((EditText) post.findViewById(R.id.messageTextView)).setText("Our stand at the fair");
        // Set is pressed before the first Share, so Share goes straight to the upload instead of
        // opening the picker.
        post.findViewById(R.id.button_set).performClick();
        post.findViewById(R.id.topbarShareButton).performClick();

        // The wait skips the earlier refusal and any progress dialog, and takes the first other
        // dialog that is showing.
        AlertDialog error = waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d != refused && !(d instanceof android.app.ProgressDialog) && d.isShowing() ? d : null;
        });
        // The dialog title carries the server's error code; the message is included in case of
        // failure.
        assertEquals(String.valueOf(shadowOf(error).getMessage()), "UPLOAD_ERR_INI_SIZE", shadowOf(error).getTitle().toString());
        // The server's size error is shown with the app's own localised message for a file that is
        // too big.
        assertEquals(app.getString(R.string.error_posting_file_too_big), shadowOf(error).getMessage().toString());
        assertEquals(null, shadowOf(post).getNextStartedActivity());
    }

    @Test
    public void previewsOnLongPressAndStartsTheCameraAndVideoApps() throws Exception {
        File lunch = photo("lunch.jpg");
        addMedia("Camera", lunch, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, null);
        File clip = video("clip.mp4", 1024);
        addMedia("Camera", clip, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 20000, photo("clip.jpg"));
        ComposeMediaActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        waitFor(() -> grid.getChildCount() == 2);

        // a long press previews the item full screen
        grid.getChildAt(0).performLongClick();
        Intent video = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), video.getStringExtra("mediaPath"));
        // it plays, and plays again when the user comes back to it (the surface goes and comes again)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        SurfaceHolder surface = ((SurfaceView) player.findViewById(R.id.videoView)).getHolder();
        shadowOf(player.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's
        player.surfaceCreated(surface);
        idle();
        assertTrue(player.getMediaPlayer().isPlaying());
        // Destroying and then recreating the surface stands for leaving and returning; playback
        // has to resume after the new surface is created.
        player.surfaceDestroyed(surface);
        player.surfaceCreated(surface);
        idle();
        assertTrue(player.getMediaPlayer().isPlaying());
        grid.getChildAt(1).performLongClick();
        Intent image = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        ImageActivity preview = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        android.graphics.drawable.BitmapDrawable shown =
            (android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) preview.findViewById(R.id.imageView)).getDrawable();
        // The preview shows the photo at its decoded width; photo() writes 64 by 48 bitmaps.
        assertEquals(64, shown.getBitmap().getWidth());

        // the camera button asks for the camera's permissions first, then opens the still-image camera (nothing comes back)
        gallery.findViewById(R.id.buttonPhoto).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // The permission prompt shows up as a started activity with the platform's request action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(gallery).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Four results of 0, each PackageManager.PERMISSION_GRANTED, are given for the requested
        // permissions.
        gallery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0, 0});
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.intent.getAction());
        // A request code of -1 means the camera was started with startActivity, so no result is
        // delivered.
        assertEquals(-1, camera.requestCode);

        // the video button, with the permissions granted, opens the video recorder with its one-minute limit
        gallery.findViewById(R.id.buttonVideo).performClick();
        Intent recorder = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        // EXTRA_DURATION_LIMIT is in seconds, so 60 is the one-minute limit.
        assertEquals(60, recorder.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
    }

    @Test
    public void hashtagChipsFollowTheBodyAndTheModeratedChannelWarnsUntilTicked() throws Exception {
        addMedia("Camera", photo("idea.jpg"), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, null);
        ComposeMediaActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        Intent compose = waitFor(() -> shadowOf(gallery).getNextStartedActivity());
        ComposePostActivity post = Robolectric.buildActivity(ComposePostActivity.class, compose).setup().get();

        // chips from the body's #tags; the first tap on one switches to delete mode, the second removes it from the body
        MentionableTextView body = post.findViewById(R.id.messageTextView);
        body.setText("Salad bar for the #canteen #menu");
        ViewGroup hashtags = post.findViewById(R.id.hashtagChipView);
        // Each #tag in the body becomes a chip in text order, with the "+" chip last.
        assertEquals(java.util.Arrays.asList("canteen", "menu", "+"), chipTexts(hashtags));
        hashtags.getChildAt(1).performClick();
        // The first tap adds a second child to the chip, the delete-mode control.
        assertEquals(2, ((ViewGroup) hashtags.getChildAt(1)).getChildCount());
        hashtags.getChildAt(1).performClick();
        // The second tap deletes "#menu" and the space before it from the body, leaving "Salad bar
        // for the #canteen".
        assertEquals("Salad bar for the #canteen", body.getText().toString());
        assertEquals(java.util.Arrays.asList("canteen", "+"), chipTexts(hashtags));

        // the moderated channel "Ideas": Share shows the warning; ticking "don't show again" turns it off
        post.findViewById(R.id.topbarShareButton).performClick();
        NumberPicker picker = post.findViewById(R.id.channel_picker);
        picker.setValue(java.util.Arrays.asList(picker.getDisplayedValues()).indexOf("Ideas"));
        post.findViewById(R.id.button_set).performClick();
        post.findViewById(R.id.topbarShareButton).performClick();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Moderated channel", shadowOf(warning).getTitle().toString());
        assertEquals("Posts to this channel are checked by the Daldanix moderators before they appear. Please follow the posting guidelines.",
            ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        android.widget.CheckBox dontShow = warning.findViewById(R.id.checkbox);
        assertEquals("Don't show this again", dontShow.getText().toString());
        dontShow.performClick();
        // Ticking the box changes the setting at once, before the dialog is confirmed.
        assertEquals(false, AppSettings.shouldShowModerationWarning());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog sent = waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != warning && !(d instanceof android.app.ProgressDialog) && d.isShowing() ? d : null;
        });
        // For a moderated channel the confirmation promises later approval, yet search already
        // returns the post.
        assertEquals("Thank you! Your post will appear once a moderator has approved it.", shadowOf(sent).getMessage().toString());
        List<?> found = call(block -> BeemTemplate.getInstance().searchArticles("canteen", null, null, 0, block));
        assertEquals("Salad bar for the #canteen", ((Article) found.get(0)).getHeading());

        // a logout shows the warning again to the next user
        new com.daldanix.beem.asynch.tasks.LogoutTask(post).execute();
        idle();
        // Logging out turns the moderation warning back on.
        assertEquals(true, AppSettings.shouldShowModerationWarning());
    }

    @Test
    public void aDeniedStoragePromptIsNotShownAgainWhenTheGalleryResumes() {
        // With storage denied, opening the gallery starts a permission prompt straight away.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ComposeMediaActivity> screen = Robolectric.buildActivity(ComposeMediaActivity.class).setup();
        Intent prompt = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
        // the prompt pauses the gallery; the user denies; the gallery resumes
        screen.pause();
        // The extras use the platform's request-permissions result format and report the single
        // permission as denied.
        shadowOf(screen.get()).receiveResult(prompt, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        screen.resume();
        // On resume after the denial, no second prompt is started.
        assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void aFeedbackPostStartsInTheFeedbackChannelAndOneWithoutAPictureGetsTheServersAnswer() throws Exception {
        MainJobTest.loginAndStartMain("anna.keller@daldanix.example");
        idle();
        // The feedback extra fixes the channel, so Share does not show the picker and posts at
        // once.
        Intent feedback = new Intent(app, ComposePostActivity.class).putExtra("is_giving_feedback", true);
        ComposePostActivity post = Robolectric.buildActivity(ComposePostActivity.class, feedback).setup().get();
        ((EditText) post.findViewById(R.id.messageTextView)).setText("Please add a dark mode");
        post.findViewById(R.id.topbarShareButton).performClick();
        assertEquals(View.GONE, post.findViewById(R.id.channel_picker_bubble).getVisibility());
        // nothing attached: the post goes out, and the stand-in server's request for a picture shows
        AlertDialog error = waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && !(d instanceof android.app.ProgressDialog) && d.isShowing() ? d : null;
        });
        // With nothing attached, the server answers with its no-file error code as the dialog
        // title.
        assertEquals("UPLOAD_ERR_NO_FILE", shadowOf(error).getTitle().toString());
    }

    @Test
    public void theCropAreaGrowsOnASlowPinchAndGivesItsEdgesInPicturePixels() {
        // The view is 900 by 900 and the picture 1800 by 1200, so the picture fits at 900 by 600.
        ImageAreaView view = new ImageAreaView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(900, 900));
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(1800);
        picture.setIntrinsicHeight(1200);
        ((ImageView) view.findViewById(R.id.image_view)).setImageDrawable(picture);
        int exactly = View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        // pinched in to half size, then out again in 25 small steps of 0.4%: 900 x 600 at 0.55
        view.onScale(pinch(0.5f));
        // 0.5 × 1.004^25 is about 0.5525; the expected width of 495 is 0.55 of 900.
        for (int i = 0; i < 25; i++) view.onScale(pinch(1.004f));
        view.measure(exactly, exactly);
        View area = view.findViewById(R.id.area_view);
        assertEquals(495, area.getMeasuredWidth());
        // moved to (90, 60) of 900: left, top, right and bottom in the 1800 x 1200 picture
        area.setX(90);
        area.setY(60);
        // Each edge matches the view position times the picture-to-view ratio for that axis. Left
        // is 90 × 1800/900 = 180 and top is 60 × 1200/900 = 80. Right is 180 + 495 × 2 = 1170, and
        // bottom is 80 + 330 × 4/3 = 520, where 330 is 0.55 of 600.
        assertEquals(new Rect(180, 80, 1170, 520), view.getSelectedArea());
    }

    /* ---- helpers ---- */

    private ScaleGestureDetector pinch(float factor) {
        // A detector with no listener; onScale only reads getScaleFactor, which returns the given
        // factor.
        return new ScaleGestureDetector(app, null) {
            @Override
            public float getScaleFactor() {
                return factor;
            }
        };
    }

    /** Logs in from the login screen to MainActivity (as MainJobTest does) and taps its compose icon. */
    private ComposeMediaActivity openGallery() throws Exception {
        MainActivity main = MainJobTest.loginAndStartMain("anna.keller@daldanix.example");
        idle();
        shadowOf(main).clearNextStartedActivities(); // the seed's unseen promotion, opened over the main screen
        View compose = main.findViewById(R.id.labelCompose);
        assertEquals(View.VISIBLE, compose.getVisibility());
        compose.performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeMediaActivity.class.getName(), gallery.getComponent().getClassName());
        return Robolectric.buildActivity(ComposeMediaActivity.class, gallery).setup().get();
    }

    private File photo(String name) throws Exception {
        // A solid-colour 64 by 48 JPEG in the external files directory, so the gallery, the
        // thumbnail loader and the preview can all read a real file.
        File file = new File(app.getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(46, 134, 222));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private File video(String name, long size) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        // setLength alone gives the file its size without writing any content; the size is what
        // the upload checks.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    private void addMedia(String album, File file, int type, int duration, File poster) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The album name's hash serves as the bucket id, so rows from the same album share one id.
        values.put(MediaStore.MediaColumns.BUCKET_ID, album.hashCode());
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, album);
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        // Seconds since the epoch plus the current row count, so each later row sorts as newer
        // even within the same second.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 + Gallery.rows.size());
        // Videos take their thumbnail from a separate poster image, while images use their own
        // file.
        values.put("poster", (poster == null ? file : poster).getAbsolutePath());
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    private static List<String> chipTexts(ViewGroup chips) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Reads each chip's text1, including the "+" chip.
            texts.add(((TextView) chips.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    private interface Call {
        void run(ReturnBlock block);
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Call call) throws Exception {
        // A one-element array lets the anonymous callback hand its result out; waitFor polls it
        // until it is non-null, and a callback that delivers null times out.
        Object[] out = new Object[1];
        call.run(new ReturnBlock() {
            @Override
            public void success(Object result) {
                out[0] = result;
            }
        });
        return waitFor(() -> (T) out[0]);
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, running any tasks that come due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper (and its clock) until the check gives a value, or a timeout. */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            T value = check.call();
            // A Boolean false counts as not ready, so conditions that return true or false work as
            // checks too.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The device's media store (MediaProvider, which Robolectric lacks), kept in memory: rows of the files table,
     * queried by media type newest first, and each item's picture for the thumbnail loader.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the tests can fill and inspect the rows without reaching the provider
         * instance that Robolectric creates.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        /**
         * The cursor from the latest query, kept so that a test can check the app closed it.
         */
        static Cursor last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // Ids are 1-based positions in rows; openTypedAssetFile subtracts 1 to map an id back
            // to its row.
            row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<ContentValues> found = new ArrayList<>();
            for (ContentValues row : rows) {
                // Builds "media_type=N" for the row, for example media_type=1 for an image, and
                // keeps the row when the app's selection text contains it. The selection args are
                // ignored, and a null selection keeps every row.
                String type = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);
                if (selection == null || selection.contains(type)) found.add(row);
            }
            // Sorted newest first by DATE_ADDED.
            found.sort((a, b) -> Long.compare(b.getAsLong(MediaStore.MediaColumns.DATE_ADDED), a.getAsLong(MediaStore.MediaColumns.DATE_ADDED)));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : found) {
                Object[] values = new Object[projection.length];
                // Columns asked for but not stored in the row come back as null.
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return last = cursor;
        }

        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws java.io.FileNotFoundException {
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            // Opens the row's poster file read-only and covers the whole file, so the thumbnail
            // loader decodes the poster, or the photo itself.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(row.getAsString("poster")), ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Robolectric's legacy ImageDecoder shadow decodes streams but not file descriptors (nCreate's SDK 31+
     * form, with the length), which ContentResolver.loadThumbnail (MediaStore's getThumbnail) reaches.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FdImageDecoder extends ShadowImageDecoder {
        @Implementation(minSdk = 31)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws java.io.IOException {
            // Wraps the descriptor in a stream and uses the stream form with a 16 KiB buffer; the
            // given length is not used.
            return ImageDecoder_nCreateInputStream(new java.io.FileInputStream(fd), new byte[16 * 1024], src);
        }
    }
}
