/*
 * Contract for saving and loading the list of unsubscribed channel IDs.
 */
package com.daldanix.delegates;

import java.util.ArrayList;

public interface ChannelSubscriptionManager {
    void saveChannelsSubscriptionSettings(ArrayList<String> unSubscribedIds);

    ArrayList<String> retrieveChannelSubscriptionSettings();
}
