/*
 * Fetches Foursquare venues near a location off the UI thread, using the API client that the
 * supplied activity holds. Only the first parameter is read. onPreExecute and onPostExecute just
 * call super, so this class does not hand the result anywhere.
 */
package com.daldanix.beem.asynch.tasks;

import android.os.AsyncTask;

import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.model.GetFoursquareVenuesTaskParam;
import com.daldanix.beem.model.GetFoursquareVenuesTaskResult;

import java.util.List;

public class GetFoursquareVenuesTask extends AsyncTask<GetFoursquareVenuesTaskParam, Void, GetFoursquareVenuesTaskResult>
{
	private static final String tag = "com.daldanix.beem.asynch.tasks.GetFoursquareVenuesTask";
	private AbstractActivity context;

	public GetFoursquareVenuesTask(AbstractActivity context)
	{
		this.context = context;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	@Override
	protected GetFoursquareVenuesTaskResult doInBackground(GetFoursquareVenuesTaskParam... params)
	{
		GetFoursquareVenuesTaskParam param = params[0];
		GetFoursquareVenuesTaskResult result = new GetFoursquareVenuesTaskResult();
		// Longitude is passed first, then latitude. The client's result is stored through a raw
		// List cast, so its element types are not checked here.
		result.setVenues((List) this.context.getFoursquareClientApi().getVenues(param.getLon(), param.getLat()).getResult());

		return result;
	}

	@Override
	protected void onPostExecute(GetFoursquareVenuesTaskResult result)
	{
		super.onPostExecute(result);
	}
}
