/*
 * Screen with Cancel and Save controls that both only close the activity. Save responds on both
 * its button and its icon, and nothing is stored here.
 */
package com.daldanix.beem;

import android.os.Bundle;
import android.view.View;

import com.daldanix.beem.base.AbstractActivity;

/**
 * Edit Channels Activity
 */
public class EditChannelsActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_channels);

        findViewById(R.id.cancel_button).setOnClickListener(this::onTapCancel);
        findViewById(R.id.save_button).setOnClickListener(this::onTapDone);
        findViewById(R.id.save_button_icon).setOnClickListener(this::onTapDone);
    }

    public void onTapCancel(View view) {
        finish();
    }

    public void onTapDone(View view) {
        finish();
    }
}
