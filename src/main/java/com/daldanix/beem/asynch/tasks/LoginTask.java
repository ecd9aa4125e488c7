/*
 * Logs the user in to the Beem server off the UI thread. On success it saves the returned session,
 * identity, colour theme, logo and company into AppSettings, and the login data into AppCache.
 * Execute, or the two-argument constructor, starts the task at once on the thread pool executor.
 * doInBackground does the request and all the saving. onPostExecute then runs on the UI thread,
 * records consent if it is not yet recorded, and reports to the activity through onTaskOk or
 * onTaskError. In a live build it also tags Crashlytics reports with the user and company.
 */
package com.daldanix.beem.asynch.tasks;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.daldanix.beem.BeemApplication;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.model.LoginRequestParam;
import com.daldanix.beem.model.LoginTaskParam;
import com.daldanix.beem.model.RequestResult;
import com.daldanix.beem.model.RequestResultCodeEnum;
import com.daldanix.beem.model.darkside.AppCustomisation;
import com.daldanix.beem.model.darkside.Company;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.notifications.MyFirebaseInstanceIdService;

import java.util.ArrayList;
import java.util.Map;

public class LoginTask extends AsyncTask<LoginTaskParam, Void, RequestResult<LoginData>>
{
	private AbstractActivity context;
	
	public LoginTask(AbstractActivity context) 
	{
		this.context = context;
	}
	/**
	 * The task starts inside this constructor, so a caller must not call execute again on the
	 * instance, because AsyncTask allows one execution per instance.
	 */
	public LoginTask(AbstractActivity context, LoginTaskParam param) 
	{
		this.context = context;
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
	}
	
	public static void Execute(AbstractActivity activity)
	{
		LoginTaskParam loginTaskParam = new LoginTaskParam(100, activity.getBeemServerApi());
		
		new LoginTask(activity,loginTaskParam);
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}
	
