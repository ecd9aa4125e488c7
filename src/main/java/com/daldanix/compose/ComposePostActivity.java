/*
 * Lets the user write a community post with a headline, a message that can mention users and carry
 * hashtags, an optional photo or looping video preview, an optional venue and a required channel,
 * then sends it to the server. onCreate wires the views and adds two watchers to the message text:
 * one mirrors it into the headline and one rebuilds the hashtag chips from it. onResume reloads
 * the media paths from the intent, and a video path makes the surface callbacks create and release
 * a muted MediaPlayer. The share button goes through the channel picker and an optional moderation
 * warning before onTapShare uploads.
 */
package com.daldanix.compose;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cpiz.android.bubbleview.BubbleLinearLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;
import com.plumillonforge.android.chipview.OnChipClickListener;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.R;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.beem.model.foursquare.Venue;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.channels.Channel;
import com.daldanix.channels.ChannelManager;
import com.daldanix.core.BeemFont;
import com.daldanix.core.MainActivity;
import com.daldanix.core.views.MentionableTextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own SurfaceHolder callback and MediaPlayer prepared listener, so video
 * playback state lives in the fields below.
 */
public class ComposePostActivity extends AbstractActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {
    /**
     * Photo path from the intent's "file" extra, read again on each resume; when it is null no
     * photo file is uploaded.
     */
    String m_filepath;
    /**
     * Video path from the "video" extra; when present it switches the preview from the image view
     * to the surface view.
     */
    String m_filepathVideo;
    Bitmap m_selectedPhoto;
    ImageView m_selectedPhotoImageView;
    MentionableTextView m_messageTextView;
    EditText headlineTextView;

    TextView m_button_set;
    TextView m_button_show_channel_picker;
    NumberPicker m_channel_picker;
    View m_channel_picker_blackout;
    BubbleLinearLayout m_channel_picker_bubble;
    /**
     * Channel the post goes to; null until the picker's set button is tapped, unless the screen
     * was opened for feedback. The share button opens the picker while it is null.
     */
    Channel m_selectedCategory;
    boolean m_isGivingFeedback;
    RecyclerView m_messageMentions;

    LocationChipView m_locationChipView;
    ChipView m_hashtagChipView;

    /**
     * Exists only between surfaceCreated and surfaceDestroyed.
     */
    MediaPlayer m_player;
    SurfaceView m_selectedVideoView;
    File m_selectedVideo;

