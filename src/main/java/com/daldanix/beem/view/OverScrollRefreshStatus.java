package com.daldanix.beem.view;

/**
 * How an OverScrollListView is refreshed: by pulling it past its top, or by a tap.
 */
public enum OverScrollRefreshStatus {
	PULL_TO_REFRESH, TAP_TO_REFRESH;
}
