/*
 * Reads a bundled raw JSON resource and copies its "config" object into static fields, using fixed
 * defaults for any value that is missing or unreadable. load then starts background HEAD checks
 * that fill the article script and style URLs. It also asks BeemTemplate for the remote
 * configuration, stores selected keys in the "CONFIG_PREFS" shared preferences through Set, and
 * reports the outcome to the ReturnBlock. Get reads those preferences back. Because the static
 * fields and preferences are shared, anything read before the asynchronous callbacks finish sees
 * earlier values or defaults.
 */
package com.daldanix.core.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class Config {

	private static String ARTICLE_ASSETS_URL;
	/**
	 * Set only from a UrlCheck callback after a HEAD request returns 200, so it is null at first
	 * and stays at its earlier value if both checks fail.
	 */
	public static String ARTICLE_JS_FILE;
	public static String ARTICLE_CSS_FILE;

	/**
	 * load supplies the defaults: 2 here, 10000 for MAX_VIDEO_LENGTH and false for both flags,
	 * whenever the bundled key is absent or cannot be read as that type.
	 */
	public static int MESSAGE_VERSION;
	public static int MAX_VIDEO_LENGTH;
	public static boolean USES_TINTABLE_ICONS;
	public static boolean USES_SMART_THUMBS;

	public enum ConfigKey {
		LIVE,
		DEV,
		PUBLIC_APP_ID,
		MAP_LOCATIONS_URL,
		MAP_LOCATIONS_ENABLE_SEARCH,
		PUBLIC_MODE,
		OAUTH_CODE_ENDPOINT,
		OAUTH_CODE_RESPONSE_TYPE,
		OAUTH_CODE_SCOPE,
		OAUTH_CLIENT_ID,
		OAUTH_CLIENT_SECRET,
		OAUTH_TOKEN_ENDPOINT,
		OAUTH_TOKEN_GRANT_TYPE,
		OAUTH_REDIRECT_URI,
	}

	/**
	 * Copies one key from the fetched JSON into the preferences as a string. An absent key makes
	 * GetString return null, which removes the stored entry so keys dropped from the remote config
	 * do not linger.
	 */
	public static void Set(JSONObject config, ConfigKey key) {
		String value = Config.GetString(config, key.name(), null);

		SharedPreferences preferences = AppSettings.ApplicationContext.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE);

		// We need an editor object to make preference changes.
		SharedPreferences.Editor editor = preferences.edit();

		if (value != null) {
			editor.putString(key.name(), value);
		} else {
			editor.remove(key.name());
		}

		// Commit the edits!
		editor.commit();
	}

	/**
	 * A null Boolean removes the entry instead of storing false.
	 */
	public static void Set(ConfigKey key, Boolean value) {
		SharedPreferences preferences = AppSettings.ApplicationContext.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE);

		// We need an editor object to make preference changes.
		SharedPreferences.Editor editor = preferences.edit();

		if (value != null) {
			editor.putBoolean(key.name(), value);
		} else {
			editor.remove(key.name());
		}

		// Commit the edits!
		editor.commit();
	}

	/**
	 * Returns null when nothing is stored under the key.
	 */
	public static String Get(ConfigKey key) {
		SharedPreferences preferences = AppSettings.ApplicationContext.getSharedPreferences("CONFIG_PREFS", Context.MODE_PRIVATE);
		return preferences.getString(key.name(), null);
	}

	public void load(Resources resources, final ReturnBlock loadReturnBlock) {
		final JSONObject jsonConfig = loadJson(resources);

		// Without the bundled JSON the method returns here, before the remote fetch, and
		// loadReturnBlock is never called.
		if (jsonConfig == null) return;

		try {
			// A missing "config" object throws here. The catch logs it, the static fields keep
			// their values and getArticleAssets is skipped, but the remote fetch below still runs.
			final JSONObject localConfig = jsonConfig.getJSONObject("config");


			MESSAGE_VERSION = getInt(localConfig, "MESSAGE_VERSION", 2);
			USES_TINTABLE_ICONS = getBoolean(localConfig, "USES_TINTABLE_ICONS", false);
			USES_SMART_THUMBS = getBoolean(localConfig, "USES_SMART_THUMBS", false);
			MAX_VIDEO_LENGTH = getInt(localConfig, "MAX_VIDEO_LENGTH", 10000);
			getArticleAssets(resources);

		} catch (Exception ex) {
			AppLogger.log_e("Config", ex.getLocalizedMessage(), ex);
		}


		// A Map result becomes a JSONObject and is stored; a list or any other type, or an object
		// carrying an "error" entry, is reported as a failure before any preference changes.
		new BeemTemplate().getConfig(new ReturnBlock() {
			@Override
			public void success(Object obj) {

				JSONObject fetchedConfig = null;

				if (obj instanceof Map) {
					// Success
					fetchedConfig = new JSONObject((Map) obj);

				}

				if (obj instanceof ArrayList) {

					// Fail
					Error configError = new Error("Got Array, expected Map : " + obj.toString());

					loadReturnBlock.failure(configError);
					return;
				}

				if (fetchedConfig == null) {

					// Fail
					Error configError = new Error("Invalid JSON : " + obj.toString());
					loadReturnBlock.failure(configError);
					return;
				}

				AppLogger.log_d("getConfig Response", obj.toString());

				try {

					if (fetchedConfig.has("error")) {
						// Fail
						Object error = fetchedConfig.get("error");

						if (error != null) {


							Error configError = new Error(error.toString());
							loadReturnBlock.failure(configError);
							return;
						}
					}
				} catch (Exception e) {

					Error configError = new Error(e.getLocalizedMessage());
					loadReturnBlock.failure(configError);
					return;
				}

				// Each key is copied on its own, and a key missing from the response removes its
				// stored value. PUBLIC_MODE is not read from the response but always stored as
				// false.
				Config.Set(fetchedConfig, ConfigKey.LIVE);
				Config.Set(fetchedConfig, ConfigKey.DEV);
				Config.Set(fetchedConfig, ConfigKey.PUBLIC_APP_ID);
				Config.Set(fetchedConfig, ConfigKey.MAP_LOCATIONS_URL);
				Config.Set(fetchedConfig, ConfigKey.MAP_LOCATIONS_ENABLE_SEARCH);
				Config.Set(fetchedConfig, ConfigKey.OAUTH_CODE_ENDPOINT);
				Config.Set(fetchedConfig, ConfigKey.OAUTH_CODE_RESPONSE_TYPE);
				Config.Set(fetchedConfig, ConfigKey.OAUTH_CODE_SCOPE);
				Config.Set(fetchedConfig, ConfigKey.OAUTH_CLIENT_ID);
				Config.Set(fetchedConfig, ConfigKey.OAUTH_CLIENT_SECRET);
				Config.Set(fetchedConfig, ConfigKey.OAUTH_TOKEN_ENDPOINT);
				Config.Set(fetchedConfig, ConfigKey.OAUTH_TOKEN_GRANT_TYPE);
				Config.Set(fetchedConfig, ConfigKey.OAUTH_REDIRECT_URI);
				Config.Set(ConfigKey.PUBLIC_MODE, false);


				// Success is reported once the preferences are written; it does not wait for the
				// article asset checks started earlier.
				loadReturnBlock.success(true);
			}

			@Override
			public void failure(Error err) {

				loadReturnBlock.failure(err);
			}
		});


	}

	private JSONObject loadJson(Resources resources) {
		InputStream resourceReader = resources.openRawResource(R.raw.config);
		return readJson(resourceReader);
	}

	private JSONObject readJson(InputStream resourceReader) {

		String json = null;
		JSONObject config = null;

		try {
			// The buffer is sized from available() and filled by one read. A read of zero or -1
			// bytes leaves json null, and a parse error also yields null, which makes load stop
			// early.
			byte[] buffer = new byte[resourceReader.available()];
			int read = resourceReader.read(buffer);
			if (read > 0) json = new String(buffer, "UTF-8");
			resourceReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (json != null) {
			try {

				config = new JSONObject(json);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return config;
	}

	private static String GetString(JSONObject configs, String key, String defaultValue) {
		String returnStr = defaultValue;

		try {
			returnStr = configs.getString(key);
		} catch (Exception ex) {

		}

		return returnStr;
	}

	/**
	 * Example: {"MAX_VIDEO_LENGTH": 300} gives 300, while an absent key gives the caller's default
	 * such as 10000.
	 */
	private int getInt(JSONObject configs, String key, int defaultValue) {
		int returnInt = defaultValue;

		try {
			returnInt = configs.getInt(key);
		} catch (Exception ex) {

		}

		return returnInt;
	}

	private boolean getBoolean(JSONObject configs, String key, boolean defaultValue) {
		boolean returnBool = defaultValue;

		try {
			returnBool = configs.getBoolean(key);
		} catch (Exception ex) {

		}

		return returnBool;
	}


	private void getArticleAssets(Resources resources) {

		if (resources.getBoolean(R.bool.dev_mode)) {
			ARTICLE_ASSETS_URL = resources.getString(R.string.assets_dev_url);
		} else {
			ARTICLE_ASSETS_URL = resources.getString(R.string.assets_live_url);
		}

		String jsPath = ARTICLE_ASSETS_URL + resources.getString(R.string.article_js);
		// The configured script path is tested first. If its check fails, "articlescript.js" under
		// the same base is tested, and if that fails too, ARTICLE_JS_FILE is left unchanged. The
		// stylesheet below follows the same two steps with "articlestyle.css".
		new UrlCheck(new UrlCheckDelegate() {
			@Override
			protected void onFinish(String url) {

				if (url == null) {
					// Then use default
					String fallbackUrl = ARTICLE_ASSETS_URL + "articlescript.js";

					new UrlCheck(new UrlCheckDelegate() {
						@Override
						protected void onFinish(String url) {
							if (url != null) {
								ARTICLE_JS_FILE = url;
							}
						}
					}).execute(fallbackUrl);

				} else {
					ARTICLE_JS_FILE = url;
				}

			}
		}).execute(jsPath);

		String cssPath = ARTICLE_ASSETS_URL + resources.getString(R.string.article_css);

		new UrlCheck(new UrlCheckDelegate() {
			@Override
			protected void onFinish(String url) {

				if (url == null) {
					// Then use default
					String fallbackUrl = ARTICLE_ASSETS_URL + "articlestyle.css";

					new UrlCheck(new UrlCheckDelegate() {
						@Override
						protected void onFinish(String url) {
							if (url != null) {
								ARTICLE_CSS_FILE = url;
							}
						}
					}).execute(fallbackUrl);

				} else {
					ARTICLE_CSS_FILE = url;
				}

			}
		}).execute(cssPath);

	}


	/**
	 * Sends one HEAD request per execute call and reports the URL itself on a 200 response, or
	 * null on any other code or exception.
	 */
	private class UrlCheck extends AsyncTask<String, Void, String> {

		private UrlCheckDelegate delegate = null;

		public UrlCheck(UrlCheckDelegate urlCheckDelegate) {
			this.delegate = urlCheckDelegate;
		}

		/*
		 * when the background task is started. this is still in the main thread so you can
		 * do setup here. Or just skip this method.
		 */
		@Override
		protected void onPreExecute() {

		}

		protected String doInBackground(String... strings) {

			String urlCheck = strings[0];

			AppLogger.log_d("UrlCheck", urlCheck);
			try {
				// setFollowRedirects is static, so this stops redirect following for every
				// HttpURLConnection the process opens afterwards. A redirect here counts as a
				// failed check.
				HttpURLConnection.setFollowRedirects(false);
				HttpURLConnection conn = (HttpURLConnection) (new URL(urlCheck).openConnection());

				conn.setRequestMethod("HEAD");
				int responseCode = conn.getResponseCode();

				AppLogger.log_d("UrlCheck", "Response Code : " + responseCode);
				AppLogger.log_d(conn.getHeaderFields().toString());

				if (responseCode == HttpURLConnection.HTTP_OK) {
					return urlCheck;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}


			return null;

		}

		protected void onPostExecute(String result) {

			delegate.onFinish(result);
		}


	}

	/**
	 * Downloads a URL with a GET request and parses the body as a JSON object. The delegate gets
	 * null for a non-200 response, a network error or an unparsable body.
	 */
	public static class DownloadJson extends AsyncTask<String, Void, JSONObject> {

		private DownloadJsonDelegate delegate = null;

		public DownloadJson(DownloadJsonDelegate downloadJsonDelegate) {
			this.delegate = downloadJsonDelegate;
		}

		/*
		 * when the background task is started. this is still in the main thread so you can
		 * do setup here. Or just skip this method.
		 */
		@Override
		protected void onPreExecute() {

		}

		protected JSONObject doInBackground(String... strings) {

			String jsonUrl = strings[0];

			AppLogger.log_d("DownloadJson", jsonUrl);
			try {
				HttpURLConnection.setFollowRedirects(false);
				HttpURLConnection conn = (HttpURLConnection) (new URL(jsonUrl).openConnection());

				int responseCode = conn.getResponseCode();

				AppLogger.log_d("DownloadJson", "Response Code : " + responseCode);
				AppLogger.log_d(conn.getHeaderFields().toString());

				if (responseCode == HttpURLConnection.HTTP_OK) {

					InputStream responseBody = conn.getInputStream();
					AppLogger.log_d("DownloadJson", "Length : " + responseBody.available());

					ByteArrayOutputStream response = new ByteArrayOutputStream();
					int c = 0;
					// Reads one byte at a time until read returns -1, then decodes the whole body
					// as UTF-8 at once, so multi-byte characters are not split.
					while (c >= 0) {
						c = responseBody.read();
						if (c >= 0) {
							response.write(c);
						}
					}

					return new JSONObject(response.toString("UTF-8"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}


			return null;

		}

		protected void onPostExecute(JSONObject result) {

			delegate.onFinish(result);
		}


	}

	private static abstract class UrlCheckDelegate {
		protected abstract void onFinish(String result);
	}

	public abstract static class DownloadJsonDelegate {
		protected abstract void onFinish(JSONObject result);
	}

}