    TextView topbarBackButton;
    View topbarShareButton;
    /**
     * Venue picked in the location chips; only its name is sent, and null sends no location.
     */
    Venue m_selectedLocation;
    /**
     * True while the headline should copy the message text; any focus change on the headline turns
     * it off, and it turns back on when both fields are empty.
     */
    boolean userHasNotChangedHeadline = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_post_activity);
        
        m_selectedPhotoImageView = (ImageView) findViewById(R.id.selectedPhoto);
        m_messageTextView = (MentionableTextView) findViewById(R.id.messageTextView);
        headlineTextView = (EditText) findViewById(R.id.headlineTextView);
        m_messageMentions = findViewById(R.id.messageMentions);
        m_locationChipView = findViewById(R.id.locationChipView);
        m_hashtagChipView = findViewById(R.id.hashtagChipView);
        m_selectedVideoView = (SurfaceView) findViewById(R.id.playerView);
        m_channel_picker_blackout = findViewById(R.id.channel_picker_blackout);
        m_channel_picker_bubble = findViewById(R.id.channel_picker_bubble);
        m_channel_picker = findViewById(R.id.channel_picker);
        m_button_show_channel_picker = findViewById(R.id.button_show_channel_picker);
        m_button_set = findViewById(R.id.button_set);
        ProgressBar refreshProgress = findViewById(R.id.compose_spinner);
        // Horizontal list for mention suggestions, handed to the message view together with the
        // spinner.
        LinearLayoutManager layoutManager = new LinearLayoutManager(ComposePostActivity.this, LinearLayoutManager.HORIZONTAL, false);
        m_messageMentions.setLayoutManager(layoutManager);
        m_messageTextView.setList(m_messageMentions, refreshProgress);
        headlineTextView.setVisibility(View.VISIBLE);
        // This and setupHashtagChips both add watchers to the message view; the headline is copied
        // in onTextChanged and the chips are rebuilt later, in afterTextChanged.
        setup_HeadlineIsFirstPartOfMessage_Behaviour();
        this.m_isGivingFeedback = getIntent().getBooleanExtra("is_giving_feedback", false);
        setupChannelChips();
        setupLocationChips();
        setupHashtagChips();
        setupTapListners();
    }

    /**
     * Fires only after onResume has added this activity as the surface callback, which it does
     * only when a video path was given, so m_selectedVideo is set by then. The player is muted,
     * loops, keeps the screen on and prepares synchronously on the main thread; any failure is
     * printed and no video plays.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try
        {
            m_player = new MediaPlayer();
            m_player.setScreenOnWhilePlaying(true);
            m_player.setDisplay(surfaceHolder);
            m_player.setDataSource(this.m_selectedVideo.getAbsolutePath());
            m_player.setLooping(true);
            m_player.setVolume(0, 0);
            m_player.setOnPreparedListener(this);
            m_player.prepare();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts the looping, muted preview once the source is ready.
        mediaPlayer.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * Stops and frees the player when the surface goes away; a new player is built in the next
     * surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        m_player.stop();
        m_player.reset();
        m_player.release();
        m_player = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwarded so the location chip view follows the activity's start and stop.
        this.m_locationChipView.onStart();
    }

    @Override
    protected void onStop() {
        this.m_locationChipView.onStop();
        super.onStop();
    }

    @Override
    public void onResume() {

        // Extras are read on every resume rather than once in onCreate.
        this.m_isGivingFeedback = getIntent().getBooleanExtra("is_giving_feedback", false);
        this.m_filepath = getIntent().getStringExtra("file");
        this.m_filepathVideo = getIntent().getStringExtra("video");
        if (this.m_filepath != null || this.m_filepathVideo != null)
        {
            // With a video, the photo bitmap is still decoded from the photo path, but only the
            // surface view is shown; playback starts from surfaceCreated once the surface exists.
            if (this.m_filepathVideo != null) {
                this.m_selectedVideo = new File(this.m_filepathVideo);
                this.m_selectedPhoto = BitmapFactory.decodeFile(this.m_filepath);
                this.m_selectedVideoView.setVisibility(View.VISIBLE);
                this.m_selectedVideoView.getHolder().addCallback(this);
                this.m_selectedPhotoImageView.setVisibility(View.GONE);
            } else {
                this.m_selectedPhoto = BitmapFactory.decodeFile(this.m_filepath);
                this.m_selectedPhotoImageView.setImageBitmap(this.m_selectedPhoto);
            }
        }
        // isBackgrounded is inherited state, cleared before the superclass resume runs.
        this.isBackgrounded = false;
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission answers are passed to the location chip view; the superclass handler is not
        // called here.
        this.m_locationChipView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onTapBack(View view)
    {
        finish();
    }

    /**
     * Does nothing without login data, and nothing when the headline or message is blank after
     * trimming, for example a title of three spaces. The message is taken from
     * getTextWithParsedUsers and sent with the photo file or null, the "thumb" rectangle extra,
     * the video file or null, the venue name or null and the channel id. m_selectedCategory must
     * be non-null; the share button and the moderation dialog only call this once a channel is
     * chosen.
     */
    public void onTapShare(View view) {
        if (AppCache.getInstance().getLoginData() == null) return;
        String title = null;
        if (headlineTextView != null) {
            title = headlineTextView.getText().toString();
        }
        String body = m_messageTextView.getTextWithParsedUsers();
        Rect thumbRect = getIntent().getParcelableExtra("thumb");

        if (title != null && title.trim().length() > 0 && body != null && body.trim().length() > 0) {
            final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.sending_article), true);
            dialog.show();
            File fileToSend = this.m_filepath == null ? null : new File(this.m_filepath);
            getBeemServerApi().addCommunityArticle(title, body, m_selectedLocation == null ? null : m_selectedLocation.getName(), m_selectedCategory.getCategoryId().toString(), fileToSend, thumbRect, m_selectedVideo, new ReturnBlock() {
                @Override
                public void success(Object result) {
                    // The reply can arrive after the user has left; dialogs are built only while
                    // the activity is alive, so a late reply is dropped.
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.hide();
                        // A Map reply with an "error" key is a server-side failure; any other
                        // reply, including a Map without that key, counts as success.
                        if (result instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>) result;
                            if (map.containsKey("error")) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ComposePostActivity.this);
                                // The server's error text must equal an UPLOAD_ERROR constant
                                // name. An unknown or missing name makes valueOf throw; that is
                                // recorded and a general failure alert is shown instead, and the
                                // method still returns without the success dialog.
                                String errorTitle = (String) map.get("error");
                                try {
                                    UPLOAD_ERROR uploadError = UPLOAD_ERROR.valueOf(errorTitle);
                                    alertDialog.setTitle(errorTitle);
                                    alertDialog.setMessage(uploadError.local_message());
                                    alertDialog.setPositiveButton(R.string.ok, null);
                                    alertDialog.create().show();
                                } catch (Exception x) {
                                    FirebaseCrashlytics.getInstance().recordException(x);
                                    alertDialog.setTitle(R.string.error);
                                    alertDialog.setMessage(R.string.error_posting_file_failed);
                                    alertDialog.setPositiveButton(R.string.ok, null);
                                    alertDialog.create().show();
                                }
                                return;
                            }
                        }
                        
                        final Context launchContext = ComposePostActivity.this;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ComposePostActivity.this);
                        
                        // Moderated channels show a pending-review notice looked up by resource
                        // name; other channels name the channel that got the post.
                        if(m_selectedCategory.getModerated()) {
                            alertDialog.setMessage(getStringByString("moderation_notice_success"));
                        } else {
                            alertDialog.setMessage(String.format(launchContext.getString(R.string.message_sent_to), m_selectedCategory.getCategoryName()));
                        }
                        
                        alertDialog.setTitle("");
                        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The draft state is cleared a second time here. If MainActivity
                                // is already in the task, CLEAR_TOP finishes the activities above
                                // it, this one included.
                                AppCache.getInstance().setBeemItBody(null);
                                AppCache.getInstance().setBeemItLocation(null);
                                AppCache.getInstance().setBeemItImageCaptureUri(null);
                                dialog.dismiss();
                                
                                if (!ComposePostActivity.this.isFinishing() && !ComposePostActivity.this.isDestroyed()) {
                                    Intent intent = new Intent(ComposePostActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    launchContext.startActivity(intent);
                                }
                            }
                        });

                        alertDialog.create().show();
                    }
                }

                @Override
                public void failure(Error error) {
                    // Only a non-null error hides the progress dialog and shows its message.
                    if (error != null) {
                        dialog.hide();
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ComposePostActivity.this);
                        alertDialog.setTitle("Error");
                        alertDialog.setMessage(error.getMessage());
                        alertDialog.setPositiveButton(R.string.ok, null);
                        alertDialog.create().show();
                    }
                }
            });
            // The cached draft body, location and capture uri are cleared as soon as the request
            // is issued, before any reply arrives, so a failed send does not keep them in the
            // cache.
            AppCache.getInstance().setBeemItBody(null);
            AppCache.getInstance().setBeemItLocation(null);
            AppCache.getInstance().setBeemItImageCaptureUri(null);
        }
    }

    /**
     * Called from onCreate, after m_isGivingFeedback is read from the intent, so a feedback post
     * starts with the feedback channel chosen.
     */
    void setupChannelChips() {

        if (this.m_isGivingFeedback) {
            m_selectedCategory = ChannelManager.getInstance().getFeedbackChannel();
        }

        // Picker index i maps to postChannels.get(i), so the names and the list must stay in the
        // same order; with three channels the values run from 0 to 2 and do not wrap around.
        final List<Channel> postChannels = ChannelManager.getInstance().getPostChannels();

        String[] postChannelNames = new String[postChannels.size()];
        
        for (int i = 0; i < postChannels.size(); i++) {
            postChannelNames[i] = postChannels.get(i).getCategoryName();
        }

        m_channel_picker.setWrapSelectorWheel(false);
        m_channel_picker.setMinValue(0);
        m_channel_picker.setMaxValue(postChannels.size() - 1);
        m_channel_picker.setDisplayedValues(postChannelNames);

        setNumberPickerDivider(m_channel_picker);

        m_button_show_channel_picker.setOnClickListener(v->showChannelPicker());
        // Only the set button commits a choice: it reads the current picker index, updates the
        // button label and closes the bubble.
        m_button_set.setOnClickListener(v->{
            m_selectedCategory = postChannels.get(m_channel_picker.getValue());
            m_button_show_channel_picker.setText(m_selectedCategory.getCategoryName());
            hideChannelPicker();
        });

        // Tapping the dimmed backdrop closes the picker and keeps the earlier channel.
        m_channel_picker_blackout.setOnClickListener(v->hideChannelPicker());
    }


    private void showChannelPicker() {
        // The keyboard is hidden first so it does not cover the picker bubble.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_messageTextView.getWindowToken(), 0);

        m_channel_picker_blackout.setVisibility(View.VISIBLE);
        m_channel_picker_bubble.setVisibility(View.VISIBLE);
    }

    private void hideChannelPicker() {
        m_channel_picker_blackout.setVisibility(View.GONE);
        m_channel_picker_bubble.setVisibility(View.GONE);
    }

    /**
     * Sets NumberPicker's private divider height field to 1 by reflection, finding it by name
     * among the declared fields. If no field has that name, the picker keeps its default and
     * nothing is reported; access errors are only printed.
     */
    private void setNumberPickerDivider(NumberPicker np) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDividerHeight")) {
                pf.setAccessible(true);
                int height = 1;
                try {
                    pf.set(np, height);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    void setupLocationChips() {
        // At most one venue can be selected, and it can be deselected. Each click stores the
        // tapped chip, which this view holds as a Venue, for onTapShare.
        this.m_locationChipView.setChipBackgroundColorSelected(AppSettings.getSentimentPositiveColor());
        this.m_locationChipView.setSingleSelection(true);
        this.m_locationChipView.setCanDeselect(true);
        this.m_locationChipView.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                m_selectedLocation = (Venue) chip;
            }
        });
    }

    public void onTapPickedPhoto(View view) {
        Intent intent = new Intent(this, ComposeMediaActivity.class);
        // REORDER_TO_FRONT brings forward a ComposeMediaActivity already in the task instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    // hashtags

    private class Hashtag implements Chip {
        /**
         * Text after the hash sign; the delete path passes it back to the message view.
         */
        private CharSequence tag;

        Hashtag(CharSequence tag) {
            this.tag = tag;
        }

        @Override
        public String getText() {
            return this.tag.toString();
        }
    }

    /**
     * Chip showing "+", always last in the list, which opens the dialog for typing a new hashtag.
     */
    private class Addtag implements Chip {

        @Override
        public String getText() {
            return "+";
        }
    }

    void setupHashtagChips(){
        // Starts with only the "+" chip; the watcher then rebuilds the whole list from the message
        // text on every edit.
        List<Chip> chips = new ArrayList<Chip>();
        chips.add(new Addtag());
        this.m_hashtagChipView.setChipList(chips);
        this.m_messageTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                List<Chip> newChips = new ArrayList<>();
                // Group 1 needs the start of the text or a non-word character before the hash,
                // group 2 accepts an ASCII or fullwidth hash, and group 3, the tag kept, needs at
                // least one letter. In "hi #fun2 mail#x #123" only "fun2" is taken: "mail#x" has a
                // word character before the hash and "123" has no letter.
                Pattern hashtagPattern = Pattern.compile("(^|\\W)(#|\\uFF03)(\\w*\\p{L}\\w*)");
                Matcher matcher = hashtagPattern.matcher(editable);
                while (matcher.find())
                {
                    CharSequence cs = editable.subSequence(matcher.start(3), matcher.end(3));
                    newChips.add(new Hashtag(cs));
                }
                newChips.add(new Addtag());

                // Any edit leaves delete mode: the chip layout is reset and the tag marker is
                // cleared before the new list is set.
                if (m_hashtagChipView.getTag() != null) {
                    m_hashtagChipView.setChipLayoutRes(0);
                    m_hashtagChipView.setTag(null);
                }
                m_hashtagChipView.setChipList(newChips);
            }
        });
        this.m_hashtagChipView.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                // A first tap on a hashtag turns on delete mode, shown with the close-chip layout
                // and marked by a non-null view tag. A tap while in delete mode removes that chip
                // and asks the message view to remove the hashtag text.
                if (chip instanceof Hashtag) {
                    if (m_hashtagChipView.getTag() == null) {
                        m_hashtagChipView.setChipLayoutRes(R.layout.chip_close);
                        m_hashtagChipView.getAdapter().notifyUpdate();
                        m_hashtagChipView.setTag(1);
                    } else {
                        m_hashtagChipView.remove(chip);
                        Hashtag hashtag = (Hashtag) chip;
                        m_messageTextView.removeHashtag(hashtag.tag);
                    }
                } else if (chip instanceof Addtag) {
                    requestNewHashtag();
                }
            }
        });
    }

    /**
     * Keeps only ASCII letters, digits and underscore and appends the result to the message as "
     * #tag", which the watcher then turns into a chip. "Café Time!" becomes " #CafTime"; an empty
     * or digits-only entry still appends text but yields no chip, since the pattern needs a
     * letter.
     */
    void requestNewHashtag() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String tag = input.getText().toString();
                tag = tag.replaceAll("[^A-Za-z0-9_]", "");
                m_messageTextView.append(" #" + tag);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void setupTapListners() {

        // Each top-bar view is looked up and left unwired when the layout has none.
        topbarBackButton = (TextView) findViewById(R.id.topbarBackButton);
        if (topbarBackButton != null) {
            topbarBackButton.setTypeface(BeemFont.INSTANCE.fontello());
            topbarBackButton.setOnClickListener(v -> onTapBack(topbarBackButton));
        }

        topbarShareButton = findViewById(R.id.topbarShareButton);

        if (topbarShareButton != null){
            topbarShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no channel chosen the picker opens instead; a moderated channel shows
                    // the warning while the setting allows it; otherwise the post is sent.
                    if (m_selectedCategory == null) {
                        showChannelPicker();
                    } else if (m_selectedCategory.getModerated() && AppSettings.shouldShowModerationWarning()) {
                        showModerationWarning();
                    } else {
                        onTapShare(topbarShareButton);
                    }
                }
            });

        }
        View selectedThings = findViewById(R.id.selectedThings);

        if (selectedThings != null) {
            selectedThings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the media preview area opens the media screen.
                    onTapPickedPhoto(selectedThings);
                }
            });
        }
    }

    /**
     * Copies the whole message into the headline on every message change until the headline's
     * focus changes, and losing focus counts too. Both outer watcher hooks turn copying back on
     * when the message and headline are both empty, so clearing both restarts it. Typing "Hi" into
     * the message with an untouched headline makes the headline "Hi"; after tapping the headline,
     * later message edits leave it alone.
     */
    private void setup_HeadlineIsFirstPartOfMessage_Behaviour(){

        if(headlineTextView != null && m_messageTextView != null) {
            headlineTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    userHasNotChangedHeadline = false;
                }
            });

            m_messageTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    if(charSequence.length() <= 0 && headlineTextView.getText().length() <= 0){
                        userHasNotChangedHeadline = true;
                    }
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if(userHasNotChangedHeadline){
                        // Writing the headline does not touch the message view, so this does not
                        // feed back into its watchers.
                        headlineTextView.setText(charSequence.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    if(editable.length() <= 0 && headlineTextView.getText().length() <= 0){
                        userHasNotChangedHeadline = true;
                    }
                }
            });

        }
    }

    private void showModerationWarning() {
        // The layout is looked up by name at run time; if it is missing, nothing is shown and the
        // post is not sent.
        int id = getResources().getIdentifier("dialog_checkbox", "layout", getPackageName());
        if (id == 0) {
            return;
        }
        final View dialogContent = View.inflate(this, id, null);
        CheckBox checkBox = (CheckBox) findViewByString("checkbox", dialogContent);

        // Checking the box turns the warning off for later shares; unchecking it turns the warning
        // back on.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setShowModerationWarning(!isChecked);
            }
        });

        String prompt = getStringByString("moderation_notice_body");
        String linkWord = getStringByString("moderation_notice_body_linkword");
        final String linkURL = getStringByString("moderation_notice_body_linkurl");
        String promptTitle = getStringByString("moderation_notice_title");

        // If any of the four strings is missing, no dialog appears and the post is not sent.
        if(prompt != null && linkWord != null && linkURL != null && promptTitle != null){

            // The body text is a format string that receives the company name.
            String finalPrompt = String.format(prompt, AppSettings.getCompany().getCompany_name());
                    
            SpannableString ss = new SpannableString(finalPrompt);
            // The first occurrence of the link word becomes a link to linkURL; if the word is not
            // in the text, the message is shown without a link.
            int linkWordPos = finalPrompt.indexOf(linkWord);
            if (linkWordPos >= 0) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkURL));
                        startActivity(i);

                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // The link is drawn without an underline, in the positive sentiment color.
                        ds.setUnderlineText(false);
                        ds.setColor(AppSettings.getSentimentPositiveColor());
                    }
                };
                ss.setSpan(clickableSpan, linkWordPos, linkWordPos + linkWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(promptTitle);
            builder.setMessage(ss);
            builder.setView(dialogContent);

            // Yes sends the post; No only closes the dialog.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onTapShare(topbarShareButton);
                }
            });
            builder.setNegativeButton(R.string.no, null);

            AlertDialog modDialog = builder.show();
            // A ClickableSpan only receives taps when LinkMovementMethod is set, and the message
            // TextView exists only after the dialog is shown, so this step comes after show.
            TextView modDialogTextView = modDialog.findViewById(android.R.id.message);
            modDialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    /**
     * Maps error names the server returns to local messages, and several names share one message.
     * UPLOAD_ERR_INI_SIZE and UPLOAD_ERR_FORM_SIZE both show the too-big text; partial, no-file
     * and missing-content errors show the general failure text.
     */
    private enum UPLOAD_ERROR {
        UPLOAD_ERR_INI_SIZE(R.string.error_posting_file_too_big),
        UPLOAD_ERR_FORM_SIZE(R.string.error_posting_file_too_big),
        UPLOAD_ERR_PARTIAL(R.string.error_posting_file_failed),
        UPLOAD_ERR_NO_FILE(R.string.error_posting_file_failed),
        UPLOAD_ERR_UNEXPECTED(R.string.error_posting_file_server_error),
        UPLOAD_ERR_NO_TMP_DIR(R.string.error_posting_file_server_error),
        UPLOAD_ERR_CANT_WRITE(R.string.error_posting_file_server_error),
        UPLOAD_ERR_EXTENSION(R.string.error_posting_file_server_error),
        MISSING_CONTENT(R.string.error_posting_file_failed);
        private int local_message;

        private UPLOAD_ERROR(int local_message) {
            this.local_message = local_message;
        }

        public int local_message() {
            return this.local_message;
        }
    }

}
