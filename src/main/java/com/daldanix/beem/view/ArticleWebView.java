/*
 * Reports the rendered height of one HTML paragraph. When the view is resized, it stores the new
 * height in the shared AppCache map under paragraphName and then hands paragraphHtml to a
 * size-change listener. A second listener is told when the view is attached to a window. Both
 * listeners live in a holder object created on first use. paragraphName should be set before
 * layout, since it is the map key read in onSizeChanged.
 */
package com.daldanix.beem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.commons.AppLogger;

import java.util.Map;

/**
 * This class' purpose is to get the height of the html-element after it's loaded,
 * storing it in the app cache under the paragraph name.
 */
public class ArticleWebView extends WebView {

    private static final String tag = ArticleWebView.class.getName();
    private boolean isAnimationEnabled = true;

    private String paragraphHtml;
    private String paragraphName;


    ArticleWebViewListenerInfo articleWebViewListenerInfo;

    private Context mContext;

    public ArticleWebView(Context context) {
        super(context);
        init(context);
    }

    public ArticleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArticleWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    /**
     * Creates the listener holder on first use, so the setters and callbacks never see a null
     * holder.
     */
    ArticleWebViewListenerInfo getArticleWebViewListenerInfo() {
        if (articleWebViewListenerInfo != null) {
            return articleWebViewListenerInfo;
        }
        articleWebViewListenerInfo = new ArticleWebViewListenerInfo();
        return articleWebViewListenerInfo;
    }



    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        getArticleWebViewListenerInfo().onSizeChangedListener = listener;
    }

    public void setOnAttachedToWindowListener(OnAttachedToWindowListener listener) {
        getArticleWebViewListenerInfo().onAttachedToWindowListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs after the platform's own attach work has finished.
        if (getArticleWebViewListenerInfo().onAttachedToWindowListener != null)
            getArticleWebViewListenerInfo().onAttachedToWindowListener.onAttachedToWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Map<String, Integer> articleParagraphsHeights = AppCache.getInstance().getArticleParagraphsHeights();
        Integer paragraphHeight = articleParagraphsHeights.get(paragraphName);
        // Only a missing or zero height is replaced, so the first nonzero height wins. After 0 is
        // stored, a resize to 350 overwrites it and notifies again, but a later resize to 400 is
        // ignored and raises no callback.
        if (paragraphHeight == null || paragraphHeight.equals(0)){
            AppLogger.log_d(tag, "custom put h: " + h + " for paragraphName: " + paragraphName);
            // put returns the value it replaces, which here can only be null or 0.
            Integer previousHeight = articleParagraphsHeights.put(paragraphName, h);

            if (previousHeight != null)
                AppLogger.log_d(tag,"custom previous h: " + previousHeight + " for paragraphName: " + paragraphName);

            // Fires once for each stored height, so a stored zero also notifies. The listener gets
            // this view and the paragraph HTML, not the height.
            if (getArticleWebViewListenerInfo().onSizeChangedListener != null) {
                AppLogger.log_d(tag, " custom - size-changed ");
                getArticleWebViewListenerInfo().onSizeChangedListener.onSizeChanged(this, paragraphHtml);
            }
        }
    }


    public String getParagraphHtml() {
        return paragraphHtml;
    }

    public void setParagraphHtml(String paragraphHtml) {
        this.paragraphHtml = paragraphHtml;
    }

    public String getParagraphName() {
        return paragraphName;
    }

    public void setParagraphName(String paragraphName) {
        this.paragraphName = paragraphName;
    }

    public interface OnSizeChangedListener {

        public abstract void onSizeChanged(WebView view, String paragraphString);

    }

    public interface OnAttachedToWindowListener {
        public void onAttachedToWindow();
    }



    /**
     * Plain holder for the two optional listeners; a null field means that listener is not set.
     */
    static class ArticleWebViewListenerInfo {

        /**
         * Listener used to hold reference to and dispatch
         * onSizeChanged() callbacks.
         */

        private OnSizeChangedListener onSizeChangedListener;

        private OnAttachedToWindowListener onAttachedToWindowListener;
    }


}
