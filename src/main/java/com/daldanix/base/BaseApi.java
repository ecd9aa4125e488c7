/*
 * Declares the article operations the app calls: loading a page of an article with language and
 * limit, deleting it, recording a sentiment value, and loading an image into a view with a
 * progress bar.
 */
package com.daldanix.base;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.daldanix.beem.utils.ImageFetcher;

public interface BaseApi {

    void getArticle(String articleID, String page, String language, int limit, final ReturnBlock returnBlock);

    void fetchImage(String url, ImageView imageView, ImageFetcher imageFetcher, ProgressBar progressBar);

    void deleteArticle(String articleID, final ReturnBlock returnBlock);

    void addSentimentArticle(String articleID, float sentimentValue, final ReturnBlock returnBlock);
}
