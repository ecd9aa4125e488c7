package com.daldanix;

import com.daldanix.beem.base.AbstractActivity;

/**
 * An empty screen for trying things out in development, opened by MainActivity.setupTestScreen.
 */
public class TestScreen extends AbstractActivity {
}
