/*
 * Shows the splash layout and loads the configuration as soon as the screen is created. On success
 * it asks the launcher for the next screen and closes itself. On failure it shows an error panel,
 * and a retry tap hides the panel and loads again with the same callback.
 */
package com.daldanix.login

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.daldanix.base.ReturnBlock
import com.daldanix.beem.R
import com.daldanix.beem.base.AbstractActivity
import com.daldanix.core.json.Config

open class SplashActivity : AbstractActivity() {
    var returnBlock: ReturnBlock? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        loadConfig()
    }

    //region Handlers
    fun loadConfig(block: ReturnBlock? = null) {
        // Only the first call sets the callback and starts a load; later calls return at once, so
        // retries go through onTapRetry instead.
        if (returnBlock != null) {
            return
        }
        returnBlock = block
        if (returnBlock == null)
            returnBlock = object : ReturnBlock() {
                override fun success(response: Any) {
                    Launcher.getInstance().gotoNextActivity(this@SplashActivity)
                    finish()
                }
                override fun failure(error: Error) {
                    showError(error)
                }
            }

        Config().load(resources, returnBlock)
    }

    fun showError(error: Error) {
        val errorDialog = findViewById<ConstraintLayout>(R.id.error_dialog)
        errorDialog.visibility = View.VISIBLE
        val errorLabel = findViewById<TextView>(R.id.error_label)
        errorLabel.text = error.localizedMessage
    }

    fun hideError() {
        val errorDialog = findViewById<ConstraintLayout>(R.id.error_dialog)
        errorDialog.visibility = View.GONE
        val errorLabel = findViewById<TextView>(R.id.error_label)
        errorLabel.text = ""
    }

    fun onTapRetry(view: View) {
        hideError()
        // Reuses the callback stored by loadConfig, so a retry ends the same way as the first
        // attempt.
        Config().load(resources, returnBlock)
    }
    //endregion
}
