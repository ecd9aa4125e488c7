/*
 * Shows a list of profile buttons, each a row with a title, an icon glyph, an optional image and
 * an optional bottom border that marks the end of a section. Rows are inflated from
 * profile_button_cell. A tap goes from the row's ViewHolder through selectItem to the Delegate,
 * which receives the button and its position. The ProfileButton list is held by reference, so
 * changes to it need the usual RecyclerView notifications.
 */
package com.daldanix.core.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldanix.beem.R;

import java.util.ArrayList;

public class ProfileButtonAdapter extends RecyclerView.Adapter<ProfileButtonAdapter.ViewHolder> {

    public interface Delegate {
        void onItemSelected(ProfileButton button, int position);
    }

    /**
     * titleId and iconId are string resource ids for the title text and for the glyph shown in the
     * icon font; iconImageId is a drawable id, where 0, as left by the two-argument constructor,
     * means no image.
     */
    public static class ProfileButton {
        public int titleId;
        int iconId;
        int iconImageId;
        boolean endsSection = false;

        public ProfileButton(int iconId, int titleId) {
            this.titleId = titleId;
            this.iconId = iconId;
        }

        public ProfileButton(int iconId, int titleId, int iconImageId, boolean ends) {
            this.titleId = titleId;
            this.iconId = iconId;
            this.iconImageId = iconImageId;
            this.endsSection = ends;
        }
    }

    private ArrayList<ProfileButton> values;
    private Delegate delegate;
    private Context context;

    public ProfileButtonAdapter(Context context, Delegate delegate, ArrayList<ProfileButton> values) {
        this.delegate = delegate;
        this.values = values;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(this.context).inflate(R.layout.profile_button_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ProfileButton link = this.values.get(position);
        if (holder.title != null) holder.title.setText(link.titleId);
        if (holder.icon != null) holder.icon.setText(link.iconId);

        if (holder.icon_image != null && link.iconImageId != 0) {
            holder.icon_image.setImageDrawable(context.getResources().getDrawable(link.iconImageId));
        }

        if (holder.bottom_border_view != null) {
            // Visibility is set both ways on every bind, because holders are reused across rows.
            holder.bottom_border_view.setVisibility(link.endsSection ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return this.values.size();
    }

    private void selectItem(int position) {
        // The delegate must be non-null; it receives the button object itself along with its
        // position.
        this.delegate.onItemSelected(this.values.get(position), position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView icon;
        Typeface icons;
        public View bottom_border_view;
        public ImageView icon_image;

        ViewHolder(View view) {
            super(view);
            // The icon font is loaded from the assets for each new holder and applied to the icon
            // view, which the layout must contain, because it is used without a null check.
            this.icons = Typeface.createFromAsset(view.getContext().getAssets(), "fontello.ttf");
            view.setOnClickListener(this);

            this.title = (TextView)view.findViewById(androidx.media.R.id.title);
            this.icon = (TextView)view.findViewById(androidx.media.R.id.icon);
            this.icon.setTypeface(this.icons);
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION when the row has been removed or the adapter's data is
            // changing, and the click is ignored then.
            if (this.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            ProfileButtonAdapter.this.selectItem(this.getAdapterPosition());
        }
    }
}
