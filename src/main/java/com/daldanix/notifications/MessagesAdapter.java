/*
 * Shows notification messages in a RecyclerView and passes row actions to a Delegate. The
 * constructor builds a coloured and a grey tint of each message icon. Binding picks one of them by
 * the message's notification_type and read flag, and dims read rows. Each ViewHolder sets its
 * delete, mark and row tap listeners once. On a click it reads the current adapter position and
 * routes to deleteItem, markItem or tapItem, which look up the Message and call the Delegate. Only
 * deletion changes the list here; other changes reach the adapter through setMessages.
 */
package com.daldanix.notifications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daldanix.beem.R;
import com.daldanix.beem.model.darkside.Message;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.core.BeemFont;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {
    /**
     * The caller's list is held by reference, not copied, so deleteItem removes from the caller's
     * own object. It may be null, which getItemCount treats as an empty list.
     */
    private ArrayList<Message> messages;
    private Delegate delegate;

    /**
     * Holds two tinted drawables per icon, coloured then grey, in constructor order, so the pair
     * for type n sits at indexes 2n and 2n+1.
     */
    private ArrayList<Drawable> icons;

    MessagesAdapter(ArrayList<Message> messages, Delegate delegate, Context context) {
        this.messages = messages;
        this.delegate = delegate;

        // Vector icons (colour them here)
        icons = new ArrayList<>();
        // The order of these calls sets which index each notification_type maps to. Inserting or
        // reordering an icon shifts every later type.
        addIcon(context, R.drawable.ui_icon_message_article);  // Article
        addIcon(context, R.drawable.ui_icon_message_comment);  // Comment
        addIcon(context, R.drawable.ui_icon_message_like);     // Like
        addIcon(context, R.drawable.ui_icon_message_mention);  // Mention
        addIcon(context, R.drawable.ui_icon_message_news);     // News
        addIcon(context, R.drawable.ui_icon_message_alert);    // Alert
    }

    /**
     * Loads the drawable twice and mutates each copy, so the two colour filters don't land on one
     * shared drawable state. A null load adds nothing for that tint.
     */
    private void addIcon (Context context, int drawableId) {
        Drawable drawable_on, drawable_off;
        drawable_on = ContextCompat.getDrawable(context, drawableId);
        if (drawable_on != null) {
            drawable_on = drawable_on.mutate();
            drawable_on.setColorFilter(AppSettings.getSentimentPositiveColor(), PorterDuff.Mode.SRC_ATOP);
            icons.add(drawable_on);
        }

        drawable_off = ContextCompat.getDrawable(context, drawableId);
        if (drawable_off != null) {
            drawable_off = drawable_off.mutate();
            drawable_off.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            icons.add(drawable_off);
        }
    }

    /**
     * Replaces the whole list and redraws every row, since no finer change notice is given.
     */
    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View messagesView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messages_row, parent, false);

        ViewHolder vh = new ViewHolder(messagesView);
        TextView message_date = messagesView.findViewById(R.id.message_date);
        // The date colour is the same for every row, so it is set once when the view is created
        // rather than on each bind.
        message_date.setTextColor(AppSettings.getSentimentPositiveColor());

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView message_date = holder.itemView.findViewById(R.id.message_date);
        TextView message_text = holder.itemView.findViewById(R.id.message_text);
        TextView mark_button = holder.itemView.findViewById(R.id.mark_button);
        ImageView message_icon = holder.itemView.findViewById(R.id.message_icon);

        message_date.setTypeface(BeemFont.INSTANCE.helveticaNeueLightTypeface());
        message_text.setTypeface(BeemFont.INSTANCE.helveticaNeueLightTypeface());

        Message message = messages.get(position);
        message_text.setText(message.getMessage());
        // Any non-zero read value counts as read. Both branches set alpha because a recycled view
        // keeps the alpha of the last row it showed.
        if (message.getRead() != 0) {
            message_text.setAlpha(0.39f);
            message_date.setAlpha(0.39f);
        } else {
            message_text.setAlpha(1.0f);
            message_date.setAlpha(1.0f);
        }
        mark_button.setText(message.getRead() != 0 ? "Mark as unread" : "Mark as read");
        // The more indicator shows only for messages tied to an article; an article id of 0 means
        // none.
        holder.message_more.setVisibility(message.getArticle_id() == 0 ? View.GONE : View.VISIBLE);

        // Icon
        if (message.notification_type != null) {
            // Icons alternate: coloured (unread), grey (read), coloured, grey...
            int icon_index = message.notification_type * 2;
            // Example: notification_type 2 gives index 4, the coloured Like icon; when read it
            // becomes 5, the grey Like icon.
            if (message.getRead() != 0) {
                icon_index++;
            }
            message_icon.setVisibility(View.VISIBLE);
            message_icon.setImageDrawable(icons.get(icon_index));
        } else {
            // Visibility is set in both branches because a recycled view may have been hidden or
            // shown by an earlier row.
            message_icon.setVisibility(View.GONE);
        }

        // Date formatting
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

        // The timestamp is in seconds; multiplying by 1000 gives the milliseconds that Date
        // expects.
        Date date = new Date(message.getTimestamp() * 1000);

        message_date.setText(sdf.format(date));
    }

    /**
     * Removes the row from the list first, then tells RecyclerView. The range change rebinds the
     * rows that moved up. Example: with 5 items, removing position 1 leaves 4, and positions 1 to
     * 3 are rebound. The delegate hears of the deletion last and gets the removed Message.
     */
    private void deleteItem(int position) {
        Message message = messages.remove(position);

        try {
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, messages.size() - position);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        delegate.OnDeleteItem(message);
    }

    /**
     * Only passes the Message on and does not change its read state. The row changes only once new
     * data reaches the adapter, for example through setMessages.
     */
    private void markItem(int position) {
        Message message = messages.get(position);
        delegate.OnMarkItem(message);
    }

    private void tapItem(int position) {
        Message message = messages.get(position);
        delegate.OnTapItem(message);
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    public interface Delegate {
        void OnDeleteItem(Message message);
        void OnMarkItem(Message message);
        void OnTapItem(Message message);
    }

    /**
     * Finds its views and sets click listeners once, in the constructor. The listeners read
     * getAdapterPosition at click time because the position from binding goes stale after a
     * deletion above the row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private View delete_button;
        private View mark_button;
        private TextView message_more;

        ViewHolder(View root) {
            super(root);
            // Row taps come from this inner layout, not from the whole item view.
            this.root = root.findViewById(R.id.linearLayout);
            delete_button = root.findViewById(R.id.delete_button);
            mark_button = root.findViewById(R.id.mark_button);
            message_more = root.findViewById(R.id.message_more);
            message_more.setTypeface(BeemFont.INSTANCE.fontello());

            setupButtons();
            tapNotification();
        }

        private void setupButtons() {
            delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;  // getAdapterPosition() is RecyclerView.NO_POSITION if item has been removed
                    }
                    deleteItem(getAdapterPosition());
                }
            });
            mark_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;  // getAdapterPosition() is RecyclerView.NO_POSITION if item has been removed
                    }
                    markItem(getAdapterPosition());
                }
            });
        }

        private void tapNotification() {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;  // getAdapterPosition() is RecyclerView.NO_POSITION if item has been removed
                    }
                    tapItem(getAdapterPosition());
                }
            });
        }
    }
}
