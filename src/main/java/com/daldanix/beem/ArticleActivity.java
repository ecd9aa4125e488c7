package com.daldanix.beem;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.swiftkey.cornedbeef.BeemBubbleCoachMark.BubbleCoachMarkBuilder;
import com.swiftkey.cornedbeef.CoachMark;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.adapter.LikersArrayAdapter;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.connection.BeemServerApi;
import com.daldanix.beem.model.darkside.ArticleContent;
import com.daldanix.beem.model.darkside.Comment;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.model.darkside.ParagraphArray;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.AppImageFetcher;
import com.daldanix.beem.view.ArticleWebView;
import com.daldanix.channels.Channel;
import com.daldanix.channels.ChannelManager;
import com.daldanix.core.BeemFont;
import com.daldanix.core.MainActivity;
import com.daldanix.core.UserProfileActivity;
import com.daldanix.core.json.Config;
import com.daldanix.core.views.HomePageFragment;
import com.daldanix.core.views.MentionableTextView;
import com.daldanix.share.ShareManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.apache.commons.lang3.LocaleUtils;

/**
 * Most tap handlers return early while m_articleContent is null, which is the case until the first
 * fetchPost succeeds. The overscroll and scroll listeners set up in onCreate keep the header image
 * height tied to the top spacer and the scroll position through setHeaderHeight.
 */
public class ArticleActivity extends AbstractActivity {
    /**
     * Lists comments flattened into display order: allValues holds each root comment followed by
     * its loaded replies, and rootValues holds only the roots. totalValues is compared against
     * rootValues.size() to decide whether a trailing load-more row exists. Paging is driven by
     * that row being bound, not by a button.
     */
    public class CommentsArrayAdapter extends ArrayAdapter<Comment> {
        /**
         * Page size requested per fetch, used both for the next page of root comments and for the
         * next page of one parent's replies.
         */
        final static int CHUNKSIZE = 20;
        private final ArrayList<Comment> allValues;
        private final Context context;
        private final ArrayList<Comment> rootValues;
        private boolean hasMore;
        /**
         * Shared by both loading paths, so only one request of either kind is in flight at a time.
         * It is set before each request and cleared on both success and failure.
         */
        private boolean loadingMore;
        private int totalValues;

        CommentsArrayAdapter(Context context, ArrayList<Comment> rootValues, ArrayList<Comment> allValues, int total) {
            super(context, R.layout.article_activty_comment, allValues);
            this.context = context;
            this.rootValues = rootValues;
            this.allValues = allValues;
            this.totalValues = total;
            // For example, 20 roots loaded out of a total of 55 gives hasMore true, so getCount
            // reports one extra row for the load-more indicator.
            this.hasMore = rootValues.size() < total;
            this.loadingMore = false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            // Extra "load more" row shown while more comments remain on the server
            if (hasMore && position >= allValues.size()) {
                // Any position at or past the end of allValues can only be the extra row that
                // getCount adds while hasMore is true.
                View rowView = convertView;

                // Recycled rows can come from either layout, so the root view id decides whether
                // convertView is reusable; a comment row is never reused as the load-more row, and
                // a load-more row is never reused as a comment row.
                if (rowView == null || rowView.getId() != R.id.article_activity_comment_more) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.
                            inflate(R.layout.article_activty_comment_more, parentView, false);
                }

                // Binding the load-more row is what requests the next page, so scrolling it into
                // view pages automatically. The loadingMore guard turns repeated binds during one
                // request into no-ops.
                loadMoreComments();

                return rowView;
            }

            Comment comment = allValues.get(position);
            View rowView = convertView;

            if (rowView == null || rowView.getId() != R.id.article_activity_comment) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.
                        inflate(R.layout.article_activty_comment, parentView, false);
            }

            final TextView comment_more_replies = (TextView) rowView.findViewById(R.id.comment_more_replies);

            // Tapping the reply label goes through onCommentReply, which redirects
            // replies-to-replies to the parent comment.
            View.OnClickListener replyTap = v -> onCommentReply(comment);

            // A parent id of zero or less marks a root comment. Root rows get a 30 px top gap
            // except the first row, and they never show the more-replies link, which is cleared
            // because the row may be recycled from a reply.
            if (comment.getParent_id() <= 0) {
                rowView.setPadding(14, position == 0 ? 0 : 30, 0, 10);
                comment_more_replies.setVisibility(View.GONE);
                comment_more_replies.setOnClickListener(null);
            } else {
                // Replies are indented by 70 px on the left so they read as nested under their
                // root.
                rowView.setPadding(70, 10, 0, 10);

                final Comment parent = comment.getParent();
                // The difference between what the server reports as the child count and what is
                // loaded so far. For example, a child count of 7 with 3 loaded children gives
                // "Load 4 more replies". A missing parent is treated as having nothing hidden.
                final int hiddenReplies = parent == null ? 0 :  parent.getChildCount() - parent.getChildren().size();

                if(hiddenReplies > 0) {
                    comment_more_replies.setVisibility(View.VISIBLE);
                    comment_more_replies.setText(String.format("Load %d more replies", hiddenReplies));
                    // The parent is captured here so the tap loads more children of the parent,
                    // not of the tapped reply.
                    comment_more_replies.setOnClickListener(v -> loadMoreComments(parent));
                } else {
                    comment_more_replies.setVisibility(View.GONE);
                    comment_more_replies.setOnClickListener(null);
                }
            }

            TextView text = (TextView) rowView.findViewById(R.id.comment_reply);
            text.setOnClickListener(replyTap);

            text = (TextView) rowView.findViewById(R.id.comment_body);
            // LinkMovementMethod is needed for the ClickableSpan objects produced by parseMentions
            // to receive taps inside the TextView.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            // Mention tokens are shown as their display names, and hashtags are coloured and
            // clickable.
            text.setText(parseMentions(comment.getComment()));

            text = (TextView) rowView.findViewById(R.id.comment_button_more);
            text.setTypeface(BeemFont.INSTANCE.fontello());

            text.setOnClickListener(v -> onTapCommentMore(comment));

            text = (TextView) rowView.findViewById(R.id.comment_title);
            text.setText(comment.getFullname(context));

            text = (TextView) rowView.findViewById(R.id.comment_footer);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
            // The timestamp is in seconds. Multiplying by the long literal 1000L keeps the
            // millisecond value from overflowing int arithmetic. The date is always formatted with
            // the UK locale, whatever the device locale.
            text.setText(sdf.format(new Date(comment.getTimestamp() * 1000L)));

            String pic_url = comment.getPic_url();
            // A null or empty avatar URL falls back to the placeholder image. The click listener
            // is also cleared so a recycled row does not keep the previous user's profile handler.
            if (pic_url != null && pic_url.length() > 0) {
                ImageView image = (ImageView) rowView.findViewById(R.id.comment_avatar);
                AppImageFetcher.getInstance().circleImageFetcher.loadImage(pic_url, image);
                // The numeric user id is turned into a String by concatenating it with an empty
                // string, because gotoUser takes a String.
                image.setOnClickListener(v -> gotoUser("" + comment.getUser_id()));
            } else {
                ImageView image = (ImageView) rowView.findViewById(R.id.comment_avatar);
                image.setImageResource(R.drawable.addressbook_no_photo);
                image.setOnClickListener(null);
            }

