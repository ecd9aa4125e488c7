/*
 * Inflates a vertical RecyclerView and backs it with an EditChannelsAdapter built from the
 * fragment's context. setDelegate passes the delegate straight to that adapter, so it works only
 * after onCreateView has created the adapter.
 */
package com.daldanix.beem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldanix.beem.adapter.EditChannelsAdapter;

/**
 * Fragment listing the channels in a vertical list
 */
public class EditChannelsFragment extends Fragment {

    public EditChannelsAdapter editChannelsAdapter;
    RecyclerView channels_recyclerview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_channels, container, false);

        channels_recyclerview = (RecyclerView) view.findViewById(R.id.channels_recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false);
        channels_recyclerview.setLayoutManager(layoutManager);

        // A new adapter is made each time the view is created, so a delegate set on an earlier
        // adapter is not carried over.
        editChannelsAdapter = new EditChannelsAdapter(getContext());
        channels_recyclerview.setAdapter(editChannelsAdapter);

        return view;
    }

    // Setters

    public void setDelegate(EditChannelsAdapter.Delegate delegate) {
        editChannelsAdapter.setDelegate(delegate);
    }
}