	@Override
	protected RequestResult<LoginData> doInBackground(LoginTaskParam... params) 
	{
		LoginTaskParam loginTaskparam = params[0];
		
		// The request is built from the stored email and device id plus the Firebase token, so
		// AppSettings must already hold the email before the task runs.
		LoginRequestParam loginRequestParam = new LoginRequestParam(AppSettings.getUserEmail(),
																	AppSettings.getDeviceId(),
																	MyFirebaseInstanceIdService.GetToken(this.context));
		RequestResult<LoginData> result = loginTaskparam.getBeemServerApi().login(loginRequestParam);

		// login successful
		if(RequestResultCodeEnum.Ok.equals(result.getResultCode()))
		{
			LoginData loginData = result.getResult();
			// An Ok code with no body returns early and nothing is saved, yet onPostExecute still
			// takes the success path and passes null to onTaskOk.
			if(loginData == null)
				return result;
			
			// Save the returned data to the AppSettings
			if(loginData.getCompany_id()!=null)
				AppSettings.setCompanyId(loginData.getCompany_id());
			if(loginData.getUser_id()!=null)
				AppSettings.setUserId(loginData.getUser_id());
			if(loginData.getSession_id()!=null)
				AppSettings.setSessionId(loginData.getSession_id());
			if(loginData.getVideo_enabled()!=null)
				AppSettings.setIsVideoEnabled(loginData.getVideo_enabled().intValue()==1);

			// app_customisation may not be available for all companies
			AppCustomisation appCustomisation =  loginData.getApp_customisation();
			if(appCustomisation!=null)
			{	
				if(loginData.getApp_customisation().getColour_pos()!=null)
				{
					// Example: colour_pos "#9AE251" parses to 0xFF9AE251, and masking with
					// 0xFFFFFF drops the alpha byte, which leaves 0x9AE251.
					AppSettings.setSentimentPositiveColorWithoutTransaprencyBits(Color.parseColor(loginData.getApp_customisation().getColour_pos()) & 0xFFFFFF);
					AppSettings.setSentimentPositiveColorHexString(loginData.getApp_customisation().getColour_pos());
					// Replacing '#' with '#FF' turns a six-digit colour into an eight-digit one
					// with full alpha, such as "#FF9AE251". The '#AA' variants give alpha 0xAA,
					// about two-thirds opaque.
					AppSettings.setSentimentPositiveColor(Color.parseColor(loginData.getApp_customisation().getColour_pos().replace("#", "#FF"))); 
	
					AppSettings.setSentimentPositiveColorWithAlpha(Color.parseColor(loginData.getApp_customisation().getColour_pos().replace("#", "#AA"))); 
				}
				else
				{
					// With no server colour, the default green is stored here, but the hex string
					// and the alpha-less value keep whatever was stored earlier.
					AppSettings.setSentimentPositiveColor(0xFF9ae251); 
					AppSettings.setSentimentPositiveColorWithAlpha(0xAA9ae251); 
				}
				if(loginData.getApp_customisation().getColour_mid()!=null)
				{
					AppSettings.setSentimentNeutralColorHexString(loginData.getApp_customisation().getColour_mid());
					AppSettings.setSentimentNeutralColor(Color.parseColor(loginData.getApp_customisation().getColour_mid().replace("#", "#FF"))); 
				}
				else
					AppSettings.setSentimentNeutralColor(0xFF6FE18B); 
				if(loginData.getApp_customisation().getColour_neg()!=null)
				{
					AppSettings.setSentimentNegativeColor(Color.parseColor(loginData.getApp_customisation().getColour_neg().replace("#", "#FF"))); 
					AppSettings.setSentimentNegativeColorWithAlpha(Color.parseColor(loginData.getApp_customisation().getColour_neg().replace("#", "#AA"))); 
				}
				else
				{
					AppSettings.setSentimentNegativeColor(0xFF45E0C5); 
					AppSettings.setSentimentNegativeColorWithAlpha(0xAA45E0C5); 
				}
				if(loginData.getApp_customisation().getLogo()!=null)
				{
					// Only the "original" entry of the logo map is used. If that entry is missing,
					// the previously stored logo URL stays, while a null logo field clears it to
					// an empty string.
					String logo = null;
					Map<String, String> logo_map = loginData.getApp_customisation().getLogo();
					if (logo_map!=null) {
						String tmp = logo_map.get("original");
						if (tmp!=null) {
							logo=tmp;
						}
					}
					if(logo!=null)
						AppSettings.setLogoImageUrl(logo);
				}
				else
				  AppSettings.setLogoImageUrl("");
			}
			else
			{
				// Without customisation, the default colours and an empty logo URL are stored in
				// place of any theme from an earlier login.
				AppSettings.setSentimentPositiveColor(0xFF9ae251); 
				AppSettings.setSentimentPositiveColorHexString("#9AE251"); 
				AppSettings.setSentimentPositiveColorWithoutTransaprencyBits(0x9ae251); 
				AppSettings.setSentimentPositiveColorWithAlpha(0xAA9ae251); 
	
				AppSettings.setSentimentNeutralColor(0xFF6FE18B); 
				AppSettings.setSentimentNegativeColor(0xFF45E0C5); 
				AppSettings.setSentimentNegativeColorWithAlpha(0xAA45E0C5); 
				AppSettings.setLogoImageUrl("");

			}

			// select the proper company
			Company foundCompany = null;
			Company companies[] = loginData.getCompanies();
			if(companies!=null && companies.length>0)
			{
				for (Company company : companies) {
					Long id = company.getCompany_id();
					// Each company's id is compared with the login's company_id, with null treated
					// as equal to null. The first match is saved. If none matches, AppSettings
					// keeps whatever company it held before.
					if (id == null ? loginData.getCompany_id() == null : id.equals(loginData.getCompany_id())) {
						foundCompany = company;
						AppSettings.setCompany(foundCompany); // save the company in settings
						break;
					}
				}
			}
			
			// all languages
			ArrayList languages = loginData.translation_languages;
			
			// set languages for the company
			if(foundCompany	!=null && languages!=null)
				foundCompany.setLanguages(languages);
			
			// save login data to cache
			AppCache.getInstance().setLoginData(loginData);

			// CRASH REPORT PART
			if(BeemApplication.Live)
			{	
				// Name
						String fullName = "";
						// Builds the display name: a first and last name give "first last", a
						// single part gives that part alone, and no parts give "?".
						String firstName = loginData.getFirstname();
						String lastName = loginData.getLastname();
						if(firstName!=null)
						{
							fullName = firstName;
							if(lastName!=null)
								fullName += " "+lastName;
						}
						else if(lastName!=null)
						{
							fullName = lastName;
						}
						else
						{
							fullName = "?";
						}
            	
				FirebaseCrashlytics.getInstance().setCustomKey("user_name",fullName);
	
				Long userId = loginData.getUser_id();
				if(userId!=null)
					FirebaseCrashlytics.getInstance().setCustomKey("user_id",userId.toString());
				
				if(foundCompany!=null)
				{
					FirebaseCrashlytics.getInstance().setCustomKey("company_name",foundCompany.getCompany_name());
					
					if(foundCompany.getCompany_id()!=null)
						FirebaseCrashlytics.getInstance().setCustomKey("company_id",foundCompany.getCompany_id().longValue());
				}
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(RequestResult<LoginData> result) 
	{
		super.onPostExecute(result);
		
		// The consent flag makes the setUserConsent call happen once per login cycle. LogoutTask
		// sets the flag back to false, so the next successful login sends consent again.
		if (RequestResultCodeEnum.Ok.equals(result.getResultCode()))
		{
			// record the user's consent once
			if (!AppSettings.getConsent()) {
				AppSettings.setConsent(true);
				this.context.getBeemServerApi().setUserConsent(true, null);
			}
			
			context.onTaskOk(result.getResult());
		}
		else
			 context.onTaskError(result.getResult(), result.getResultCode());
	}
}
