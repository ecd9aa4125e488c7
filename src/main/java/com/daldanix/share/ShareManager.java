package com.daldanix.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.daldanix.beem.model.darkside.ArticleContent;

/**
 * Shares an article's link through the app of a network, or through any app the user picks.
 */
public class ShareManager {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String LINKEDIN_PACKAGE = "com.linkedin.android";

    private static ShareManager instance;

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    public boolean shareToFacebook(Activity activity, ArticleContent article) {
        return share(activity, article, "facebook", FACEBOOK_PACKAGE);
    }

    public boolean shareToTwitter(Activity activity, ArticleContent article) {
        return share(activity, article, "twitter", TWITTER_PACKAGE);
    }

    public boolean shareToLinkedIn(Activity activity, ArticleContent article) {
        return share(activity, article, "linkedin", LINKEDIN_PACKAGE);
    }

    public boolean shareToOther(Activity activity, ArticleContent article) {
        return share(activity, article, null, null);
    }

    /**
     * Sends the network's share link (the generic one when network is null) as text. It goes to
     * the network's app when that is installed, else through the system's app chooser. False when
     * there is no link or no app takes it.
     */
    private boolean share(Activity activity, ArticleContent article, String network, String appPackage) {
        if (article == null) {
            return false;
        }
        String link = network == null ? article.getShareLink() : article.getShareLink(network);
        if (link == null) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        if (article.getHeading() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, article.getHeading());
        }

        if (appPackage != null) {
            try {
                activity.startActivity(new Intent(intent).setPackage(appPackage));
                return true;
            } catch (ActivityNotFoundException e) {
                // The network's app is not installed.
            }
        }
        try {
            activity.startActivity(Intent.createChooser(intent, null));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
