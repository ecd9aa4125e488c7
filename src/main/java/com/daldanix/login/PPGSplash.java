/*
 * Shows the splash layout and calls the inherited loadConfig with null; everything else comes from
 * SplashActivity.
 */
package com.daldanix.login;

import android.os.Bundle;

import com.daldanix.beem.R;

public class PPGSplash extends SplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ppg_splash_activity);

        loadConfig(null);
    }
}
