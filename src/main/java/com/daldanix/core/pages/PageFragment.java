package com.daldanix.core.pages;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.daldanix.channels.Channel;

public class PageFragment extends Fragment {

    protected ChannelRequestListener mChannelRequestListener;

    /**
     * The host must be an Activity that implements ChannelRequestListener. Otherwise attaching
     * throws ClassCastException with a message naming the activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mChannelRequestListener = (ChannelRequestListener) context;
        } catch (ClassCastException castException) {
            /** The activity does not implement the listener. */
            throw new ClassCastException(((Activity) context).getLocalClassName()
                    + " must implement ChannelRequestListener");
        }
    }

    /**
     * Must be implemented by the host activity; called when the user
     * selects a channel.
     */
    public interface ChannelRequestListener {
        void onChannelRequest(Channel channel);
    }
}
