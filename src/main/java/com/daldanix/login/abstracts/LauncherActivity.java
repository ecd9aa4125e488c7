/*
 * Entry activity that stops on rooted devices or debuggable builds by showing a blocking layout
 * instead. Otherwise it rewinds the shared launcher's stage to 0, starts the launcher's next
 * activity and finishes itself.
 */
package com.daldanix.login.abstracts;

import android.os.Bundle;

import com.uxcam.UXCam;
import com.daldanix.beem.R;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.utils.RootUtil;
import com.daldanix.login.Launcher;

public class LauncherActivity extends AbstractActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UXCam.startWithKey("YOUR_UXCAM_APP_KEY");

        if(RootUtil.isDeviceRooted() || RootUtil.isAppDebuggable(this)) {
            // Disables app for jail broken devices and debuggable builds.
            setContentView(R.layout.activity_rooted);
        } else {
            Launcher.getInstance().stage = 0;
            Launcher.getInstance().gotoNextActivity(this);
            finish();
        }
    }
}
