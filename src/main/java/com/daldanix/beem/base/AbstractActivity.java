/*
 * Abstract base activity that holds shared session, login and UI helpers. Its onStart and onStop
 * keep a static count of started activities. When that count drops to zero, the instance marks
 * itself backgrounded, hides its blocker, ends the server session and clears the image memory
 * cache. Its next onResume then shows a timed blocker and starts a relogin. Relogin outcomes come
 * back through onTaskOk and onTaskError, which share a static attempt counter that chooses between
 * one retry and logout. The top bar is sized from the screen width measured in onCreate, and the
 * logo is loaded off the UI thread through a URL-keyed cache.
 */
package com.daldanix.beem.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.daldanix.base.BaseDef;
import com.daldanix.beem.ArticleActivity;
import com.daldanix.beem.BeemApplication;
import com.daldanix.beem.R;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.asynch.tasks.LogoutTask;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.beem.foursquare.BeemFoursquareClient;
import com.daldanix.beem.foursquare.BeemFoursquareClientApi;
import com.daldanix.beem.model.CachedLogo;
import com.daldanix.beem.model.GetBitmapTaskParam;
import com.daldanix.beem.model.LoginTaskParam;
import com.daldanix.beem.model.RequestResult;
import com.daldanix.beem.model.RequestResultCodeEnum;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.AppImageFetcher;
import com.daldanix.beem.utils.RootUtil;
import com.daldanix.core.BeemFont;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.springframework.util.StringUtils;
import org.springframework.web.client.ResourceAccessException;

public abstract class AbstractActivity extends FragmentActivity {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private final String tag = AbstractActivity.class.getSimpleName();

	/**
	 * Static, so every instance shares it. It is reset to 0 only when onTaskOk receives LoginData.
	 * onResume increments it before each relogin, and onTaskOk and onTaskError retry only while it
	 * is below 1.
	 */
	static int AUTO_RELOGIN_ATTEMPT = 0;
	public static boolean NeedsLogin= false;
	
	protected static final long CLICK_DELAY = 1000l;
	protected ImageView topBar;
	private ImageView logo;

	protected int screenWidth;
	protected int screenHeight;
	protected int screenHeightWithSystemTopBar;

	protected boolean isConnectionErrorDialogShown = false;
	private BeemTemplate beemServerApi;
	private BeemFoursquareClientApi foursquareClient;
	protected boolean isBackgrounded;
	ProgressDialog pd;

	/**
	 * Number of subclass instances between onStart and onStop, shared across all of them. Zero
	 * after onStop means none is visible, which is treated as the app going to the background.
	 */
	private static int sessionDepth = 0;

	/**
	 * Each call opens the same private-mode preferences file by name, so every activity reads and
	 * writes one store.
	 */
	public SharedPreferences getPref() {
		return this.getBaseContext().getSharedPreferences("Beem", Context.MODE_PRIVATE);
	}

	/**
	 * These deprecated getters only delegate to the shared BeemFont instance and keep no typeface
	 * of their own.
	 */
	@Deprecated
	public Typeface getHelveticaNeueLightTypeface() {
		return BeemFont.INSTANCE.helveticaNeueLightTypeface();
	}

	@Deprecated
	public Typeface getHelveticaNeueTypeface() {
		return BeemFont.INSTANCE.helveticaNeueTypeface();
	}

	@Deprecated
	public Typeface getHelveticaNeueMediumTypeface() {
		return BeemFont.INSTANCE.helveticaNeueMediumTypeface();
	}
	
	@Deprecated
	public Typeface getHelveticaNeueBoldTypeface() {
		return BeemFont.INSTANCE.helveticaNeueBoldTypeface();
	}
	