            return rowView;
        }

        @Override
        public int getCount() {
            // Adds one row for the load-more indicator while the server reports more root comments
            // than are loaded.
            return super.getCount() + (hasMore ? 1:0);
        }

        /**
         * Fetches the next page of root comments. The offset equals the number of roots already
         * loaded, so pages follow each other without gaps as long as nothing is inserted in
         * between.
         */
        private void loadMoreComments() {
            if (loadingMore) return;

            loadingMore = true;

            // Parent id 0 asks for root comments. The language of the loaded content is passed so
            // comments match the current translation.
            getBeemServerApi().getComments(m_articleId, 0, CHUNKSIZE, rootValues.size(), m_articleContent.language, new ReturnBlock() {
                @Override
                public void success(Object result) {
                    // A result that is not a list is ignored, but loadingMore is still cleared
                    // below so the next bind of the load-more row can retry.
                    if (result instanceof ArrayList) {
                        ArrayList<Comment> comments = (ArrayList<Comment>) result;

                        for (Comment comment : comments) {
                            rootValues.add(comment);
                            allValues.add(comment);

                            // Each root is followed immediately by its children, which keeps
                            // allValues in display order so getView can render rows purely by
                            // position.
                            allValues.addAll(comment.getChildren());
                        }

                        // For example, with 55 in total and roots growing from 40 to 55, the check
                        // 55 < 55 is false, so the load-more row disappears on the next redraw.
                        hasMore = rootValues.size() < totalValues;

                        notifyDataSetChanged();
                    }
                    loadingMore = false;
                }

                @Override
                public void failure(Error error) {
                    loadingMore = false;
                }
            });
        }

        /**
         * Fetches further replies for one parent. It shares the loadingMore guard with root
         * paging, so a replies request and a root page request never overlap.
         */
        private void loadMoreComments(Comment parent) {
            if (loadingMore) return;

            loadingMore = true;

            // No article id is sent here. The parent's comment id selects the thread, and the
            // number of children already loaded is the offset.
            getBeemServerApi().getComments(null, parent.getComment_id(), CHUNKSIZE, parent.getChildren().size(), m_articleContent.language, new ReturnBlock() {
                @Override
                public void success(Object result) {
                    if (result instanceof ArrayList) {
                        ArrayList<Comment> comments = (ArrayList<Comment>) result;

                        for (Comment comment : comments) {
                            // Placement of each new reply into the parent and the flattened list
                            // is left to ArticleContent.addComment.
                            m_articleContent.addComment(comment, parent);
                        }

                        // Replies do not change the root count, so this normally leaves hasMore as
                        // it was; it is recalculated to keep the row count consistent.
                        hasMore = rootValues.size() < totalValues;

                        notifyDataSetChanged();
                    }
                    loadingMore = false;
                }

                @Override
                public void failure(Error error) {
                    loadingMore = false;
                }
            });
        }
    }

    /**
     * Handles full-screen video from the article page, links that ask for a new window, and
     * console messages used as a signal for a missing header script.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public Bitmap getDefaultVideoPoster() {
            // The WebView shows this bitmap in place of a video poster frame when the page
            // supplies none.
            return BitmapFactory
                    .decodeResource(
                            getApplicationContext()
                                    .getResources(),
                            R.drawable.video_fallback_image);
        }
        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(mCustomView);
            mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            setRequestedOrientation(mOriginalOrientation);
            // The WebView's callback is told the view is gone and then dropped, so it is notified
            // only once per shown view.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one is already showing closes the current view instead
            // of stacking another. The new view is not displayed in that case.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }
            view.setBackgroundColor(Color.BLACK);
            mCustomView = view;
            // The current flags and orientation are saved before anything is changed so
            // onHideCustomView can put them back exactly.
            mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            mOriginalOrientation = getRequestedOrientation();

            mCustomViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Hides the status and navigation bars in immersive mode while letting the layout
            // extend under them.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            // Lets the sensor rotate the screen freely while the video is full screen. The
            // previously requested orientation is restored on hide.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        /**
         * Full-screen state, shared between onShowCustomView and onHideCustomView. mCustomView is
         * non-null exactly while a full-screen view is attached.
         */
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;
        protected FrameLayout mFullscreenContainer;



        /**
         * Because setSupportMultipleWindows(true) is enabled, links that target a new window
         * arrive here instead of navigating. No second WebView is created; instead the link's
         * address is requested and opened with an ACTION_VIEW intent.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            Message href = new Message();
            // The handler receives the reply from requestFocusNodeHref. It is bound to the current
            // thread's looper, which is the UI thread for WebView callbacks.
            href.setTarget(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    String src = msg.getData().getString("src");
                    String url = msg.getData().getString("url");

                    // Only a reply that carries both a url and a src entry opens anything;
                    // otherwise the request is silently dropped.
                    if (url != null && src != null) {
                        AppLogger.log_d("Src : " +  src);
                        AppLogger.log_d("Url : " +  url);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(browserIntent);
                    }
                }
            });

            // The WebView fills the message's data bundle with keys such as url and src for the
            // focused link or image, then dispatches it to the handler above.
            view.requestFocusNodeHref(href);

            // Returning true tells the WebView the request was handled, so it does not fall back
            // to its default behaviour.
            return true;
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {

            // The article script failed to define the header, so load the default header image
            if(message.message().contains("duplicateHeaderImage is not defined"))
            {
                // This console error means the page's header script never defined the variable
                // that onPageFinished passes to getHeader. The header image is therefore loaded
                // from the fallbacks in loadHeaderImage instead of waiting for the bridge.
                loadHeaderImage();

            }

            return super.onConsoleMessage(message);
        }
    }

    public class CustomJavaScriptInterface
    {
        Context mContext;

        /** Instantiate the interface and set the context */
        CustomJavaScriptInterface(Context c) {
            // The context supplies the main looper used to post header loading back to the UI
            // thread.
            mContext = c;
        }

        /** Methods with the @JavascriptInterface annotation are callable from JavaScript */
        @JavascriptInterface
        public void getHeader(String headerImage, String pdfThumbnail)
        {
            AppLogger.log_d("getHeader", headerImage);
            AppLogger.log_d("getHeader (pdf)", pdfThumbnail);

            // Only the first non-empty header per page is kept, because m_alternateHeader is reset
            // to null in updateArticle before each load.
            if(headerImage != null && m_alternateHeader == null && !headerImage.isEmpty()){
                m_alternateHeader = headerImage;
            }

            // A PDF thumbnail takes precedence over the header image
            if(pdfThumbnail != null && !pdfThumbnail.isEmpty()){
                // A non-empty PDF thumbnail replaces any header image unconditionally, even one
                // kept from an earlier call.
                m_alternateHeader = pdfThumbnail;
            }

            if(m_alternateHeader != null){
                m_alternateHeader = m_alternateHeader.replace("http://", "https://");
            }

            //Run on ui thread
            Handler handler = new Handler(mContext.getMainLooper());
            // loadHeaderImage builds and sets an image controller on a view, so it must run on the
            // UI thread rather than the bridge thread.
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadHeaderImage();
                        }
                    }
            );
        }

        @JavascriptInterface
        public void getVideo(String videoLink)
        {
            AppLogger.log_d("getVideo", videoLink);

            // The first non-empty link wins; later calls cannot overwrite m_videoUrl until
            // updateArticle resets it.
            if(videoLink != null && m_videoUrl == null && !videoLink.isEmpty()){
                m_videoUrl = videoLink;
            }
        }

        @JavascriptInterface
        public void getPdf(String pdfLink)
        {
            AppLogger.log_d("getPdf", pdfLink);

            // Shares m_videoUrl with getVideo under the same first-wins rule. Since onPageFinished
            // issues the video call before the PDF call, a video link takes precedence when the
            // page reports both.
            if(pdfLink != null && m_videoUrl == null && !pdfLink.isEmpty()){
                m_videoUrl = pdfLink;
            }
        }

        @JavascriptInterface
        public void getVersion(String version)
        {
            AppLogger.log_d("getVersion", version);
        }

        @JavascriptInterface
        public void scrollToBottom()
        {
            AppLogger.log_d("Scroll to bottom");

            // FOCUS_DOWN scrolls the outer ScrollView to its end, where the content below the
            // WebView sits.
            runOnUiThread(() -> v_article_scroll.fullScroll(ScrollView.FOCUS_DOWN));
        }

        @JavascriptInterface
        public void scrollTo(int offset)
        {
            // Density converts the page's CSS pixel offset into physical pixels.
            final float scale = getResources().getDisplayMetrics().density;

            // Scrolls so the given page offset, plus 10 dp, sits at the bottom edge of the visible
            // area. For example, WebView top 600, offset 500, density 3 and viewport height 1800
            // give 600 + 1500 + 30 − 1800 = 330.
            runOnUiThread(() -> v_article_scroll.scrollTo(0, (int)(m_webviewContent.getY() + offset * scale + 10 * scale - v_article_scroll.getMeasuredHeight())));
        }

        @JavascriptInterface
        public void processHTML(String html)
        {
            // Receives the rendered document that onPageFinished extracts and writes it to the
            // log.
            Log.e("result", html);
        }
    }

    public static final int ARTICLE_CLOSED = 5932;

    /**
     * Static and public, so other code can see which article this screen is fetching or showing.
     * fetchPost sets it, and back clears it when the screen closes.
     */
    public static String CurrentArticleId = null;
    /**
     * Header URL passed in the launch extras, used by loadHeaderImage as the last fallback.
     */
    private String articleHeader;
    private MentionableTextView edit_comment;
    private ArticleContent m_articleContent;
    /**
     * Stack of visited article ids. The top entry is the one shown, back pops it, and fetchPost
     * pushes only when the id differs from the top.
     */
    private ArrayList<String> m_articleIds;
    /**
     * A comment chosen for editing. onTapPost sends its id so the server replaces it rather than
     * adding a new comment.
     */
    private Comment m_commentBeingEdited;
    /**
     * The root comment a new post will be attached under. It is always a root, because
     * onCommentReply maps replies to their parent.
     */
    private Comment m_commentBeingRepliedTo;
    /**
     * True while the comments tray is animating, so showComments and hideComments ignore calls
     * until the current animation ends.
     */
    private boolean m_commentsMoving;

    /**
     * Set once the screen starts closing from back, so repeated back presses do not finish the
     * activity twice.
     */
    private boolean m_isClosing;
    /**
     * Visibility flags for the font-size picker and the likers panel, kept so the frequent hide
     * calls from scroll listeners only touch views that are actually shown.
     */
    private boolean m_isFontsizeVisible;
    private boolean likersVisible;
    /**
     * Header image URL reported by the page bridge, preferred over the article's own image in
     * loadHeaderImage.
     */
    private String m_alternateHeader;
    /**
     * Video or PDF link reported by the page bridge. onTapHeader opens it in preference to the
     * article image.
     */
    private String m_videoUrl;
    private String m_articleId;
    /**
     * Deepest scroll reached as a fraction of the scrollable range. It only ever grows and is
     * reported, clamped to 0..1, when the article is closed.
     */
    private float m_scrollYMaxPercent;
    private ArticleWebView m_webviewContent;
    private SimpleDraweeView top_image;
    private ScrollView v_article_scroll;
    private View v_article_content;
    private TextView v_currentFontSizeView;

    /**
     * Set each time the screen resumes, so the duration logged on pause covers only the latest
     * visible period.
     */
    private Date m_openTime;

    /**
     * Sets up the whole screen before the first fetch. The WebView is configured before fetchPost
     * is called, because a successful fetch leads to updateArticle, which loads HTML into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with an empty history. The first article id from the extras is pushed below.
        m_articleIds = new ArrayList<String>();
        m_isClosing = false;
        m_isFontsizeVisible = false;
        m_commentsMoving = false;

        setContentView(R.layout.article_activity);

        findViewById(R.id.share_button_fb).setOnClickListener(this::onTapShareFb);
        findViewById(R.id.share_button_tw).setOnClickListener(this::onTapShareTw);
        findViewById(R.id.share_button_in).setOnClickListener(this::onTapShareIn);
        findViewById(R.id.share_button_more).setOnClickListener(this::onTapShare);

        // Tapping the empty spacer over the header opens the header's video, PDF or image link via
        // onTapHeader.
        findViewById(R.id.top_spacer).setOnClickListener(this::onTapHeader);
        findViewById(R.id.article_language).setOnClickListener(this::onTapLanguage);
        findViewById(R.id.article_language_arrow).setOnClickListener(this::onTapLanguage);
        findViewById(R.id.article_author).setOnClickListener(this::onTapChannel);
        findViewById(R.id.article_channel).setOnClickListener(this::onTapChannel);
        findViewById(R.id.button_layout_left).setOnClickListener(this::onTapComments);
        findViewById(R.id.button_layout_right).setOnClickListener(this::onTapLikes);
        // A long press on the like button opens the likers panel instead of toggling the like.
        findViewById(R.id.button_layout_right).setOnLongClickListener(this::onHoldLikes);
        findViewById(R.id.label_add_comment).setOnClickListener(this::onTapAddComment);
        findViewById(R.id.button_at).setOnClickListener(this::onTapAt);
        findViewById(R.id.button_hash).setOnClickListener(this::onTapHash);
        findViewById(R.id.button_post).setOnClickListener(this::onTapPost);
        findViewById(R.id.button_back).setOnClickListener(this::onTapBack);
        findViewById(R.id.button_share).setOnClickListener(this::onTapShare);
        findViewById(R.id.button_fontsize).setOnClickListener(this::onTapFontsize);
        findViewById(R.id.button_bookmark).setOnClickListener(this::onTapBookmark);
        findViewById(R.id.button_more).setOnClickListener(this::onTapMore);
        findViewById(R.id.fontsize_button_1).setOnClickListener(this::onTapFontsizeValue1);
        findViewById(R.id.fontsize_button_2).setOnClickListener(this::onTapFontsizeValue2);
        findViewById(R.id.fontsize_button_3).setOnClickListener(this::onTapFontsizeValue3);
        findViewById(R.id.fontsize_button_4).setOnClickListener(this::onTapFontsizeValue4);
        findViewById(R.id.fontsize_button_5).setOnClickListener(this::onTapFontsizeValue5);

        // Make the header animate
        v_article_scroll = (ScrollView) findViewById(R.id.article_scroll);
        v_article_content = findViewById(R.id.article_content);

        // Show the header image, stretching it as we pull down
        View top_spacer = findViewById(R.id.top_spacer);

        top_image = (SimpleDraweeView) findViewById(R.id.top_image);
        // Waits for the first layout so display metrics and layout params are ready, then fixes
        // the spacer to 200 dp. For example, at density 2.0 the header becomes 400 px. The
        // listener removes itself, so this happens once.
        top_image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final float scale = getResources().getDisplayMetrics().density;
                int headerHeight = (int)(200 * scale);

                ViewGroup.LayoutParams params = top_spacer.getLayoutParams();

                params.height = headerHeight;
                top_spacer.setLayoutParams(params);

                setHeaderHeight(headerHeight, 0);

                // We only need to do this once
                top_image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Overscrolling down stretches the header, overscrolling up reveals the comments
        IOverScrollDecor scrollDecor = OverScrollDecoratorHelper.setUpOverScroll(v_article_scroll);

        // Overscroll at the top, a positive offset, stretches the header image by the pull
        // distance. Overscroll at the bottom, a negative offset, shifts the header with the
        // content.
        scrollDecor.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
            @Override
            public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset){
                if(offset > 0){
                    ConstraintLayout.LayoutParams  lp = (ConstraintLayout.LayoutParams)top_image.getLayoutParams();

                    // The image grows beyond the spacer while pulling down. For example, a 400 px
                    // spacer and a 120 px pull give a 520 px image.
                    lp.height = (int)(top_spacer.getMeasuredHeight() + offset);

                    top_image.setLayoutParams(lp);

                } else if(offset < 0){
                    setHeaderHeight(top_spacer.getMeasuredHeight(), offset);
                }

                // Pulling more than 50 px past the bottom opens the comments tray, and any pull
                // down closes it. A pull between 0 and −50 px leaves the tray alone.
                if(offset < -50) {
                    showComments();
                } else if(offset > 0){
                    hideComments();
                }

                // Any overscroll dismisses the font picker, the likers panel and the soft
                // keyboard.
                hideFontsize();
                hideLikers();
                hideKeyboard();
            }
        });

        // Tracks reading progress and keeps the header height in step with the scroll position.
        v_article_scroll.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {

                    int oldscrollY = 0;

                    @Override
                    public void onScrollChanged() {
                        int scrollY = v_article_scroll.getScrollY();

                        // The listener fires for many tree changes, so events whose scroll
                        // position has not changed are skipped.
                        if (scrollY == oldscrollY) { return; }

                        oldscrollY    = scrollY;

                        // The fraction of the scrollable range reached. For example, content 5000
                        // px tall in a 1000 px view gives a range of 4000, so scrollY 2000 is 0.5.
                        float maxscrollY = v_article_content.getHeight() - v_article_scroll.getHeight();
                        float scrollYPercent = (scrollY) / maxscrollY;

                        if (scrollYPercent > m_scrollYMaxPercent) {
                            m_scrollYMaxPercent = scrollYPercent ;
                        }

                        // Shrinks the header image as the content scrolls up, using the spacer
                        // height as the base.
                        setHeaderHeight(top_spacer.getMeasuredHeight(), 0);

                        hideComments();
                        hideFontsize();
                        hideLikers();
                    }
                });

        // Set all our font icons
        ((TextView)findViewById(R.id.button_back)).setTypeface(BeemFont.INSTANCE.fontello());
        ((TextView)findViewById(R.id.button_share)).setTypeface(BeemFont.INSTANCE.fontello());
        ((TextView)findViewById(R.id.button_fontsize)).setTypeface(BeemFont.INSTANCE.fontello());
        ((TextView)findViewById(R.id.button_bookmark)).setTypeface(BeemFont.INSTANCE.fontello());
        ((TextView)findViewById(R.id.button_more)).setTypeface(BeemFont.INSTANCE.fontello());

        ((TextView)findViewById(R.id.button_icon_left)).setTypeface(BeemFont.INSTANCE.fontello());
        ((TextView)findViewById(R.id.button_icon_right)).setTypeface(BeemFont.INSTANCE.fontello());
        ((TextView)findViewById(R.id.button_post)).setTypeface(BeemFont.INSTANCE.fontello());

        // The comment field handles mention suggestions itself. It is given the horizontal
        // suggestion list and the progress spinner to drive.
        edit_comment = (MentionableTextView)findViewById(R.id.addcomment_field);
        RecyclerView list = (RecyclerView) findViewById(R.id.article_mentions);
        ProgressBar spinner = (ProgressBar) findViewById(R.id.article_spinner);

        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        edit_comment.setList(list, spinner);

        TextView v = (TextView)findViewById(R.id.fontsize_button_1);
        v.setTypeface(BeemFont.INSTANCE.fontello());
        v = (TextView)findViewById(R.id.fontsize_button_2);
        v.setTypeface(BeemFont.INSTANCE.fontello());
        v = (TextView)findViewById(R.id.fontsize_button_3);
        v.setTypeface(BeemFont.INSTANCE.fontello());
        v = (TextView)findViewById(R.id.fontsize_button_4);
        v.setTypeface(BeemFont.INSTANCE.fontello());
        v = (TextView)findViewById(R.id.fontsize_button_5);
        v.setTypeface(BeemFont.INSTANCE.fontello());

        // Close the add comment view when we close the keyboard
        KeyboardVisibilityEvent.setEventListener(this, isOpen -> {
            // Hiding the keyboard closes the comment entry panel and brings back the bottom bar.
            if (!isOpen) {
                findViewById(R.id.article_addcomment).setVisibility(View.GONE);
                findViewById(R.id.article_bottombar).setVisibility(View.VISIBLE);
            } else {
                // Opening the keyboard with an empty field clears any pending edit, so a fresh
                // comment is not sent as an edit of an earlier one.
                if (edit_comment.getText().length() <= 0) {
                    m_commentBeingEdited = null;
                }

                findViewById(R.id.article_bottombar).setVisibility(View.GONE);
            }
        });

        // Must run before fetchPost, so that m_webviewContent is ready when updateArticle loads
        // the page.
        this.onCreateWebview();

        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            // The launch extras carry the article id, and optionally a title, avatar URL and
            // header image URL used as fallbacks until server data replaces them.
            m_articleId = extras.getString("ArticleId");

            String alternate_title = extras.getString("ArticleTitle");
            String alternate_header = extras.getString("ArticleAvatar");
            articleHeader = extras.getString("ArticleHeader");

            // Pushes the id unless it is already on top, so fetchPost finds a non-empty stack and
            // does not push a duplicate.
            if (m_articleIds.size() <= 0 || !m_articleIds.get(m_articleIds.size() - 1).equalsIgnoreCase(m_articleId)) {
                m_articleIds.add(m_articleId);
            }

            // Page "0" with no language requests the default rendition of the article.
            fetchPost(m_articleId, null, "0", alternate_title, alternate_header);
        }

        // Button 3 maps to a text zoom of 100, so it is highlighted as the starting size.
        v_currentFontSizeView = findViewById(R.id.fontsize_button_3);
        v_currentFontSizeView.setTextColor(AppSettings.getSentimentPositiveColor());

        // Dismiss the comments view if we drag the header
        ConstraintLayout topLayout = (ConstraintLayout)findViewById(R.id.comments_tray);

        // A downward drag of more than 20 px from the touch-down point inside the comments tray
        // closes it.
        topLayout.setOnTouchListener( new View.OnTouchListener() {
            int downY;

            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();
                int y = (int) event.getY();

                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        downY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(y - downY > 20){
                            hideComments();

                        }
                        break;
                }
                // Returning true consumes every touch on the tray, so touches do not pass through
                // to views beneath it.
                return true;
            }
        });

        ListView lv_likers = (ListView)findViewById(R.id.likers_list);

        // The likers list gets the launch article id and an empty initial list.
        lv_likers.setAdapter(new LikersArrayAdapter(this, m_articleId, new ArrayList<>()));
    }

    /**
     * The focused view is needed for its window token. When nothing has focus there is no keyboard
     * to hide and nothing happens.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Clearing focus stops the comment field from reclaiming the keyboard right away.
            view.clearFocus();
        }
    }

    /**
     * The visible header height is the base height minus how far the content has scrolled, plus
     * any overscroll offset. For example, base 400 and scrollY 150 give 250 px. With scrollY 450
     * the value is −50, so the image is hidden instead of being sized to zero or a negative
     * height.
     */
    public void setHeaderHeight(float heightBase, float offset) {
        float headerHeight = heightBase - v_article_scroll.getScrollY() + offset;

        if (headerHeight > 0) {
            ConstraintLayout.LayoutParams  lp = (ConstraintLayout.LayoutParams )top_image.getLayoutParams();

            lp.height = (int)headerHeight;

            top_image.setLayoutParams(lp);
            top_image.setVisibility(View.VISIBLE);
        } else {
            top_image.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each return to the screen starts a new reading period, whose start time is recorded in
     * logArticleOpened.
     */
    @Override
    public void onResume() {
        super.onResume();

        logArticleOpened();
    }

    @Override
    public void onPause() {
        super.onPause();

        logArticleClosed();
    }

    /**
     * Configures the WebView that renders the article body. The JavaScript bridge is attached
     * later in updateArticle, once content exists.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void onCreateWebview() {
        m_webviewContent = (ArticleWebView)findViewById(R.id.article_webview);

        // JavaScript is needed for the article script and for the bridge calls injected in
        // onPageFinished.
        m_webviewContent.getSettings().setJavaScriptEnabled(true);
        m_webviewContent.getSettings().setAppCacheEnabled(true);
        m_webviewContent.getSettings().setSaveFormData(true);
        m_webviewContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With multiple-window support on, links that target a new window go to onCreateWindow
        // instead of replacing the article.
        m_webviewContent.getSettings().setSupportMultipleWindows(true);

        MyWebChromeClient webChromeClient = new MyWebChromeClient();

        m_webviewContent.setWebChromeClient(webChromeClient);

        // Every link navigation is intercepted and routed in the app, because
        // shouldOverrideUrlLoading returns true on every path. The WebView therefore never leaves
        // the locally built article page.
        m_webviewContent.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Links to this one domain open in a Custom Tab rather than in the in-app link
                // viewer. It is checked first, so it wins over the later rules.
                if(url.contains("touchcast.com")){
                    CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                    CustomTabsIntent mcustomTabsIntent = customTabsIntent.build();
                    mcustomTabsIntent.launchUrl(ArticleActivity.this, Uri.parse(url));

                    return true;
                }

                if(url.startsWith("local://here?uid=")){
                    gotoUser(url.replace("local://here?uid=", ""));

                    return true;
                }

                if(url.startsWith("local://here?aid=")){
                    gotoArticle(url.replace("local://here?aid=", ""));

                    return true;
                }

                if(url.startsWith("local://here?cid=")){
                    gotoChannel(url.replace("local://here?cid=", ""));

                    return true;
                }

                if(url.startsWith("local://here?tag=")){
                    gotoHashtag(url.replace("local://here?tag=", ""));

                    return true;
                }

                // Links in this family are handed to the system with ACTION_VIEW, so an installed
                // app or the browser can take them.
                if(url.contains("https://twitter.com") || url.contains("http://twitter.com") || url.contains("twitter://")){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);

                    return true;
                }

                // Any other link opens in the in-app link viewer, together with the current
                // article id.
                Intent intent = new Intent(ArticleActivity.this, ArticleRelatedLinkViewActivity.class);
                intent.putExtra("Url", url);
                intent.putExtra("ArticleId", m_articleId);

                startActivity(intent);

                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url)
            {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Reads globals that the article script is expected to define and passes them back
                // through the "Android" bridge. If the header variable is missing, the resulting
                // console error triggers the fallback in onConsoleMessage.
                m_webviewContent.loadUrl("javascript:Android.getHeader(duplicateHeaderImage, headerPdfThumbnailLink);");
                m_webviewContent.loadUrl("javascript:Android.getVideo(headerVideoLink);");
                m_webviewContent.loadUrl("javascript:Android.getPdf(headerPdfLink);");
                m_webviewContent.loadUrl("javascript:Android.getVersion(script_version);");

                //to get the rendered html from website
                m_webviewContent.loadUrl("javascript:Android.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    /**
     * Starts loading an article; page and language select the rendition. The last element of
     * m_articleIds is read before any push, so the stack must already hold an entry, which
     * onCreate provides for the first call.
     */
    private void fetchPost(String articleId, String articleLanguage, final String articlePage, final String articleTitle, final String articleAvatar) {
        if (!m_articleIds.get(m_articleIds.size() - 1).equalsIgnoreCase(articleId)) {
            m_articleIds.add(articleId);
        }

        // Published before the request returns, so it names the requested article even while
        // loading.
        CurrentArticleId = articleId;

        BeemServerApi beem = this.getBeemServerApi();

        beem.getArticle(articleId, articlePage, articleLanguage, 20, new ReturnBlock() {
            @Override
            public void success(Object result) {
                // A non-null ArticleContent replaces the current model and refreshes the screen.
                // Anything else closes the screen with the slide-out animation.
                if(result != null && result instanceof ArticleContent) {
                    m_articleContent = (ArticleContent)result;
                    updateArticle(articleTitle, articleAvatar);
                } else {
                    ArticleActivity.this.finish();
                    ArticleActivity.this.overridePendingTransition(R.anim.hold, R.anim.slide_out_from_left_to_right);
                }
            }
        });
    }

    /**
     * Refreshes every view from m_articleContent. The title and avatar arguments, when non-null,
     * take priority over or fill gaps in the server data.
     */
    void updateArticle(String articleTitle, String articleAvatar) {
        // The HTML is built first, but it is loaded only at the end, after the bridge has been
        // registered.
        String html = this.getContentHTML();

        TextView text;

        // Clears links reported by the previous page, so the first-wins rules in the bridge apply
        // afresh to the new page.
        m_videoUrl = null;
        m_alternateHeader = null;

        text = (TextView) findViewById(R.id.article_date);
        // The publish timestamp is in seconds and is scaled to milliseconds, using the device's
        // medium date format.
        text.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new java.util.Date(m_articleContent.getPublish_timestamp() * 1000L)));

        TextView title = ((TextView) findViewById(R.id.article_title));

        if(articleTitle != null){
            title.setText(articleTitle);
        } else {
            title.setText(m_articleContent.getHeading());
        }

        text = (TextView) findViewById(R.id.article_author);
        text.setText(m_articleContent.getAuthor());

        text = (TextView) findViewById(R.id.article_channel);

        final String channel_id = m_articleContent.channel_id;
        // The channel label is updated only when the channel manager knows the id. Otherwise the
        // view keeps whatever text it had.
        Channel c = ChannelManager.getInstance().getChannel(channel_id);

        if (c != null) {
            text.setText(c.getCategoryName().toUpperCase());
            text.setTextColor(AppSettings.getSentimentPositiveColor());
        }

        SimpleDraweeView image = findViewById(R.id.article_avatar);

        final float scale = getResources().getDisplayMetrics().density;

        ConstraintLayout.LayoutParams params =  (ConstraintLayout.LayoutParams)image.getLayoutParams();
        ConstraintLayout.LayoutParams paramsText =  (ConstraintLayout.LayoutParams)text.getLayoutParams();

        String pic_url = m_articleContent.getPic_url();

        // Server data wins. The avatar from the launch extras is used only when the article has no
        // picture of its own.
        if (pic_url == null) {
            pic_url = articleAvatar;
        }

        if (pic_url != null) {
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(pic_url))
                    .setOldController(image.getController())
                    .build();

            image.setController(controller);

            // A 1:1 ratio shows a square avatar with a 4 dp gap before the channel text. A 1:0
            // ratio collapses the avatar's width and removes the gap.
            params.dimensionRatio = "1:1";

            paramsText.setMarginStart((int)(4 * scale));
        } else {
            params.dimensionRatio = "1:0";

            paramsText.setMarginStart(0);
        }

        image.setLayoutParams(params);

        text.setLayoutParams(paramsText);

        TextView textLanguageArrow = findViewById(R.id.article_language_arrow);
        TextView textLanguage = findViewById(R.id.article_language);

        // A source language means the article can be translated. The label shows the current
        // language's display name, for example "en" becomes "ENGLISH" on an English device.
        if(m_articleContent.sourceLanguage != null){
            try {
                // If we can generate a locale instance, then show the language link

                Locale locale = LocaleUtils.toLocale(m_articleContent.language);

                textLanguage.setVisibility(View.VISIBLE);
                textLanguage.setText(locale.getDisplayName().toUpperCase());

                // Build the little dropdown arrow
                textLanguageArrow.setVisibility(View.VISIBLE);
                textLanguageArrow.setTextColor(AppSettings.getSentimentPositiveColor());
                textLanguageArrow.setTypeface(BeemFont.INSTANCE.fontello());
            } catch (Exception e) {
                textLanguage.setVisibility(View.GONE);
                textLanguageArrow.setVisibility(View.GONE);
            }
        } else {
            textLanguage.setVisibility(View.GONE);
            textLanguageArrow.setVisibility(View.GONE);
        }

        TextView text_views = (TextView)findViewById(R.id.article_views);
        Number curReads = m_articleContent.getCurrent_reading();

        // The reader count is shown only when more than one person is reading.
        if(curReads.intValue() > 1) {
            text_views.setText(String.format("%s %s", curReads, getString(R.string.views).toUpperCase()));
        } else {
            text_views.setVisibility(View.GONE);
        }

        ListView lv_comments = (ListView)findViewById(R.id.comments_list);

        // A new adapter is built for each article or translation, starting from whatever comments
        // came with the content.
        CommentsArrayAdapter adapter = new CommentsArrayAdapter(this,
            m_articleContent.getRootComments(),
            m_articleContent.getAllComments(),
            m_articleContent.getComment_count());

        lv_comments.setAdapter(adapter);

        text = (TextView)findViewById(R.id.label_add_comment);
        // INVISIBLE rather than GONE keeps the add-comment label's space in the layout when
        // comments are closed.
        text.setVisibility(m_articleContent.showCommentBox ? View.VISIBLE : View.INVISIBLE);

        TextView buttonShare = findViewById(R.id.button_share);
        View shareContainer = findViewById(R.id.activity_post_share);

        // Sharing needs a share link. Without one, both the toolbar button and the in-page share
        // strip are hidden.
        Boolean canShare = m_articleContent.getShareLink() != null;

        buttonShare.setVisibility(canShare ? View.VISIBLE : View.GONE);
        shareContainer.setVisibility(canShare ? View.VISIBLE : View.GONE);

        text = (TextView) findViewById(R.id.share_icon);
        TextView buttonFacebook = (TextView) findViewById(R.id.share_button_fb);
        TextView buttonTwitter = (TextView) findViewById(R.id.share_button_tw);
        TextView buttonLinkedIn = (TextView) findViewById(R.id.share_button_in);
        TextView buttonShareOther = (TextView) findViewById(R.id.share_button_more);

        text.setTypeface(BeemFont.INSTANCE.fontello());
        buttonFacebook.setTypeface(BeemFont.INSTANCE.fontello());
        buttonTwitter.setTypeface(BeemFont.INSTANCE.fontello());
        buttonLinkedIn.setTypeface(BeemFont.INSTANCE.fontello());
        buttonShareOther.setTypeface(BeemFont.INSTANCE.fontello());

        setupButtons();

        // The bridge is added before the page is loaded, because the WebView exposes it only to
        // pages loaded after registration.
        m_webviewContent.addJavascriptInterface(this.new CustomJavaScriptInterface(this), "Android");

        // The asset base URL lets the relative CSS and script file names in the generated HTML
        // load from the app's assets.
        m_webviewContent.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

        // Resumes the coach-mark sequence where the user left it.
        showNextCoachmark(AppSettings.getCoachMarkIndex_Article());
    }

    // NOTE: Note uses globals m_alternateHeader and articleHeader
    private void loadHeaderImage() {
        // Fallback order: the header URL reported by the page, then the article's own image, then
        // the header from the launch extras.
        String pic_url = m_alternateHeader;

        if(pic_url == null){
            pic_url = m_articleContent.getImage_url();
        }

        if (pic_url == null) {
            pic_url = articleHeader;
        }

        // The listener resizes the header spacer to fit the image once it is known, or collapses
        // it if loading fails.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(pic_url)
                .setOldController(top_image.getController())
                .setControllerListener(new ControllerListener <ImageInfo>() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable animatable) {

                        // Without image info the size cannot be computed, so the header keeps its
                        // current height.
                        if (imageInfo == null) {
                            return;
                        }

                        int screenWidth = getResources().getDisplayMetrics().widthPixels;

                        // full width
                        int realWidth = screenWidth;
                        // Scales the image to full screen width. For example, a 1600×900 image on
                        // a 1080 px screen gives 1080 × 900 / 1600 = 607 px in integer division.
                        int matchedHeight = realWidth * imageInfo.getHeight() / imageInfo.getWidth();

                        View top_spacer = findViewById(R.id.top_spacer);
                        // The height is capped at the screen width. For example, an 800×1200 image
                        // would need 1620 px, so it animates to 1080 instead.
                        ValueAnimator animator = ValueAnimator.ofInt( top_spacer.getMeasuredHeight(), matchedHeight > screenWidth ? screenWidth : matchedHeight);

                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int val = (int) animation.getAnimatedValue();
                                ViewGroup.LayoutParams params = top_spacer.getLayoutParams();
                                params.height = val;
                                top_spacer.setLayoutParams(params);

                                // The spacer and the image move together on each frame, with the
                                // current scroll offset applied.
                                setHeaderHeight(val, 0);
                            }
                        });

                        // Resizing is animated over 500 ms from the spacer's current measured
                        // height.
                        animator.setDuration(500);
                        animator.start();
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        View top_spacer = findViewById(R.id.top_spacer);
                        // When the image fails, the header collapses to zero over the same 500 ms
                        // instead of leaving an empty gap.
                        ValueAnimator animator = ValueAnimator.ofInt( top_spacer.getMeasuredHeight(), 0);

                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int val = (int) animation.getAnimatedValue();
                                ViewGroup.LayoutParams params = top_spacer.getLayoutParams();
                                params.height = val;
                                top_spacer.setLayoutParams(params);

                                setHeaderHeight(val, 0);
                            }
                        });

                        animator.setDuration(500);
                        animator.start();
                    }

                    @Override
                    public void onRelease(String id) {
                    }
                })
                .build();

        top_image.setController(controller);
    }

    /**
     * Refreshes the comment and like counters from m_articleContent. It is also called after
     * posting, deleting or liking so the counts stay current.
     */
    private void setupButtons() {
        TextView icon_left = (TextView)findViewById(R.id.button_icon_left);
        TextView icon_right = (TextView)findViewById(R.id.button_icon_right);
        TextView text_left = (TextView)findViewById(R.id.button_label_left);
        TextView text_right = (TextView)findViewById(R.id.button_label_right);

        // When comments are turned off for the article, the icon and count are hidden; otherwise
        // the count shows only when at least one comment exists.
        if (!m_articleContent.showComments) {
            icon_left.setVisibility(View.INVISIBLE);
            text_left.setVisibility(View.INVISIBLE);
        } else if (m_articleContent.getComment_count() > 0) {
            text_left.setVisibility(View.VISIBLE);
            text_left.setText(Integer.toString(m_articleContent.getComment_count()));
        } else {
            text_left.setVisibility(View.INVISIBLE);
        }

        // Zero or negative ratings hide the like count rather than showing "0".
        if (m_articleContent.getSentiment_rating().intValue() > 0) {
            text_right.setVisibility(View.VISIBLE);
            text_right.setText(m_articleContent.getSentiment_rating().toString());
        } else {
            text_right.setVisibility(View.INVISIBLE);
        }

        // The like icon is drawn in the accent colour when the user has liked the article, and in
        // black otherwise.
        if (m_articleContent.getHas_voted()) {
            icon_right.setTextColor(AppSettings.getSentimentPositiveColor());
        } else {
            icon_right.setTextColor(Color.BLACK);
        }
    }

    private String getContentHTML() {
        StringBuilder sb = new StringBuilder();

        ParagraphArray para_list[] = m_articleContent.getParagraph_array();

        // A null paragraph array yields an empty body, not a failure.
        if(para_list != null){
            for (ParagraphArray para :  para_list) {
                sb.append(para.getContent());
            }
        }

        String html = parseMentionsHTML(sb.toString());

        m_articleContent.getImage_url();

        String cssFile = Config.ARTICLE_CSS_FILE;
        String jsFile = Config.ARTICLE_JS_FILE;

        // The stylesheet and script are referenced by name and resolve against the asset base URL.
        // fullScreenWidth is the WebView width in CSS pixels, for example 1080 px at density 2.75
        // gives about 392.7. The script call that cleans the content runs after these variables
        // are set.
        html = "<!DOCTYPE html>" +
                "<html>" +
                    "<head>" +
                        "<link rel='stylesheet' href='" + cssFile + "' type='text/css'>" +
                        "<meta name='viewport' content='initial-scale=1.0'/>" +
                        "<style> a {color:" + AppSettings.getSentimentPositiveColorHexString() + ";}</style>" +
                        "<style> html,body {font-size:16px !important ;}</style>" +
                    "</head>" +
                    "<body>" +
                        html +
                        " <script src='" + jsFile +"'></script>" +
                        "<script>" +
                            "fullScreenWidth = " + (m_webviewContent.getMeasuredWidth() / getResources().getDisplayMetrics().density) + "; " +
                            "script_version = 'not set'; " +
                            "promoteVideoToHeader = false;" +
                        "</script>" +
                        "<script>cleanHtmlContent();</script>" +
                        "<style> body.fs-1{ font-size:x-small !important;} body.fs-2{ font-size:small !important;} body.fs-3{ font-size:medium !important;} body.fs-4{ font-size:large !important;} body.fs-5{ font-size:x-large !important;} body.fs-6{ font-size:xx-large !important;} </style>" +
                    "</body>" +
                "</html>";

        html = html.replace("http://", "https://");

        return html;
    }

    /**
     * The index is stored first, so a coach mark is not shown again after the user has moved past
     * it. Index 0 points at the bottom bar, index 1 at the more button, and any other index shows
     * nothing.
     */
    private void showNextCoachmark(int index) {
        AppSettings.setCoachMarkIndex_Article(index);

        CoachMark cm = null;

        switch (index) {
            case 0: {
                View anchor_view = findViewById(R.id.article_bottombar);

                cm = new BubbleCoachMarkBuilder(this, anchor_view, getString(R.string.in_article_coachmark_comments))
                        .setShowBelowAnchor(false)
                        .setAnimation(3)
                        .setTimeout(0)
                        .setOnDismissListener(new CoachMark.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Dismissing one mark advances to the next through recursion, so
                                // the sequence stops after the more-button mark.
                                showNextCoachmark(index + 1);
                            }
                        })
                        .build();

                break;
            }

            case 1: {
                View anchor_view = findViewById(R.id.button_more);

                cm = new BubbleCoachMarkBuilder(this, anchor_view, getString(R.string.in_article_coachmark_options))
                        .setAnimation(3)
                        .setTimeout(0)
                        .setOnDismissListener(new CoachMark.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                showNextCoachmark(index + 1);
                            }
                        })
                        .build();

                break;
            }
        }

        // Showing a bubble over a finishing or destroyed activity is avoided; the stored index has
        // already advanced either way.
        if (cm != null && !this.isFinishing() && !this.isDestroyed()) {
            cm.show();
        }
    }

    /**
     * Walks back through visited articles before closing. For example, with a stack of [A, B, C],
     * back pops C and reloads B; with only [A], the screen closes.
     */
    private void back() {
        if (m_articleIds.size() <= 1) {
            // Guards against double finishes when back is pressed again during the closing
            // animation.
            if (m_isClosing) {
                return;
            }

            m_isClosing = true;

            CurrentArticleId = null;

            // The launch intent is returned as the result, so extras added while reading, such as
            // sentiment_value from onTapLikes, reach the caller.
            this.setResult(this.getResources().getInteger(R.integer.back_to_home_view_from_article), this.getIntent());
            this.finish();
            this.overridePendingTransition(R.anim.hold, R.anim.slide_out_from_left_to_right);
        } else {
            m_articleIds.remove(m_articleIds.size() - 1);

            gotoArticle(m_articleIds.get(m_articleIds.size() - 1));
        }

        // In the stack-pop branch, gotoArticle has already set m_articleId to the article being
        // returned to, so that id is the one reported here.
        getBeemServerApi().onBackButtonPressed(m_articleId, null);
    }

    private void hideFontsize() {
        if (m_isFontsizeVisible) {
            findViewById(R.id.fontsizes).setVisibility(View.GONE);

            m_isFontsizeVisible = false;
        }
    }

    /**
     * Opens the comments tray only when the article has comments and the tray is neither showing
     * nor animating.
     */
    public void showComments() {
        if (m_articleContent == null || m_articleContent.getComment_count() <= 0) {
            return;
        }

        final LinearLayout comments = (LinearLayout) findViewById(R.id.article_comments);

        if (m_commentsMoving || comments.getVisibility() == View.VISIBLE) {
            return;
        }

        m_commentsMoving = true;

        // The tray is made visible before animating, so the weight change is what reveals it.
        comments.setVisibility(View.VISIBLE);

        final View covering_view = findViewById(R.id.covering_view);

        // Over 300 ms the covering view's layout weight grows linearly from 0 to 1, and each step
        // requests a new layout.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1.0f);

        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) covering_view.getLayoutParams();

                lp.weight = val;

                covering_view.requestLayout();

                // A ValueAnimator's last update delivers exactly the end value, so this comparison
                // releases the moving flag when the animation ends.
                if (val == 1.0f) {
                    m_commentsMoving = false;
                }
            }
        });

        animator.start();
    }

    /**
     * Mirror of showComments. The tray is set to GONE only on the final frame, once the weight has
     * reached 0, so it stays visible throughout the animation.
     */
    public void hideComments() {
        final LinearLayout comments = (LinearLayout) findViewById(R.id.article_comments);

        if (m_commentsMoving || comments.getVisibility() == View.GONE) {
            return;
        }

        m_commentsMoving = true;

        final View covering_view = findViewById(R.id.covering_view);
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);

        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) covering_view.getLayoutParams();

                lp.weight = val;

                covering_view.requestLayout();

                if (val == 0.0f) {
                    comments.setVisibility(View.GONE);

                    m_commentsMoving = false;
                }
            }
        });

        animator.start();
    }

    @Override
    public void onBackPressed() {
        this.back();
    }

    public void onTapBack(View view) {
        this.back();
    }

    public void onTapBookmark(View view) {
    }

    /**
     * Opens the page-reported video or PDF link if there is one, otherwise the article image.
     * Nothing happens when neither exists.
     */
    public void onTapHeader(View view) {
        if(m_articleContent == null){
            return;
        }

        String url = m_videoUrl;

        if(url == null){
            url = m_articleContent.getImage_url();
        }

        if(url == null){
            return;
        }

        // Links carrying this marker go to an external app or browser; all others open in the
        // in-app link viewer.
        if(url.contains("url_target=_blank")){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } else {
            Intent intent = new Intent(ArticleActivity.this, ArticleRelatedLinkViewActivity.class);
            intent.putExtra("Url", url);
            intent.putExtra("ArticleId", m_articleId);

            this.startActivity(intent);
        }
    }

    /**
     * Each share button's view tag names the tap source. A share is logged only when the share
     * manager reports success and the tag is present.
     */
    public void onTapShareFb(View view) {
        boolean success = ShareManager.getInstance().shareToFacebook(this, m_articleContent);

        if (success) {
            this.logArticleShared((String) view.getTag());
        }
    }

    public void onTapShareTw(View view) {
        boolean success = ShareManager.getInstance().shareToTwitter(this, m_articleContent);

        if (success) {
            this.logArticleShared((String) view.getTag());
        }
    }

    public void onTapShareIn(View view) {
        boolean success = ShareManager.getInstance().shareToLinkedIn(this, m_articleContent);

        if (success) {
            this.logArticleShared((String) view.getTag());
        }
    }

    public void onTapShare(View view) {
        boolean success = ShareManager.getInstance().shareToOther(this, m_articleContent);

        if (success) {
            this.logArticleShared((String) view.getTag());
        }
    }

    /**
     * Toggles the font-size picker. The flag is kept in step so hideFontsize can tell whether
     * there is anything to close.
     */
    public void onTapFontsize(View view) {
        if (m_articleContent == null) {
            return;
        }

        View v_fontsizes = findViewById(R.id.fontsizes);

        if (m_isFontsizeVisible) {
            v_fontsizes.setVisibility(View.GONE);
            m_isFontsizeVisible = false;
        } else {
            v_fontsizes.setVisibility(View.VISIBLE);
            m_isFontsizeVisible = true;
        }
    }

    public void onTapFontsizeValue1(View view) {
        // The five buttons map to text zoom percentages 70, 85, 100, 125 and 150.
        this.onTapFontsizeValue(70, (TextView)view);
    }

    public void onTapFontsizeValue2(View view) {
        this.onTapFontsizeValue(85, (TextView)view);
    }

    public void onTapFontsizeValue3(View view) {
        this.onTapFontsizeValue(100, (TextView)view);
    }

    public void onTapFontsizeValue4(View view) {
        this.onTapFontsizeValue(125, (TextView)view);
    }

    public void onTapFontsizeValue5(View view) {
        this.onTapFontsizeValue(150, (TextView)view);
    }

    /**
     * Moves the highlight from the previously selected button to the tapped one, then applies the
     * zoom to the WebView and logs the level.
     */
    public void onTapFontsizeValue(int level, TextView v) {
        if(v_currentFontSizeView != null) {
            v_currentFontSizeView.setTextColor(Color.DKGRAY);
        }

        v.setTextColor(AppSettings.getSentimentPositiveColor());

        v_currentFontSizeView = v;
        m_webviewContent.getSettings().setTextZoom(level);

        logArticleFontsizeChanged(level);
    }

    public void onTapMore(View view) {
        if (m_articleContent == null) {
            return;
        }

        // Delete appears only when the user may delete the article, always followed by a subscribe
        // or unsubscribe toggle whose label reflects the current state.
        final List<String> options = new ArrayList<>();

        if (m_articleContent.canDelete()) {
            options.add(this.getString(R.string.delete));
            options.add(!m_articleContent.subscribed ? "Subscribe to updates" : "Unsubscribe from updates");
        } else {
            options.add(!m_articleContent.subscribed ? "Subscribe to updates" : "Unsubscribe from updates");
        }

        String[] optionsArray = options.toArray(new String[]{});
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Article options:");
        builder.setItems(optionsArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The chosen item is identified by comparing its label, so the delete label must
                // not equal the subscription labels.
                if (optionsArray[which].equalsIgnoreCase(ArticleActivity.this.getString(R.string.delete))){
                    AlertDialog.Builder alert = new AlertDialog.Builder(ArticleActivity.this);
                    alert.setMessage(R.string.article_delete_alert_message);
                    alert.setNegativeButton(R.string.no, null);
                    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            BeemServerApi beem = ArticleActivity.this.getBeemServerApi();
                            // Deletion is confirmed first. On success, other screens are told by a
                            // local ARTICLE_DELETED broadcast carrying the id, and this screen
                            // closes.
                            beem.deleteArticle(m_articleId, new ReturnBlock() {
                                @Override
                                public void success(Object result) {
                                    Intent intent = new Intent("ARTICLE_DELETED");

                                    intent.putExtra("article_id", m_articleId);

                                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ArticleActivity.this);
                                    broadcastManager.sendBroadcast(intent);

                                    ArticleActivity.this.finish();
                                    ArticleActivity.this.overridePendingTransition(R.anim.hold, R.anim.slide_out_from_left_to_right);
                                }
                            });
                        }
                    });

                    alert.create().show();
                } else {
                    BeemServerApi beem = ArticleActivity.this.getBeemServerApi();

                    // The local subscription flag flips only after the server accepts the change,
                    // so the menu label matches what the server has.
                    beem.setSubscribed(m_articleId, !m_articleContent.subscribed, new ReturnBlock() {
                        @Override
                        public void success(Object result) {
                            m_articleContent.subscribed = !m_articleContent.subscribed;
                        }
                    });
                }
            }
        });

        builder.create().show();
    }

    /**
     * Offers the translation languages from the cached login data. Without login data, or with an
     * empty language list, no dialog is shown.
     */
    public void onTapLanguage(View view) {
        if (m_articleContent == null) {
            return;
        }

        LoginData data = AppCache.getInstance().getLoginData();

        if(data != null) {
            final List<String> languages = data.translation_languages;
            String languagesArray[] = new String[languages.size()];

            int index = 0;

            for(String language : languages){
                // Each code is shown by its display language, for example "fr" becomes "French" on
                // an English device.
                languagesArray[index++] = LocaleUtils.toLocale(language).getDisplayLanguage();
            }

            if(languages.size() > 0){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Translate to:");
                builder.setItems(languagesArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloads the same article in the chosen language. fetchPost does not push
                        // a second copy, since the id is already on top of the stack.
                        fetchPost(m_articleId, languages.get(which), "0", null, null);

                        logArticleTranslated(languages.get(which));
                    }
                });

                builder.create().show();
            }
        }
    }

    /**
     * Shows the comment entry panel, focuses the field and asks for the keyboard; the keyboard
     * listener in onCreate hides the bottom bar once it opens.
     */
    public void onTapAddComment(View view) {
        if (m_articleContent == null) {
            return;
        }

        findViewById(R.id.article_addcomment).setVisibility(View.VISIBLE);

        edit_comment.requestFocus();

        InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(edit_comment, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onTapComments(View view) {
        if (m_articleContent == null) {
            return;
        }

        // The tray's visibility decides the direction, so the comments button works as a toggle.
        if ((((LinearLayout)findViewById(R.id.article_comments)).getVisibility()) == View.GONE) {
            showComments();
        } else {
            hideComments();
        }
    }

    public void onTapAt(View view) {
        if (m_articleContent == null) {
            return;
        }

        // Inserts the trigger character at the cursor so the mention-aware field can start
        // suggesting names or tags.
        int pos = edit_comment.getSelectionStart();
        Editable e = edit_comment.getText();

        e.insert(pos, "@");
    }

    public void onTapHash(View view) {
        if (m_articleContent == null) {
            return;
        }

        int pos = edit_comment.getSelectionStart();
        Editable e = edit_comment.getText();

        e.insert(pos, "#");
    }

    public void onTapPost(View view) {
        if (m_articleContent == null) {
            return;
        }

        // Zero means a root comment. For example, replying under root comment 15 sends parent id
        // 15 and edit id 0.
        long parent_id = m_commentBeingRepliedTo == null ? 0 : m_commentBeingRepliedTo.getComment_id();
        // Mentions picked in the field are turned into the token form that parseMentions and
        // parseMentionsHTML later render as names.
        String comment = edit_comment.getTextWithParsedUsers();

        // Empty or null text is not sent.
        if(comment != null && comment.length() > 0) {
            getBeemServerApi().addComment(comment, m_articleId, (m_commentBeingEdited != null) ? m_commentBeingEdited.getComment_id() : 0, parent_id, new ReturnBlock() {
                @Override
                public void success(Object result) {
                    Comment comment = new Comment();
                    // The server returns the saved comment as a map, which becomes a Comment
                    // before it is placed in the model.
                    comment.initWithDict((Map<String, Object>) result);

                    // Reply takes priority over edit, and edit over a plain new comment. Each
                    // target is cleared after use so the next post starts fresh.
                    if (m_commentBeingRepliedTo != null) {
                        m_articleContent.addComment(comment, m_commentBeingRepliedTo);
                        m_commentBeingRepliedTo = null;
                    } else if (m_commentBeingEdited != null) {
                        m_articleContent.replaceComment(m_commentBeingEdited, comment);
                        m_commentBeingEdited = null;
                    } else {
                        m_articleContent.addComment(comment, null);
                    }

                    InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(edit_comment.getWindowToken(), 0);

                    edit_comment.clearFocus();

                    ListView lv = (ListView)findViewById(R.id.comments_list);

                    ((CommentsArrayAdapter)lv.getAdapter()).notifyDataSetChanged();

                    // Refreshes the comment counter after the list changes.
                    setupButtons();
                }

                @Override
                public void failure(Error error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ArticleActivity.this);

                    builder.setTitle(R.string.error)
                            .setMessage(R.string.error_posting_comment)
                            .setPositiveButton(R.string.ok, null);

                    builder.show();

                    // After a failure only the edit target is dropped. A pending reply target
                    // stays set for the next attempt.
                    m_commentBeingEdited = null;
                }
            });
        }
    }

    public void onTapChannel(View view) {
        if (m_articleContent == null) {
            return;
        }

        gotoChannel(m_articleContent.channel_id);
    }

    /**
     * Updates the like state and count locally before the server answers. The callback only
     * refreshes the counters and runs only on success, so a failed request leaves the local change
     * in place.
     */
    public void onTapLikes(View view) {
        if (m_articleContent == null) {
            return;
        }

        BeemServerApi beem = getBeemServerApi();
        ReturnBlock callback = new ReturnBlock() {
            @Override
            public void success(Object result) {
                setupButtons();
            }
        };

        if(m_articleContent.getHas_voted()) {
            m_articleContent.setHas_voted(false);
            m_articleContent.setSentiment_rating(m_articleContent.getSentiment_rating().intValue() - 1);
            beem.addSentimentArticle(m_articleId, -1, callback);
            // Records the user's choice on the launch intent, which back returns as the activity
            // result.
            getIntent().putExtra("sentiment_value", (float) 0);
            logArticleUnliked();
        } else {
            m_articleContent.setHas_voted(true);
            m_articleContent.setSentiment_rating(m_articleContent.getSentiment_rating().intValue() + 1);
            beem.addSentimentArticle(m_articleId, 1, callback);
            getIntent().putExtra("sentiment_value", (float) 1);
            logArticleLiked();
        }

        hideLikers();
    }

    /**
     * Returning true marks the long press as consumed, so a normal tap is not also delivered.
     */
    public boolean onHoldLikes(View view) {
        showLikers();

        return true;
    }

    private void hideLikers() {
        if (likersVisible) {
            findViewById(R.id.likers_layout).setVisibility(View.GONE);

            likersVisible = false;
        }
    }

    private void showLikers() {
        if (!likersVisible) {
            findViewById(R.id.likers_layout).setVisibility(View.VISIBLE);

            likersVisible = true;
        }
    }

    /**
     * Builds the options for one comment. The author gets reply, edit and delete, while others get
     * reply and flag.
     */
    public void onTapCommentMore(final Comment comment) {
        if (m_articleContent == null) {
            return;
        }

        long user_id = AppSettings.getUserId();

        String[] options;

        // Ownership is decided by comparing the comment's user id with the signed-in user id
        // stored in settings.
        if (comment.getUser_id().longValue() == user_id) {
            options = new String [] {
                    getString(R.string.reply),
                    getString(R.string.edit),
                    getString(R.string.delete)
            };
        } else {
            options = new String [] {
                    getString(R.string.reply),
                    getString(R.string.flag_item)
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Comment options:");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Actions are matched by their displayed labels, so the reply, edit, delete and
                // flag strings must all differ.
                if (options[which].equalsIgnoreCase(ArticleActivity.this.getString(R.string.reply))){
                    ArticleActivity.this.onCommentReply(comment);
                } else if (options[which].equalsIgnoreCase(ArticleActivity.this.getString(R.string.flag_item))){
                    ArticleActivity.this.onCommentFlag(comment);
                } else if (options[which].equalsIgnoreCase(ArticleActivity.this.getString(R.string.delete))){
                    ArticleActivity.this.onCommentDelete(comment);
                } else if (options[which].equalsIgnoreCase(ArticleActivity.this.getString(R.string.edit))){
                    ArticleActivity.this.onCommentEdit(comment);
                }
            }
        });

        builder.create().show();
    }

    private void onCommentFlag(final Comment comment) {
        if (m_articleContent == null) {
            return;
        }

        // The input box lets the user give a reason, sent with the report as free text, possibly
        // empty.
        final EditText input = new EditText(this);

        input.setHint(R.string.bad_comment_reason);
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.bad_comment_title);
        builder.setMessage(R.string.bad_comment_message);

        builder.setPositiveButton(R.string.flag_item, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String message = input.getText().toString();
                        getBeemServerApi().flagComment(comment.getComment_id(), message, new ReturnBlock() {
                            @Override
                            public void success(Object result) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ArticleActivity.this);

                                builder.setTitle(R.string.bad_comment_title);
                                builder.setMessage(R.string.flag_comment_done);

                                builder.setPositiveButton(R.string.ok, null);

                                builder.create().show();

                                // After a successful report the comment is removed from the local
                                // list and the list redraws, so the reporter no longer sees it.
                                m_articleContent.removeComment(comment);

                                ListView lv = (ListView)findViewById(R.id.comments_list);

                                ((CommentsArrayAdapter)lv.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(input);

        builder.create().show();
    }

    private void onCommentDelete(final Comment comment) {
        if (m_articleContent == null) {
            return;
        }

        // The comment leaves the local list only after the server confirms the delete, and the
        // counter is then refreshed.
        getBeemServerApi().deleteComment(comment.getComment_id(), new ReturnBlock() {
            @Override
            public void success(Object result) {
                m_articleContent.removeComment(comment);

                ListView lv = (ListView)findViewById(R.id.comments_list);

                ((CommentsArrayAdapter)lv.getAdapter()).notifyDataSetChanged();

                setupButtons();
            }
        });
    }

    private void onCommentEdit(final Comment comment) {
        if (m_articleContent == null) {
            return;
        }

        // Marks the comment for replacement and pre-fills the field with its text, mentions
        // included, before opening the entry panel.
        m_commentBeingEdited = comment;

        edit_comment.setTextWithMentions(comment.getComment());

        onTapAddComment(null);
    }

    private void onCommentReply(final Comment comment) {
        if (m_articleContent == null) {
            return;
        }

        // Replies nest only one level. Replying to a reply targets its root and starts the text
        // with a mention of the reply's author.
        if (comment.getParent() == null) {
            m_commentBeingRepliedTo = comment;
        } else {
            edit_comment.setUserAt(0, comment.getUser());

            m_commentBeingRepliedTo = comment.getParent();
        }

        onTapAddComment(null);
    }

    public void gotoUser(String user_id) {
        Intent intent = new Intent(ArticleActivity.this, UserProfileActivity.class);

        intent.putExtra("USER_ID", user_id);

        ArticleActivity.this.startActivity(intent);
    }

    /**
     * Fetches the article without pushing history itself; fetchPost pushes the id when it is not
     * already on top.
     */
    public void gotoArticle(String article_id) {
        m_articleId = article_id;

        fetchPost(m_articleId, null, "0", null, null);
    }

    /**
     * Hands the channel to the home screens through static fields, then closes with RESULT_OK so
     * the caller can switch to that channel.
     */
    public void gotoChannel(final String channel_id) {
        MainActivity.GOTO_CHANNEL = channel_id;
        HomePageFragment.GOTO_CHANNEL = channel_id;

        this.setResult(Activity.RESULT_OK, new Intent());
        this.finish();
        this.overridePendingTransition(R.anim.hold, R.anim.slide_out_from_left_to_right);
    }

    /**
     * The hashtag, without its '#', is returned as SEARCH_TERM with RESULT_OK for the caller to
     * search.
     */
    public void gotoHashtag(String hashtag) {
        Intent intent = new Intent();

        intent.putExtra("SEARCH_TERM", hashtag);

        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
        this.overridePendingTransition(R.anim.hold, R.anim.slide_out_from_left_to_right);
    }

    /**
     * The article id must be numeric, because Long.parseLong throws NumberFormatException for any
     * other string.
     */
    private void logArticleOpened() {
        if (m_articleId == null) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putLong("article_id", Long.parseLong(m_articleId));

        getBeemServerApi().record_event("article_opened", bundle);

        // Marks the start of the reading period measured in logArticleClosed.
        m_openTime = new Date();
    }

    private void logArticleClosed() {
        if (m_articleId == null) {
            return;
        }

        Date now = new Date();

        // Time since the latest resume, in milliseconds.
        long timeInMs = now.getTime() - m_openTime.getTime();

        float contentHeight = v_article_content.getHeight();
        float scrollHeight = v_article_scroll.getHeight();
        // How many screen heights the content spans, for example 5000 px of content in a 1000 px
        // view is 5.0 pages.
        float pageCount = contentHeight / scrollHeight;

        Bundle bundle = new Bundle();

        bundle.putLong("article_id", Long.parseLong(m_articleId));
        bundle.putLong("article_duration", timeInMs);
        bundle.putFloat("article_page_count", Math.max(0.0f, pageCount));
        // The deepest scroll fraction is clamped to 0..1 before it is reported.
        bundle.putFloat("article_scrolled", Math.min(1.0f, Math.max(0.0f, m_scrollYMaxPercent)));

        getBeemServerApi().record_event("article_closed", bundle);
    }

    private void logArticleShared(String tap_source) {
        // A share without a tap source, that is a button with no tag, is not logged.
        if (m_articleId == null || tap_source == null) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putLong("article_id", Long.parseLong(m_articleId));
        bundle.putString("tap_source", tap_source);

        getBeemServerApi().record_event("article_shared", bundle);
    }

    private void logArticleLiked() {
        if (m_articleId == null) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putLong("article_id", Long.parseLong(m_articleId));

        getBeemServerApi().record_event("article_liked", bundle);
    }

    private void logArticleUnliked() {
        if (m_articleId == null) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putLong("article_id", Long.parseLong(m_articleId));

        getBeemServerApi().record_event("article_unliked", bundle);
    }

    private void logArticleTranslated(String language) {
        if (m_articleId == null) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putLong("article_id", Long.parseLong(m_articleId));
        bundle.putString("article_language", language);

        getBeemServerApi().record_event("article_translated", bundle);
    }

    private void logArticleFontsizeChanged(int fontsize) {
        if (m_articleId == null) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putLong("article_id", Long.parseLong(m_articleId));
        bundle.putInt("article_fontsize", fontsize);

        getBeemServerApi().record_event("article_fontsize", bundle);
    }

    /////////////////////// spannable stuff ///////////////////////
    private CharSequence parseMentions(String text) {
        String regex = "(\\[\\s?\\[\\s?(\\w+)\\s?\\s?:\\s?\\s?(\\d+)\\s?,\\s?(\\w+)\\s?\\s?:\\s?\\s?\\\"(.+?)\\\"\\s?\\]\\s?\\]"
                + "|((?<=[\\s>]|^)#(\\w*[A-Za-z_]+\\w*)))";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        int position = 0;

        // Text between matches is copied verbatim, and each match is replaced by its display form.
        while(matcher.find()) {
            MatchResult m = matcher.toMatchResult();

            String startName = m.group(2);
            String startId = m.group(3);
            String name = m.group(5);
            String hashtag = m.group(6);

            // A token is shown by its name alone. For example, "hi [[uid:42,name:\"Ann\"]]"
            // becomes "hi Ann", and tapping "Ann" opens user 42.
            if (startId != null && name != null) {
                sb.append(text.subSequence(position, m.start()));

                int namestart = sb.length();
                int nameend = namestart + name.length();

                sb.append(name);

                sb.setSpan(new MentionStyle(startId, startName), namestart, nameend, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (hashtag != null) {
                // The span keeps the '#' in the shown text, but the click target gets the tag
                // without it, for example "#news" shows as "#news" and searches "news".
                String tag = hashtag.replace("#", "");

                sb.append(text.subSequence(position, m.start()));

                int namestart = sb.length();
                int nameend = namestart + hashtag.length();

                sb.append(hashtag);

                sb.setSpan(new HashtagStyle(tag), namestart, nameend, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // Resuming after the whole match drops the token's brackets and keys from the output.
            position = m.end();
        }

        // Copies whatever follows the last match, or the whole text when nothing matched.
        sb.append(text.subSequence(position, text.length()));

        return sb;
    }

    private String parseMentionsHTML(String text) {
        String regex = "(\\[\\s?\\[\\s?(\\w+)\\s?\\s?:\\s?\\s?(\\d+)\\s?,\\s?(\\w+)\\s?\\s?:\\s?\\s?\\\"(.+?)\\\"\\s?\\]\\s?\\]"
                + "|((?<=[\\s>]|^)#(\\w*[A-Za-z_]+\\w*)))";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);

        StringBuilder sb = new StringBuilder();
        int position = 0;

        while(matcher.find()) {
            MatchResult m = matcher.toMatchResult();

            String startName = m.group(2);
            String startId = m.group(3);
            String name = m.group(5);
            String hashtag = m.group(6);

            if (startId != null && name != null) {
                // Only the uid, aid and cid keys become links. Any other key leaves just the plain
                // name in place of the token.
                if(startName.equalsIgnoreCase("uid")){
                    name = "<a href='local://here?uid=" + startId + "' style='text-decoration:none;'>" + name + "</a>";
                } else if(startName.equalsIgnoreCase("aid")){
                    name = "<a href='local://here?aid=" + startId + "' style='text-decoration:none;'>" + name + "</a>";
                } else if(startName.equalsIgnoreCase("cid")){
                    name = "<a href='local://here?cid=" + startId + "' style='text-decoration:none;'>" + name + "</a>";
                }

                sb.append(text.subSequence(position, m.start()));
                sb.append(name);

                position = m.end();
            } else if (hashtag != null) {
                String tag = hashtag.replace("#", "");

                tag = "<a href='local://here?tag=" + tag + "' style='text-decoration:none;'>" + hashtag + "</a>";

                sb.append(text.subSequence(position, m.start()));
                sb.append(tag);

                position = m.end();
            }
        }

        sb.append(text.subSequence(position, text.length()));

        return sb.toString();
    }

    /**
     * Clickable span for a mention. The type decides whether a tap opens a user, an article or a
     * channel, and any other type does nothing.
     */
    private class MentionStyle extends ClickableSpan {
        String id;
        String type;
        int color;

        MentionStyle(String id, String type) {
            this.color = AppSettings.getSentimentPositiveColor();
            this.id = id;
            this.type = type;
        }

        @Override
        public void onClick(View widget) {
            if(type.equalsIgnoreCase("uid")){
                gotoUser(id);
            } else if(type.equalsIgnoreCase("aid")){
                gotoArticle(id);
            } else if(type.equalsIgnoreCase("cid")){
                gotoChannel(id);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(color);
        }
    }

    /**
     * Reuses the mention colouring, but routes taps to the hashtag search, so the "hash" type is
     * never checked by onClick.
     */
    private class HashtagStyle extends MentionStyle {
        HashtagStyle(String hashtag) {
            super(hashtag, "hash");
        }

        @Override
        public void onClick(View widget) {
            gotoHashtag(id);
        }
    }
}
