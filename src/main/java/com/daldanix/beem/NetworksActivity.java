/*
 * Shows the companies from the cached login data as a list sorted by name and lets the user switch
 * to one of them. Tapping a row sends that company's id to the server's switchNetwork behind a
 * blocker, and on success runs LoginTask again. When the task's result reaches onTaskOk as
 * LoginData, the list is rebuilt and a local "NETWORK_SWITCHED" broadcast is sent. The row adapter
 * shows an icon only on the company whose id matches the one stored in AppSettings.
 */
package com.daldanix.beem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.asynch.tasks.LoginTask;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.model.darkside.Company;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.BeemFont;

import java.util.Arrays;
import java.util.Comparator;

public class NetworksActivity extends AbstractActivity {

    private ListView m_list;
    private ImageView m_buttonBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networks);
        preventFullScreen();
        // Views are looked up before setupViews and loadNetworks use m_buttonBack and m_list;
        // reversing the order would leave those fields null when they are used.
        findViews();
        setupViews();
        loadNetworks();
    }

    private void findViews()
    {
        m_list = (ListView)findViewById(R.id.networksList);
        m_buttonBack = (ImageView)findViewById(R.id.back_button);
    }

    private void setupViews()
    {
        m_buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void loadNetworks()
    {
        // When the cache holds no companies (null or an empty array), the list is left untouched,
        // so no adapter and no click listener are set.
        Company []companies = AppCache.getInstance().getLoginData().getCompanies();
        if(companies!=null && companies.length>0)
        {
            // Sort companies by name
            Arrays.sort(companies, new Comparator<Company>() {
                @Override
                public int compare(Company lhs, Company rhs) {
                    // String.compareTo orders by character code, so the sort is case-sensitive:
                    // "Zeta" comes before "alpha". A null company name would throw a
                    // NullPointerException here.
                    return lhs.getCompany_name().compareTo(rhs.getCompany_name());
                }
            });

            CompanyArrayAdapter adapter = new CompanyArrayAdapter(this, companies);
            m_list.setAdapter(adapter);

            m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped company is read again from the cache's array by position, so the
                    // right id is sent only if that array's order matches the order of the rows
                    // shown.
                    Company comp = AppCache.getInstance().getLoginData().getCompanies()[position];
                    switchNetwork(comp.getCompany_id());
                }
            });


        }
    }

    private void switchNetwork(Long id)
    {
        // The blocker is shown before the request, and this callback overrides only success, which
        // goes straight on to a fresh LoginTask.
        showBlocker();
        getBeemServerApi().switchNetwork(id, new ReturnBlock() {
            @Override
            public void success(Object o) {
                LoginTask.Execute(NetworksActivity.this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The inherited NeedsLogin flag is cleared before the login starts, so a later resume does
        // not run it a second time.
        if(NeedsLogin)
        {
            NeedsLogin = false;
            showBlocker();
            LoginTask.Execute(this);
        }
    }

    public void onTaskOk(Object o)
    {
        super.onTaskOk(o);

        // Only a LoginData result reloads the list and sends the broadcast; any other result is
        // handled only by the base class.
        if(o instanceof LoginData)
        {
            loadNetworks();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("NETWORK_SWITCHED"));
        }
    }

    public class CompanyArrayAdapter extends ArrayAdapter<Company> {
        private final Context context;
        private final Company[] values;

        public CompanyArrayAdapter(Context context, Company[] values) {
            super(context, R.layout.network_row, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Company comp = values[position];
            View view;
            // A recycled view is reused only if its id is network_row; any other view is replaced
            // by a freshly inflated network_row layout.
            if(convertView!=null && convertView.getId()==R.id.network_row)
                view = convertView;
            else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.network_row, parent, false);
            }

            TextView m_title = (TextView) view.findViewById(R.id.network_row_title);
            TextView m_subtitle = (TextView)view.findViewById(R.id.network_row_subtitle);
            ImageView m_icon = (ImageView)view.findViewById(R.id.network_row_icon);

            // The colour and the current company id are read from AppSettings on every bind, so
            // the checkmark follows the stored id as soon as the list is redrawn.
            Integer color = AppSettings.getSentimentPositiveColor();
            Long company_id = AppSettings.getCompanyId();

            m_title.setTypeface(BeemFont.INSTANCE.helveticaNeueLightTypeface());
            m_subtitle.setTypeface(BeemFont.INSTANCE.helveticaNeueLightTypeface());
            m_title.setTextColor(color);
            m_title.setText(comp.getCompany_name());

            // A null stored company id hides the icon on every row.
            if(company_id!=null && company_id.equals(comp.getCompany_id()))
                m_icon.setVisibility(View.VISIBLE);
            else
                m_icon.setVisibility(View.GONE);

            // The subtitle is hidden on every row, so only the name shows.
            m_subtitle.setVisibility(View.GONE);

            return view;
        }
    }

}
