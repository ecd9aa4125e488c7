/*
 * Shows the users who liked an article as a paged list with a loading row at the end. While
 * hasMore is true, getCount adds one extra row, and binding that row calls loadMore. loadMore
 * fetches the next page of up to 20 likers from BeemTemplate, starting at the current list size,
 * then appends them and refreshes. A page shorter than 20 clears hasMore, which removes the extra
 * row and stops further requests.
 */
package com.daldanix.beem.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldanix.base.BaseDataObject;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.R;
import com.daldanix.beem.connection.BeemTemplate;
import com.daldanix.core.UserProfileActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class LikersArrayAdapter extends ArrayAdapter<LikersArrayAdapter.Liker> {

    private ArrayList<Liker> values;
    private String articleId;
    private boolean hasMore;
    /**
     * Stops a second request from starting while one is pending, since the loading row can be
     * bound several times before the answer arrives.
     */
    private boolean loadingMore;

    public LikersArrayAdapter(Context context, String articleId, ArrayList<Liker> values) {
        super(context, R.layout.article_activty_comment, values);
        this.articleId = articleId;
        this.values = values;
        // hasMore starts true, so an empty list still shows the loading row, and its first bind
        // fetches the first page.
        hasMore = true;
    }

    private void loadMore() {
        if (loadingMore) return;
        loadingMore = true;
        // The offset is values.size(): with 40 likers loaded, the request asks for 20 starting at
        // 40. If 12 come back, hasMore turns false and the count goes from 41 (40 plus the loading
        // row) to 52.
        BeemTemplate.getInstance().getLikers(articleId, values.size(), 20, new ReturnBlock() {
            @Override
            public void success(Object o) {
                loadingMore = false;

                // A result that is not an ArrayList is ignored and hasMore keeps its value;
                // loadingMore was already reset, so the next bind of the loading row asks again.
                if (o instanceof ArrayList) {
                    ArrayList list = (ArrayList) o;

                    if (list.size() < 20) hasMore = false;

                    for (Object obj : list) {
                        Map map = (Map) obj;
                        Liker liker = new Liker(map);
                        values.add(liker);
                    }

                    LikersArrayAdapter.this.notifyDataSetChanged();
                }

            }

            @Override
            public void failure(Error error) {
                // A failure only resets the flag, so the next bind of the loading row retries the
                // same offset.
                loadingMore = false;
            }
        });

    }

    @Override
    public int getCount() {
        int count = super.getCount();
        if (hasMore) count = count + 1;
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (hasMore && position >= values.size()) {
            // loads more
            View view = convertView;
            // A recycled view is reused for the loading row only if it is already a
            // likers_row_more view.
            if (view == null || view.getId() != R.id.likers_row_more) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.likers_row_more, parent, false);
            }

            loadMore();

            return view;
        }

        final Liker liker = values.get(position);

        View view = convertView;
        if (view == null || view.getId() != R.id.likers_row) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.likers_row, parent, false);
        }

        TextView label_title = (TextView) view.findViewById(R.id.likers_row_name);
        label_title.setText(liker.name());

        TextView label_date = (TextView) view.findViewById(R.id.likers_row_time);
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        // The timestamp is in seconds; since the field is a long, the ×1000 to milliseconds is
        // done in long arithmetic.
        label_date.setText(df.format(new Date(liker.timestamp * 1000)));


        SimpleDraweeView avatar = view.findViewById(R.id.likers_row_avatar);

        avatar.setImageURI(Uri.decode(liker.pic_url));

        view.setOnClickListener((View v) -> {
            Intent intent = new Intent(getContext(), UserProfileActivity.class);
            // The user id is passed on as a String.
            intent.putExtra("USER_ID", "" + liker.user_id);
            getContext().startActivity(intent);
        });


        return view;
    }

    class Liker extends BaseDataObject {

        int user_id;
        String firstname;
        String lastname;
        long timestamp;
        String pic_url;

        Liker(Map map) {
            Integer NULL = 0;
            user_id = OptionalNumber(map, "user_id", NULL).intValue();
            firstname = OptionalString(map, "firstname", "");
            lastname = OptionalString(map, "lastname", "");
            timestamp = OptionalNumber(map, "timestamp", NULL).intValue();
            pic_url = OptionalString(map, "pic_url", "").replace("http://", "https://");
        }

        String name() {
            // trim drops the joining space when a part is empty, so "Ann" and "" give "Ann".
            return (firstname + " " + lastname).trim();
        }
    }


}