	// On API levels below 14 the window gets the keyguard dialog window type
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
		if(Build.VERSION.SDK_INT<14)
			getWindow().setType( WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG );
	}	

	@Override
	public BeemApplication getApplicationContext(){
		// Covariant override. The cast throws ClassCastException if the application object is not
		// a BeemApplication.
		return (BeemApplication) super.getApplicationContext();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isBackgrounded = false;

		// The device id is the Android ID joined to the current millisecond time with an
		// underscore, for example "<androidId>_<millis>". It falls back to the millis alone when
		// the ID is null.
		String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		Calendar calendar = Calendar.getInstance();
		String unique = String.valueOf(calendar.getTimeInMillis());

		if (androidId != null)
			unique = androidId + "_" + unique;

		// Stored only when no id exists yet, so the first activity ever created fixes the value
		// and later ones leave it unchanged.
		if (AppSettings.getDeviceId() == null)
			AppSettings.setDeviceId(unique);

		Point point = new Point();
		Display display = getWindowManager().getDefaultDisplay();

		// Below API 13 the deprecated width/height getters are used; from 13 on getSize fills the
		// point.
		if(Build.VERSION.SDK_INT<13)
			point.set(display.getWidth(), display.getHeight());
		else
			getWindowManager().getDefaultDisplay().getSize(point);

		this.screenWidth = point.x;
		this.screenHeight = point.y;

		// This is set from the same point.y as screenHeight, so the two fields are equal after
		// onCreate.
		this.screenHeightWithSystemTopBar = point.y;

	}

	@Override
	public void onPause() {
		super.onPause();

		if(BeemApplication.Live)
			FirebaseCrashlytics.getInstance().log( getLocalClassName() + (":onPause()"));

	}

	@Override
	public void onResume() {
		super.onResume();

		if(BeemApplication.Live)
			FirebaseCrashlytics.getInstance().log( getLocalClassName() + (":onResume()"));

		// The shared image fetcher is set up again with this activity on every resume.
		AppImageFetcher.getInstance().setup(this);

		// isBackgrounded is set only by the onStop that brought sessionDepth to zero, so only that
		// instance relogins here. The blocker hides itself after 7000 ms even if the login has not
		// finished.
		if(isBackgrounded) {

			isBackgrounded = false;

			showBlockerWithTimeout(7);
			AUTO_RELOGIN_ATTEMPT++;
			LoginTask.Execute(this);

			logoutIfCertificateIsRequiredButIsNotPresent();
		}

		// If a debugger is detected the activity closes itself on every resume.
		if (RootUtil.hasDebugger())
			finish();

	}

	private void logoutIfCertificateIsRequiredButIsNotPresent()	{
		if (BaseDef.USES_CERTIFICATE_BASED_AUTHENTICATION && !AppSettings.userHasKnownAuthenticationCertificate())
			new LogoutTask(this).execute();
	}

	/**
	 * This method blocks the calling thread on loginTask.get() while the task runs on the thread
	 * pool. On success the login data is cached and a non-blank email is saved. A null result is
	 * reported as NoNetworkConnection whatever its real code, and that code is only recorded as
	 * Crashlytics keys in live builds. Any exception becomes OtherError.
	 */
	protected RequestResult<LoginData> login() {

		final LoginTaskParam param = new LoginTaskParam(screenWidth, getBeemServerApi()); 

		final LoginTask loginTask = new LoginTask(this);

		loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);

		try {
			final RequestResult<LoginData> result = loginTask.get();

			if(result.getResult()!=null) {
				AppCache.getInstance().setLoginData(result.getResult());
				final String email = result.getResult().getEmail();
				if(StringUtils.hasText(email)) AppSettings.setUserEmail(email);
			}

			else {
				if (BeemApplication.Live) {
					FirebaseCrashlytics.getInstance().setCustomKey("NULL_LOGIN_DATA_ERROR_CODE", result.getErrorCode() + "");
					FirebaseCrashlytics.getInstance().setCustomKey("NULL_LOGIN_DATA_RESULT_CODE", result.getResultCode().toString());
				}
				return new RequestResult<LoginData>(RequestResultCodeEnum.NoNetworkConnection);
			}

			return result;
		} catch (Exception e) {
			Crashlog(e);
			return new RequestResult<LoginData>(RequestResultCodeEnum.OtherError);
		}
	}

	/**
	 * The client is created lazily on first use and then reused for the life of this instance;
	 * getFoursquareClientApi follows the same pattern.
	 */
	public BeemTemplate getBeemServerApi() {
		if (beemServerApi == null)
			beemServerApi = new BeemTemplate();
		return beemServerApi;
	}

	public BeemFoursquareClientApi getFoursquareClientApi() {
		if (foursquareClient == null) {
			foursquareClient = new BeemFoursquareClient();
		}
		return foursquareClient;
	}

	/**
	 * This runs once per instance, because later calls return as soon as topBar is set. The bar
	 * height is screenWidth / 5.93, so 1080 gives 182.
	 */
	protected void setupTopBar() {

		if ((topBar != null)) {
			return;
		}

		int topBarHeight = (int) (this.screenWidth / 5.93);

		this.topBar = (ImageView) findViewById(R.id.topBar);
		this.topBar.getLayoutParams().height = topBarHeight;

		this.logo = (ImageView) findViewById(R.id.topBarLogo);
		// The logo is cleared before any async load, so a stale image is not shown while the new
		// one is fetched.
		this.logo.setImageBitmap(null);
		this.logo.invalidate();

		FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams )logo.getLayoutParams(); 

		String logoImageUrl = AppSettings.getLogoImageUrl();
		// With a logo URL, the fetch starts in the background and the logo gets a top margin of
		// screenWidth × 0.015625 (1080 → 16). It is resized later in onPostExecute. Without one,
		// the logo box is sized directly: width 1080 × 0.109375 → 118, height equal to the bar.
		if (logoImageUrl != null && logoImageUrl.length() > 0) {

			final GetBitmapAsyncTask t = new GetBitmapAsyncTask();
			final GetBitmapTaskParam params = new GetBitmapTaskParam(logoImageUrl);

			t.execute(params);

			this.topBar.setImageResource(R.drawable.topbarwhite_simple);

			layoutparams.setMargins(0, (int)(this.screenWidth*0.015625),0,0);
		}
		else
		{
			this.topBar.setImageResource(R.drawable.topbarwhite_nologo);
			layoutparams.width=(int) (screenWidth*0.109375);
			layoutparams.height=topBarHeight;
		}
	}

	/**
	 * scale doubles while both downscaled sides still reach the targets. It stops at the first
	 * power of two where either side drops below its target. For an 800×600 source with height 317
	 * and width 1: scale 1 passes, scale 2 gives 300 < 317, so inSampleSize is 2.
	 */
	private Bitmap decode(int height, int width, BufferedInputStream stream, BitmapFactory.Options options) throws IOException {
		// Find the correct scale value. It should be the power of 2.
		int scale = 1;
		// If bounds could not be read, outWidth and outHeight are -1, the loop never runs and
		// scale stays 1.
		while ((options.outWidth / scale) >= width && (options.outHeight / scale) >= height) {
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		sampleOptions.inSampleSize = scale;
		Bitmap b = BitmapFactory.decodeStream(stream, null, sampleOptions);
		stream.close();

		return b;
	}

	private Bitmap decodeFile(URL url, int height, int width) {

		try {

			// The URL content is opened twice. The first stream is read only for bounds, and
			// decode uses a fresh stream because the first one has been consumed and closed. An
			// IOException is logged and yields null.
			BitmapFactory.Options options = getOptions(new BufferedInputStream((InputStream) url.getContent()));
			return decode(height, width, new BufferedInputStream((InputStream) url.getContent()), options);

		} catch (IOException e) {
			Crashlog(e);
			return null;
		}
	}

	/**
	 * inJustDecodeBounds makes decodeStream fill outWidth and outHeight without allocating pixels.
	 */
	private BitmapFactory.Options getOptions(BufferedInputStream stream) throws IOException {

		//decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);
		stream.close();

		return options;
	}

	private void createErrorDialog(int title, int errorMessage) {

		// The flag is raised before the dialog is built so that createNetworkConnectionErrorDialog
		// does not stack a second dialog. Only the OK button clears it, and that button also asks
		// AppCache for a refresh.
		isConnectionErrorDialogShown = true;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(AbstractActivity.this);
			builder.setMessage(errorMessage);
			builder.setTitle(title);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isConnectionErrorDialogShown = false;
					AppCache.getInstance().setRefreshAfterInternetCheckNecessary(true);
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			// Failures to show, such as a window that is already gone, are logged and not thrown.
			try {
				dialog.show();
			} catch (Exception e) {
				AppLogger.log_d("Error Dialog Fail", e.getMessage());
			} catch (Error e) {
				AppLogger.log_d("Error Dialog Fail", e.getMessage());
			}
		} catch (Exception ex) {
		}
	}

	public void createNetworkConnectionErrorDialog() {

		if (!isConnectionErrorDialogShown)
			createErrorDialog(R.string.error_no_internet_title, R.string.error_no_internet_body);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Each start adds one across all subclass instances; onStop below never lets the count go
		// negative.
		sessionDepth++;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if(sessionDepth>0)
			sessionDepth--;

		if (sessionDepth == 0) {
			this.isBackgrounded = true;
			hideBlocker();
			// The server session is closed with the static current article id from
			// ArticleActivity, and Fresco's memory caches are emptied to free bitmaps while in the
			// background.
			getBeemServerApi().onEndSession(ArticleActivity.CurrentArticleId,null);
			Fresco.getImagePipeline().clearMemoryCaches();
		}
	}

	private boolean mDestroyed;

	@Override
	public boolean isDestroyed(){
		return mDestroyed;
	}

	@Override
	protected void onDestroy() {
		// The flag is set before super.onDestroy(). showBlocker and hideBlocker check it so they
		// never touch a dialog after destroy; a blocker still showing is dismissed first.
		hideBlocker();
		mDestroyed = true;
		super.onDestroy();
	}

	public int getScreenHeight() {
		return this.screenHeight;
	}

	public int getScreenWidth() {
		return this.screenWidth;
	}


	protected void preventFullScreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	/**
	 * Show errors such as BadTokenException are swallowed, so the dialog is still returned
	 * non-cancelable with the custom layout even if it never appeared.
	 */
	protected ProgressDialog createProgressDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		try {
			progressDialog.show();
		}
		catch (WindowManager.BadTokenException | Error ex) {
		}
		progressDialog.setCancelable(false);
		progressDialog.setContentView(R.layout.progress_dialog);

		return progressDialog;
	}

	/**
	 * LoginData resets the retry counter. Any other object triggers one relogin while the counter
	 * is below 1, and otherwise a logout. After onResume has raised the counter from 0 to 1, a
	 * non-LoginData result goes straight to logout.
	 */
	public void onTaskOk(Object object){

		hideBlocker();
		if(object!=null && (object instanceof LoginData))
			AUTO_RELOGIN_ATTEMPT = 0;
		else if(AUTO_RELOGIN_ATTEMPT<1){
			AUTO_RELOGIN_ATTEMPT++;
			showBlocker();
			LoginTask.Execute(this);
		}else
			new LogoutTask(this).execute();
	}


	/**
	 * This only retries while the counter is below 1; once a retry has been spent, an error leaves
	 * the blocker and session as they are.
	 */
	public void onTaskError(Object object, RequestResultCodeEnum resultCode){
		if(AUTO_RELOGIN_ATTEMPT<1){
			AUTO_RELOGIN_ATTEMPT++;
			showBlocker();
			LoginTask.Execute(this);
		}
	}	

	public void showBlocker(){
		showBlocker(R.string.reconnecting);
	}

	/**
	 * The Handler is bound to the calling thread's looper. After secondes × 1000 ms (7 → 7000) it
	 * hides whatever blocker is current at that moment, not only the one shown here.
	 */
	public void showBlockerWithTimeout(final long secondes){
		showBlocker();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideBlocker();
			}
		}, secondes*1000);
	}

	/**
	 * At most one blocker exists. If pd is already set the call does nothing, so the earlier label
	 * stays, and the dialog is indeterminate and cannot be cancelled.
	 */
	public void showBlocker(final int labelResourceId){
		if(!isDestroyed() && !isFinishing()){
			if(pd==null)
				try{
					pd = ProgressDialog.show(AbstractActivity.this, null, getString(labelResourceId), true, false);
				}catch (Exception e){
					AppLogger.log_d("Blocker Dialog", "Error "+e.getMessage());
				}
		}
	}

	public void hideBlocker(){
		if(!isDestroyed()){
			// pd is only cleared until the activity is destroyed, so blockerHidden() can stay
			// false after destroy.
			if(pd!=null)
				pd.dismiss();
			pd = null;
		}
	}

	/**
	 * This is true when no blocker dialog is held.
	 */
	public boolean blockerHidden(){
		return pd==null;
	}

	/**
	 * Static, so every activity sees the same article content until it is replaced through
	 * SetCurrentArticleContent.
	 */
	static Object currentArticleContent = null;

	public static Object GetCurrentArticleContent() {
		return currentArticleContent;
	}

	public static void SetCurrentArticleContent(Object currentArticleContent) {
		AbstractActivity.currentArticleContent = currentArticleContent;
	}

	/**
	 * The view id is resolved by resource name at run time, and an id of 0 means no such name,
	 * which returns null. The cast is unchecked, so a wrong type fails with ClassCastException
	 * where the caller assigns the result.
	 */
	public <T extends View> T findViewByString(String viewID) {

		int res = getResources().getIdentifier(viewID, "id", getPackageName());
		return (T)(res!=0 ? this.findViewById(res) : null);
	}
	
	public <T extends View> T findViewByString(String viewID, final View parent) {
		
		int res = getResources().getIdentifier(viewID, "id", getPackageName());
		return (T)(res!=0 ? parent.findViewById(res) : null);
	}
	
	/**
	 * This looks up a string resource by name and returns null when no resource has that name.
	 */
	public String getStringByString(String id) {
		
		int res = getResources().getIdentifier(id, "string", getPackageName());
		return (res!=0 ? getResources().getString(res) : null);
	}
	
	/**
	 * Two independent switches apply. The live flag sends the message to Crashlytics, and the
	 * dev_output resource logs it locally; the other two overloads follow the same rule.
	 */
	public void Crashlog(final String message){
		if(BeemApplication.Live)
			FirebaseCrashlytics.getInstance().log(message);

		if (getResources().getBoolean(R.bool.dev_output)) {
			Log.d("Crashlytics.log", message);
		}		
	}
	
	public void Crashlog(final Exception e){
		if(BeemApplication.Live)
			FirebaseCrashlytics.getInstance().recordException(e);

		if (getResources().getBoolean(R.bool.dev_output)) {
			e.printStackTrace();
		}
	}
	
	public void Crashlog(final String key, final String value) {
		if(BeemApplication.Live)
			FirebaseCrashlytics.getInstance().setCustomKey(key, value);

		if (getResources().getBoolean(R.bool.dev_output)) {
			Log.d("Crashlytics.log", key+":"+value);
		}
	}
	
	/**
	 * This task fetches the top-bar logo off the UI thread and then sizes and sets it on the UI
	 * thread.
	 */
	private class GetBitmapAsyncTask extends AsyncTask<GetBitmapTaskParam, Void, RequestResult<Bitmap>> {

		@Override
		protected RequestResult<Bitmap> doInBackground(GetBitmapTaskParam... params) {

			final GetBitmapTaskParam param = params[0];

			RequestResult<Bitmap> result;

			try {
				
				URL imageUrl = new URL(param.getImageUrl());
				// The logo cache is keyed by URL, so a hit skips the network entirely. Only a
				// non-null decoded bitmap is cached, so a failed decode is retried on the next
				// setup.
				CachedLogo cacheLogo = AppCache.getInstance().getCachedLogo(imageUrl);
				Bitmap b;
				
				if (cacheLogo == null) {        			
					// The height target is screenWidth × 0.29375 (1080 → 317) and the width target
					// is 1, so in practice only the height limits the sampling.
					b = decodeFile(imageUrl, (int) (getScreenWidth() * 0.29375), 1);
					if(b != null) {
						cacheLogo = new CachedLogo();
						cacheLogo.setBitmap(b);
						cacheLogo.setImageUrl(imageUrl);
						AppCache.getInstance().setCachedLogo(cacheLogo); 
					}
				} else {
					b = cacheLogo.getBitmap();
				}
				
				result = new RequestResult<Bitmap>(b, RequestResultCodeEnum.Ok);

			} catch (MalformedURLException e) {
				e.printStackTrace();
				result = new RequestResult<Bitmap>(RequestResultCodeEnum.OtherError);
			} catch (ResourceAccessException e) {

				e.printStackTrace();
				result = new RequestResult<Bitmap>(RequestResultCodeEnum.NoNetworkConnection);
			} catch (Exception e) {
				e.printStackTrace();
				result = new RequestResult<Bitmap>(RequestResultCodeEnum.OtherError);
			}

			return result;
		}

		@Override
		protected void onPostExecute(RequestResult<Bitmap> result) {
			super.onPostExecute(result);

			if (RequestResultCodeEnum.NoNetworkConnection.equals(result.getResultCode())) {
				createNetworkConnectionErrorDialog();
			} else if (RequestResultCodeEnum.Ok.equals(result.getResultCode())) {

				Bitmap b = result.getResult();
				// An Ok result can still carry a null bitmap when decoding failed, and then the
				// logo stays empty.
				if (b != null) {

					if(logo.getLayoutParams() instanceof FrameLayout.LayoutParams) {

						int width = b.getWidth();    int height = b.getHeight();    float ratio = 1.0f*width/height;

						FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams )logo.getLayoutParams();  

						// A logo wider than 3.481481:1 is fitted by height. For 400×100 (ratio 4),
						// height is 1080 × 0.084375 → 91 and width 91 × 3.481481 → 316. Otherwise
						// it is fitted by width: for 200×100, width is 1080 × 0.29375 → 317 and
						// height 317 / 3.481481 → 91.
						if( (ratio) > 3.481481f)
						{
							layoutparams.height=(int) (getScreenWidth()*1.0f*0.084375f);
							layoutparams.width=(int) (layoutparams.height*1.0f*3.481481f);
						}
						else
						{
							layoutparams.width=(int) (getScreenWidth()*1.0f*0.29375f);
							layoutparams.height=(int) (layoutparams.width*1.0f/3.481481f);
						}
					}

					logo.setImageBitmap(b);
					logo.invalidate();
				}
			}


		}
	}
	
}
