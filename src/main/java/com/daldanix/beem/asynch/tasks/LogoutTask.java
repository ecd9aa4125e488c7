package com.daldanix.beem.asynch.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.daldanix.beem.R;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.channels.ChannelManager;
import com.daldanix.login.abstracts.AbstractLauncher;

/**
 * All clearing runs in onPreExecute on the UI thread, and doInBackground does nothing. The
 * launcher reset in onPostExecute therefore always follows a fully cleared state.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void>
{
	private AbstractActivity context;
	
	public LogoutTask(AbstractActivity context)
	{
		this.context = context;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// tint the transparent button drawable with the positive sentiment color
		Drawable transparentButton = this.context.getResources().getDrawable(R.drawable.button_transaprent);
		int positive_color = AppSettings.getSentimentPositiveColor();
		transparentButton.setColorFilter(new PorterDuffColorFilter(positive_color, PorterDuff.Mode.DST_ATOP));
	
		// set terms and conditions accepted to false
		AppSettings.setConsent(false);
		
		AppSettings.setAcceptedTerms(false);
		AppSettings.setLanguageSelected(false);
		AppSettings.setChannelsSelected(false);
		AppSettings.setShowModerationWarning(true);
		
		// unset user email
		AppSettings.setUserEmail(null);
		AppSettings.setIsHotlogin(false);
		
		AppSettings.setSelectedAuthCertificateAlias(null);
		
		// reset the sentiment value colors
		AppSettings.setSentimentPositiveColor(0xFF9ae251); 
		AppSettings.setSentimentPositiveColorHexString("#9AE251");
		AppSettings.setSentimentPositiveColorWithoutTransaprencyBits(0x9ae251);
		AppSettings.setSentimentPositiveColorWithAlpha(0xAA9ae251); 
		

		// delete OAuth keys
        AppSettings.setCAT(null);

		// remove secret keys from settings
		AppSettings.setChatterRefreshToken(null);     
		AppSettings.setYAT(null);

		// remove Twitter credentials from settings
		AppSettings.setTwitterOauthToken(null);
		AppSettings.setTwitterOauthTokenSecret(null);     
		AppSettings.setTwitterUserName(null);
		AppSettings.setTwitterLoggedIn(false);
		
		// remove current channel
		ChannelManager.getInstance().setCurrent(null);	

		// remove data from shared preferences
		// apply() updates the in-memory preferences at once but writes to disk asynchronously.
		SharedPreferences prefs = this.context.getSharedPreferences("Beem", Context.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.remove("oauth_access_token");
		edit.remove("oauth_refresh_token");
		edit.apply();
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		
		// Runs only after every setting above has been cleared.
		AbstractLauncher.getInstance().reset(this.context);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		return null;
	}
}
