/*
 * Persists the unsubscribed channel IDs as one comma-joined string in a private SharedPreferences
 * file, and splits that string back into a list on retrieval.
 */
package com.daldanix.delegates;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public class LocalSubscriptionManager implements ChannelSubscriptionManager {
    private Context context;

    private SharedPreferences getPref() {
        return context.getSharedPreferences("Beem", Context.MODE_PRIVATE);
    }

    public LocalSubscriptionManager(Context context) {
        this.context = context;
    }

    @Override
    public ArrayList<String> retrieveChannelSubscriptionSettings() {
        ArrayList<String> channelIds = new ArrayList<>();

        String unsubscribedChannelIds = getPref().getString("UnsubscribedChannelIds", "0");
        // A missing key, an empty string and the sentinel "0" all mean no IDs; the sentinel is
        // written back and an empty list is returned.
        if (unsubscribedChannelIds.isEmpty() || unsubscribedChannelIds.equals("0")) {
            getPref().edit().putString("UnsubscribedChannelIds", "0").apply();
        } else {
            // For example "a,b" gives [a, b]; split drops trailing empty pieces, so "a,b," gives
            // the same list.
            channelIds = new ArrayList<>(Arrays.asList(unsubscribedChannelIds.split(",")));
        }

        return channelIds;
    }

    @Override
    public void saveChannelsSubscriptionSettings(ArrayList<String> unSubscribedIds) {
        // A null or empty list joins to "", which the next retrieval treats as no IDs and replaces
        // with "0"; commit writes synchronously.
        String joined = getJoinedString(unSubscribedIds,",");
        getPref().edit().putString("UnsubscribedChannelIds", joined).commit();
    }

    private String getJoinedString(ArrayList<String> list, String joinStr) {
        String result = "";
        if (list != null && list.size() >= 1) {
            if (joinStr == null || joinStr.length() < 1) {
                joinStr = ",";
            }

            // Capacity is one separator per item plus all item lengths, so ["a", "bc"] with ","
            // gives 2 + 3 = 5.
            int capacity = joinStr.length() * list.size();

            for (String s : list) {
                capacity += s.length();
            }

            StringBuilder sb = new StringBuilder(capacity);

            for (String item : list) {
                sb.append(joinStr).append(item);
            }

            // Every item was prefixed with the separator, so the leading one is cut off: ",a,bc"
            // becomes "a,bc".
            result = sb.substring(joinStr.length());
        }

        return result;
    }

}
