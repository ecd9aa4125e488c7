package com.daldanix.login;

import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.MainActivity;
import com.daldanix.login.abstracts.AbstractLauncher;

/**
 * Launcher
 *
 * This class abstracts the control flow of the Login flow down to a state machine
 * which allows all logic flow choices to be constrained to a single class.
 * Any other class can get the next activity to run using getNextActivity which
 * causes a transition in the state machine and therefore a transition in class.
 */
public class Launcher extends AbstractLauncher {

    /**
     * getNextActivity
     *
     * Advances the state machine and returns the activity class for the new stage.
     */
    @Override
    public Class getNextActivity() {
        // Each call advances the stage by one before choosing, so callers must not ask twice for
        // one transition.
        this.stage += 1;

        AppLogger.log_d("Launcher", "Stage " + this.stage);


        // Determine the next step from our current state
        switch(this.stage) {
            // Any stage outside 1..4 returns null.
            default:
            case 0:
                return null;
            case 1: {
                return PPGSplash.class;
            }
            case 2: {
                if(AppSettings.getConsent()) {
                    // Consent is already given, so recurse. This advances to stage 3 and skips the
                    // consent screen.
                    return getNextActivity();
                } else {
                    return ConsentGatewayActivity.class;
                }
            }
            case 3: {
                return PPGLoginActivity.class;
            }
            case 4: {
                LoginData loginData = AppCache.getInstance().getLoginData();
                if (loginData == null || (loginData.web_mode != null && loginData.web_mode == true)) {
                    // With no login data, or in web mode, the flow rewinds. The next call becomes
                    // stage 2, so consent is checked again.
                    this.stage = 1;
                    return PPGSplash.class;
                }
                return MainActivity.class;
            }
        }
    }
}
