/*
 * Backs the address book list, either as users grouped under letter header rows or as a flat list
 * of search hits. The constructor starts a server download whose result goes through updateList
 * into setFilter(null), which rebuilds the grouped list. setFilter with text instead asks the
 * server to search and replaces the rows with the results. Header rows are User objects flagged
 * with setIsHeader, which getView draws as a bare letter. After every rebuild the hosting
 * AddressBookActivity gets the new row count through onEndSearch.
 */
package com.daldanix.beem.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.AddressBookActivity;
import com.daldanix.beem.BeemApplication;
import com.daldanix.beem.R;
import com.daldanix.beem.model.darkside.AddressBook;
import com.daldanix.beem.model.darkside.User;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.CircleImageFetcher;
import com.daldanix.beem.view.RecyclingImageView;
import com.daldanix.core.UserProfileActivity;

import java.util.ArrayList;

import org.springframework.util.StringUtils;

public class AddressBookEntryAdapter extends ArrayAdapter<User> {

    private AddressBookActivity context;
    private ArrayList<User> entries;
    private AddressBook[] addressbook;
    /**
     * Set only through setImageFetcher, which must happen before a row with a picture URL is
     * bound, because getView calls loadImage on it without a null check.
     */
    private CircleImageFetcher imageFetcher;
    private Drawable addressBookNoPhotoDrawable;

    public AddressBookEntryAdapter(AddressBookActivity context, int textViewResourceId, ArrayList<User> entries) {
        super(context, textViewResourceId, entries);
        this.context = context;
        this.entries = entries;

        Integer color = AppSettings.getSentimentPositiveColor();

        addressBookNoPhotoDrawable = ContextCompat.getDrawable(this.context, R.drawable.addressbook_no_photo);
        // The placeholder is tinted once with the positive sentiment colour using DST_ATOP, and
        // the same drawable is then shared by every row without a photo.
        addressBookNoPhotoDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.DST_ATOP));

        // The download starts here, so rows appear only after its callback reaches updateList.
        downloadAddressBook();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout v;

        if (convertView == null) {
            LayoutInflater vi = context.getLayoutInflater();
            v = (LinearLayout) vi.inflate(R.layout.activity_address_book_row, parent, false);
        } else {
            v = (LinearLayout) convertView;
        }

        // A position past the end of the entries list gets the view back without binding.
        if(entries.size()>position) {

            final User user = entries.get(position);

            RecyclingImageView image_view = (RecyclingImageView)v.findViewById(R.id.address_row_image);

            // Header rows show only their letter, with no photo and no tap.
            if(user.getIsHeader()) {
                // The image and the click listener are cleared because views are recycled;
                // otherwise a header could keep the photo or tap action of a user row it was
                // reused from.
                image_view.setImageDrawable(null);
                ((TextView) v.findViewById(R.id.address_row_label_title)).setText(user.getSpecialHeader());
                v.setOnClickListener(null);
            } else {
                // The placeholder goes in first, so a recycled view never shows the previous
                // user's photo while the fetch runs, or when pic_url has no text.
                image_view.setImageDrawable(addressBookNoPhotoDrawable);
                String pic_url = user.getPic_url();
                if(StringUtils.hasText(pic_url))
                    imageFetcher.loadImage(pic_url, image_view);


                TextView row_title = (TextView) v.findViewById(R.id.address_row_label_title);
                row_title.setText(user.getBaseName());

                v.setOnClickListener(
                        view -> {
                            Intent intent = new Intent(context, UserProfileActivity.class);
                            // The profile screen receives the user's id under the "USER_ID" extra.
                            intent.putExtra("USER_ID", user.getUser_id());
                            context.startActivity(intent);
                        }
                );
            }
        }

        return v;
    }

    private void downloadAddressBook()
    {
        context.getBeemServerApi().getAddressbook(new ReturnBlock() {
            @Override
            public void success(Object o) {
                AddressBook []book = (AddressBook [])o;
                updateList(book);
            }
        });
    }
    private void updateList(AddressBook []book)
    {
        addressbook = book;
        // A null filter sends setFilter down its grouping branch, which rebuilds the list from the
        // book just stored.
        setFilter(null);
    }
    public void setFilter(String filter)
    {
        // Any non-empty filter is searched on the server; null or "" rebuilds the grouped list
        // from the last downloaded book.
        if(filter!=null && filter.length()>0)
        {
            if(BeemApplication.Live)
                context.Crashlog(BeemApplication.CRASHLYTICS_ADDRESSBOOK_QUERY, filter);

            context.getBeemServerApi().searchAddressbook(filter, new ReturnBlock() {
                @Override
                public void success(Object o) {
                    AddressBook addressBook = (AddressBook)o;
                    // Change notifications are paused while rows are cleared and added, so the
                    // list gets one notifyDataSetChanged for the whole batch instead of one per
                    // row.
                    setNotifyOnChange(false);
                    clear();
                    if(addressBook!=null) {
                        // Search results get no header rows, and each user is marked as a
                        // non-header in case the same object was flagged before.
                        for(User user: addressBook.getUsers()) {
                            user.setIsHeader(false);
                            add(user);
                        }
                    }

                    setNotifyOnChange(true);
                    notifyDataSetChanged();
                    context.onEndSearch(getCount());
                }

                @Override
                public void failure(Error error) {
                    // On failure the current rows stay as they were, and the activity is told
                    // there are 0 results.
                    super.failure(error);
                    context.onEndSearch(0);
                }
            });


        }else {

            setNotifyOnChange(false);
            clear();

            // Until the download finishes, addressbook is null; it is treated as empty, so the
            // list clears and a count of 0 is reported.
            if( addressbook == null )
               addressbook = new AddressBook[0];

            for(AddressBook book: addressbook) {
                // offset records where this letter's users start, and the header is inserted there
                // afterwards so it lands above them. Example: letter A with 2 users ends with its
                // header at 0 and users at 1–2; a letter with no users gets no header; letter C
                // with 1 user has offset 3, its user goes to 3, and inserting the header at 3
                // moves the user to 4.
                int offset = getCount();
                int items = 0;
                for(User user: book.getUsers()) {
                    user.setIsHeader(false);
                    items++;
                    add(user);
                }
                if(items>0) {
                    User header = new User();
                    header.setIsHeader(true);
                    header.setSpecialHeader(book.getLetter());
                    insert(header, offset);
                }
            }

            setNotifyOnChange(true);
            notifyDataSetChanged();
            // The count passed on includes the header rows.
            context.onEndSearch(getCount());
        }
    }

    public void setImageFetcher(CircleImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
    }
}
