/*
 * Keeps process-wide state shared across screens in one lazily created instance: one-shot flags,
 * last-click and last-check timestamps, cached views and logo, pending compose data, login data
 * and a running-downloads counter. Callers reach everything through getInstance and plain getters
 * and setters. Only the download counter methods are synchronized; the other fields have no
 * locking of their own. The paragraph-heights map is created by its getter, the retweet-status map
 * by its first add, and each can be absent before that.
 */
package com.daldanix.beem.commons;

import android.net.Uri;
import android.text.Editable;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.daldanix.beem.model.CachedLogo;
import com.daldanix.beem.model.darkside.LoginData;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AppCache {
	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile AppCache instance = null;
	
	private boolean isFlurryInitialized = false;
	private boolean isBeemItCameraOpened = false;
	private boolean isPlayServicesChecked = false;
	/**
	 * Starts true and changes only through setRunAfterKill.
	 */
	private boolean isRunAfterKill = true;
	
	/**
	 * Read together with internetConnectionLastResult; both stay at their defaults (0 and false)
	 * until a caller records a check.
	 */
	private long internetConnectionLastCheck = 0;
	private boolean internetConnectionLastResult = false;
	private long articleSliceLastClick = 0;
	private long joinWithEmailLastClick = 0;
	
	private List<LinearLayout> layoutsCache;
	/**
	 * Maps a paragraph key to its height; the entry keyed "Heading" is left out of
	 * getCurrentArticleHeight.
	 */
	private Map<String, Integer> articleParagraphsHeights;
	private CachedLogo cachedLogo;
	/**
	 * Changed only through the synchronized increase and decrease methods.
	 */
	private Integer downloadsCounter = 0;
	
	private LoginData loginData;
	
	private boolean isRefreshAfterLoginNecessary = false;
	private boolean isRefreshAfterInternetCheckNecessary = false;
	
	private long articleSentimentButtonLastClick = 0;

	/**
	 * Keyed by original tweet id; stays null until the first addTweetVsRetweetStatus call.
	 */
	private Map<Long, Boolean> tweetsVsRetweetStatus;
	
	private Integer screenWidth;
	
    private Editable beemItBody;
    private String beemItLocation;
    private android.net.Uri beemItImageCaptureUri;

    private EditText homeViewSelectedEditText;

    private Uri profileImageCaptureUri;
    
    private long homeViewCommentButtonMoveTimestamp = 0;
	
	public static AppCache getInstance() {
		// The first check skips the lock once the instance exists; the second, inside the lock,
		// stops two racing threads from each constructing one.
		if (instance == null) {
			synchronized (AppCache.class) {
				if (instance == null) {
					instance = new AppCache();
				}
			}
		}

		return instance;
	}
	
	/**
	 * Private so that getInstance is the only way to obtain the shared instance.
	 */
	private AppCache() {}
	
	public Map<String, Integer> getArticleParagraphsHeights() {
		// Creating the map on demand means this getter never returns null, even after
		// setArticleParagraphsHeights(null).
		if (articleParagraphsHeights == null) {
			articleParagraphsHeights = new HashMap<String, Integer>();
		}
		
		return articleParagraphsHeights;
	}
	
	public long getArticleSliceLastClick() {
		return articleSliceLastClick;
	}

    public android.net.Uri getBeemItImageCaptureUri() {
        return beemItImageCaptureUri;
    }

    /**
     * Synchronized on the instance so concurrent increments and decrements are not lost; returns
     * the new count, e.g. 2 becomes 3 and 3 is returned.
     */
    public synchronized Integer increaseDownloadsCounter() {
		downloadsCounter = downloadsCounter + 1;
		
		return downloadsCounter;
	}
	
	/**
	 * Uses the same lock as increaseDownloadsCounter; e.g. 1 becomes 0 and 0 is returned.
	 */
	public synchronized Integer decreaseDownloadsCounter() {
		downloadsCounter = downloadsCounter - 1;
		
		return downloadsCounter;
	}
	
	/**
	 * Returns CachedLogo if there is one under given imageUrl.
	 * 
	 * @param imageUrl
	 */
	public CachedLogo getCachedLogo(URL imageUrl) {
		// Only one logo is held, so a lookup hits only when its URL equals the stored logo's URL;
		// any other URL, or no stored logo, gives null.
		if ((cachedLogo != null) && 
				(cachedLogo.getImageUrl() != null) && 
				(cachedLogo.getImageUrl().equals(imageUrl))) {
			return cachedLogo;
		}
		
		return null;
	}
	
	/**
	 * Sums every stored height except "Heading", e.g. {Heading=40, p1=100, p2=60} gives 160. Reads
	 * the field directly, so it returns 0 without creating the map when none exists.
	 */
	public int getCurrentArticleHeight() {
		int height = 0;
		
		if (articleParagraphsHeights != null) {
			Set<Entry<String, Integer>> entries = articleParagraphsHeights.entrySet();
			
			Iterator<Entry<String, Integer>> iterator = entries.iterator();
			
			while (iterator.hasNext()) {
				Entry<String, Integer> entry = iterator.next();
				
				// Calling equals on the constant keeps a null key from throwing.
				if (!"Heading".equals(entry.getKey())) {
					height += entry.getValue();
				}
			}
		}
		
		return 	height;
	}
	
	public long getInternetConnectionLastCheck() {
		return internetConnectionLastCheck;
	}
	
	public long getJoinWithEmailLastClick() {
		return joinWithEmailLastClick;
	}
	
	public List<LinearLayout> getLayoutsCache() {
		return layoutsCache;
	}
	
	public LoginData getLoginData() {
		return loginData;
	}
	
	public boolean isBeemItCameraOpened() {
		return isBeemItCameraOpened;
	}
	
	public boolean isFlurryInitialized() {
		return isFlurryInitialized;
	}
	
	public boolean isInternetConnectionLastResult() {
		return internetConnectionLastResult;
	}
	
	public boolean isPlayServicesChecked() {
		return isPlayServicesChecked;
	}
	
	public boolean isRunAfterKill() {
		return isRunAfterKill;
	}

	public void setArticleParagraphsHeights(
			Map<String, Integer> articleParagraphsHeights) {
		this.articleParagraphsHeights = articleParagraphsHeights;
	}
	
	public void setArticleSliceLastClick(long articleSliceLastClick) {
		this.articleSliceLastClick = articleSliceLastClick;
	}
	
	public void setBeemItCameraOpened(boolean isBeemItCameraOpened) {
		this.isBeemItCameraOpened = isBeemItCameraOpened;
	}

    public void setBeemItImageCaptureUri(Uri beemItImageCaptureUri) {
        this.beemItImageCaptureUri = beemItImageCaptureUri;
    }

    public void setCachedLogo(CachedLogo cachedLogo) {
		this.cachedLogo = cachedLogo;
	}
	
	public void setFlurryInitialized(boolean isFlurryInitialized) {
		this.isFlurryInitialized = isFlurryInitialized;
	}
	
	public void setInternetConnectionLastCheck(long internetConnectionLastCheck) {
		this.internetConnectionLastCheck = internetConnectionLastCheck;
	}
	
	public void setInternetConnectionLastResult(
			boolean internetConnectionLastResult) {
		this.internetConnectionLastResult = internetConnectionLastResult;
	}
	
	public void setJoinWithEmailLastClick(long joinWithEmailLastClick) {
		this.joinWithEmailLastClick = joinWithEmailLastClick;
	}
	
	public void setLayoutsCache(List<LinearLayout> layoutsCache) {
		this.layoutsCache = layoutsCache;
	}
	
	public void setLoginData(LoginData loginData) {
		this.loginData = loginData;
	}
	
	public void setPlayServicesChecked(boolean isPlayServicesChecked) {
		this.isPlayServicesChecked = isPlayServicesChecked;
	}
	
	public void setRunAfterKill(boolean isRunAfterKill) {
		this.isRunAfterKill = isRunAfterKill;
	}

	public boolean isRefreshAfterLoginNecessary() {
		return isRefreshAfterLoginNecessary;
	}

	public void setRefreshAfterLoginNecessary(boolean isRefreshAfterLoginNecessary) {
		this.isRefreshAfterLoginNecessary = isRefreshAfterLoginNecessary;
	}
	
	public boolean isRefreshAfterInternetCheckNecessary() {
		return isRefreshAfterInternetCheckNecessary;
	}

	public void setRefreshAfterInternetCheckNecessary(
			boolean isRefreshAfterInternetCheckNecessary) {
		this.isRefreshAfterInternetCheckNecessary = isRefreshAfterInternetCheckNecessary;
	}

	public long getArticleSentimentButtonLastClick() {
		return articleSentimentButtonLastClick;
	}

	public void setArticleSentimentButtonLastClick(
			long articleSentimentButtonLastClick) {
		this.articleSentimentButtonLastClick = articleSentimentButtonLastClick;
	}
	
	/**
	 * Returns the live map, which is null until the first status is added.
	 */
	public Map<Long, Boolean> getTweetsVsRetweetStatus() {
		return tweetsVsRetweetStatus;
	}

	public void addTweetVsRetweetStatus(Long tweetOriginalId, Boolean retweetStatus) { 
		// The map is created on the first add, not in the getter.
		if (tweetsVsRetweetStatus == null) {
			tweetsVsRetweetStatus = new HashMap<Long, Boolean>();
		}
		
		if (tweetsVsRetweetStatus.containsKey(tweetOriginalId)) {
			tweetsVsRetweetStatus.remove(tweetOriginalId);
		}
		
		// A later add for the same id replaces the earlier status, e.g. add(5, false) then add(5,
		// true) leaves true.
		tweetsVsRetweetStatus.put(tweetOriginalId, retweetStatus);
	}

	public Integer getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(Integer screenWidth) {
		this.screenWidth = screenWidth;
	}

    public Editable getBeemItBody() {
        return beemItBody;
    }

    public void setBeemItBody(Editable beemItBody) {
        this.beemItBody = beemItBody;
    }

    public String getBeemItLocation() {
        return beemItLocation;
    }

    public void setBeemItLocation(String beemItLocation) {
        this.beemItLocation = beemItLocation;
    }

    public void setHomeViewSelectedEditText(EditText homeViewSelectedEditText) {
        this.homeViewSelectedEditText = homeViewSelectedEditText;
    }

    public EditText getHomeViewSelectedEditText() {
        return homeViewSelectedEditText;
    }

    public Uri getProfileImageCaptureUri() {
        return profileImageCaptureUri;
    }

    public void setProfileImageCaptureUri(Uri profileImageCaptureUri) {
        this.profileImageCaptureUri = profileImageCaptureUri;
    }

	public long getHomeViewCommentButtonMoveTimestamp() {
		return homeViewCommentButtonMoveTimestamp;
	}

	public void setHomeViewCommentButtonMoveTimestamp(long homeViewCommentButtonMoveTimestamp) {
		this.homeViewCommentButtonMoveTimestamp = homeViewCommentButtonMoveTimestamp;
	}
	
}
