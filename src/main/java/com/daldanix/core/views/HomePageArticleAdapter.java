/*
 * Adapter that turns a list of Article objects into feed rows of two kinds: TopArticle instances
 * get a simple header/body cell, and all other articles get the full cell with image, avatar,
 * channel label, counters and vote controls. getItemViewType picks the kind, onCreateViewHolder
 * inflates the matching layout and onBindViewHolder fills it from the shared articlesList. That
 * list is replaced by setArticles, appended to by addArticles, and shrunk by the "ARTICLE_DELETED"
 * local broadcast, which only arrives between registerReceivers and unregisterReceivers. Taps flow
 * back through Delegate: vote taps call onItemVoted, other taps call onItemSelected, and binding
 * the last row calls onReachedEnd.
 */
package com.daldanix.core.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.daldanix.Def;
import com.daldanix.beem.R;
import com.daldanix.beem.model.darkside.Article;
import com.daldanix.beem.model.darkside.TopArticle;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.AppImageFetcher;
import com.daldanix.channels.Channel;
import com.daldanix.channels.ChannelManager;
import com.daldanix.core.BeemFont;
import com.daldanix.core.MainActivity;
import com.daldanix.core.json.Config;

import java.util.List;

public class HomePageArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setArticles or addArticles runs, and getItemCount reports 0 for null. The
     * caller's list object itself is stored, so the append in addArticles and the removal in the
     * receiver change that same list in place.
     */
    List<Article> articlesList;

    Context context;
    Delegate delegate;
    ViewHolder viewHolder;
    TopArticleViewHolder topViewHolder;

    /**
     * Removes at most one article: the first whose id matches case-insensitively. Returning right
     * after remove ends the for-each loop before its iterator moves on over the changed list. A
     * missing extra gives null, which equalsIgnoreCase never matches, so nothing is removed.
     */
    private BroadcastReceiver m_articleDeleted =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String article_id = intent.getStringExtra("article_id");
            for (Article article: articlesList) {
                if (article.getArticle_id().equalsIgnoreCase(article_id)) {
                    articlesList.remove(article);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    };

    public HomePageArticleAdapter(Context context, Delegate delegate, FragmentManager fragmentManager) {
        this.context = context;
        this.delegate = delegate;
    }

    /**
     * Uses the app-local broadcast manager, so only broadcasts sent in this process through that
     * manager reach m_articleDeleted. Each call to this should be paired with unregisterReceivers
     * on the same context.
     */
    public void registerReceivers()
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(m_articleDeleted, new IntentFilter("ARTICLE_DELETED"));
    }

    public void unregisterReceivers()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(m_articleDeleted);
    }

    /**
     * Replaces the whole list and redraws every row, so any scroll-driven paging restarts from
     * this list.
     */
    public void setArticles(List<Article> array) {
        articlesList = array;
        notifyDataSetChanged();
    }

    /**
     * With no list yet, the passed list becomes articlesList, and later appends go into that
     * object.
     */
    public void addArticles(List<Article> array) {
        if (articlesList == null) {
            articlesList = array;
        } else {
            articlesList.addAll(array);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns 2 for TopArticle and 1 for anything else. onCreateViewHolder and onBindViewHolder
     * both dispatch on this split.
     */
    public int getItemViewType(int position)
    {
        Article article = articlesList.get(position);

        if (article instanceof TopArticle)
            return 2;
        else
            return 1;
    }

    /**
     * Any view type other than 2 gets the full article cell.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stores the most recently created holder of each type.
        if (viewType == 2) {
            View v = LayoutInflater.from(context).inflate(R.layout.top_article_cell, parent, false);
            topViewHolder = new TopArticleViewHolder(v);
            return topViewHolder;
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.main_article_cell, parent, false);
            viewHolder = new ViewHolder(v);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {
        if (baseHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) baseHolder;
            final Article article = articlesList.get(position);
            // A null or empty heading is shown as "-".
            String title = "-";
            if (article.getHeading() != null && !article.getHeading().isEmpty())
                title = article.getHeading();
            holder.title.setText(title);
            // publish_timestamp is taken as seconds and scaled to milliseconds for DateFormat,
            // e.g. 1,000,000,000 becomes 1,000,000,000,000 ms. It is then shown in "dd MMM yyyy"
            // form.
            holder.date.setText(DateFormat.format("dd MMM yyyy", article.getPublish_timestamp().longValue() * 1000L));

            // In the smart-thumbnail mode, whether the image shows at all depends only on pic_url
            // being non-empty. Fresco first shows the low-res preview, then the first of thumbnail
            // or pic_url that loads. Passing the old controller lets a recycled view reuse its
            // controller.
            if (Config.USES_SMART_THUMBS) {
                String fallbackUrl = article.getPic_url();
                String thumbnailUrl = article.getSmartThumbnail(0, 0, true);
                String previewUrl = article.getSmartThumbnail(0, 0, false);

                if (fallbackUrl != null && fallbackUrl.length() > 0) {
                    holder.image.setVisibility(View.VISIBLE);

                    Uri previewUri = Uri.parse(previewUrl);
                    Uri thumbnailUri = Uri.parse(thumbnailUrl);
                    Uri fallbackUri = Uri.parse(fallbackUrl);
                    ImageRequest[] imageRequests = {
                            ImageRequest.fromUri(thumbnailUri),
                            ImageRequest.fromUri(fallbackUri)
                    };

                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setLowResImageRequest(ImageRequest.fromUri(previewUri))
                            .setFirstAvailableImageRequests(imageRequests)
                            .setOldController(holder.image.getController())
                            .build();
                    holder.image.setController(controller);

                } else {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                // Without smart thumbnails, one plain URL load is done, and the image view is
                // hidden when that link is null or empty.
                String image = article.getThumbImageLink();
                if (image != null && image.length() > 0) {

                    holder.image.setVisibility(View.VISIBLE);

                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(image)
                            .setOldController(holder.image.getController())
                            .build();
                    holder.image.setController(controller);
                } else {
                    holder.image.setVisibility(View.GONE);
                }
            }

            // The subtitle is cleared first so a recycled row does not keep a previous author; it
            // is set again only when an avatar URL exists.
            if (holder.subTitle!=null) {
                holder.subTitle.setText("");
            }

            String avatar_pic_uri = article.getPic_url();
            if (avatar_pic_uri!=null && !avatar_pic_uri.isEmpty()) {
                AppImageFetcher.getInstance().circleImageFetcher.loadImage(avatar_pic_uri, holder.avatar);
                holder.avatar.setVisibility(View.VISIBLE);
                if (holder.subTitle != null) {
                    holder.subTitle.setText(article.getAuthor());
                }
            } else {
                // Clearing the bitmap keeps a recycled row from showing the prior article's avatar
                // while hidden.
                holder.avatar.setVisibility(View.GONE);
                holder.avatar.setImageBitmap(null);
            }

            // channel_title is found by name and may be null. Its text shrinks from 11 to 8.8 when
            // the article has an author.
            if (holder.channel_title != null) {
                if (article.getAuthor() != null) {
                    holder.channel_title.setTextSize(8.8f);
                } else {
                    holder.channel_title.setTextSize(11.0f);
                }

                final String channel_id = article.getChannel_id();
                Channel channel = ChannelManager.getInstance().getChannel(channel_id);
                if (channel != null) {
                    holder.channel_title.setText(channel.getCategoryName());
                } else {
                    holder.channel_title.setText("");
                }
                // The listener captures channel_id for this bind. The cast needs the adapter's
                // context to be a MainActivity, or the tap throws ClassCastException.
                holder.channel_title.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((MainActivity)context).gotoChannel(channel_id);
                            }
                        }
                );
            }

            Number num_views = article.getCurrent_reading();
            Number num_comments = article.getComment_count();
            Number num_likes = article.getSentiment_rating();

            // Counts below 2 show "-"; e.g. 1 shows "-", while 5 shows "5" followed by the
            // upper-cased views string.
            if (num_views.intValue() < 2) {
                if (holder.view_count_text != null) {
                    holder.view_count_text.setText("-");
                }
            } else {

                if (holder.view_count_text != null) {
                    String label = context.getString(R.string.views).toUpperCase();
                    holder.view_count_text.setText(num_views + " " + label);
                }
            }

            if (article.getHas_voted()) {
                holder.upvote.setTextColor(AppSettings.getSentimentPositiveColor().intValue());
            } else {
                holder.upvote.setTextColor(Color.DKGRAY);
            }

            // Zero or negative likes show a single space rather than an empty string.
            if (num_likes.intValue() > 0) {
                holder.likeTextView.setText(num_likes.toString());
            } else {
                holder.likeTextView.setText(" ");
            }

            if (num_comments.intValue() > 0) {
                holder.commentTextView.setText(num_comments.toString());
                holder.commentTextView.setVisibility(View.VISIBLE);
                holder.iconComment.setVisibility(View.VISIBLE);
            } else {
                holder.commentTextView.setText("");
                holder.commentTextView.setVisibility(View.VISIBLE);
                holder.iconComment.setVisibility(View.VISIBLE);
            }

            // onClick hides the vote controls and shows the spinner. Only a rebind of this row
            // puts them back, so the row must be notified after a vote for the spinner to go away.
            holder.spinner.setVisibility(View.GONE);
            holder.upvote.setVisibility(View.VISIBLE);
            holder.likeTextView.setVisibility(View.VISIBLE);

            // Fires on every bind of the last position, not once, so rebinding or scrolling back
            // to the end calls onReachedEnd again.
            if (position==articlesList.size()-1) {
                delegate.onReachedEnd();
            }
        } else if (baseHolder instanceof TopArticleViewHolder) {
            TopArticleViewHolder holder = (TopArticleViewHolder)baseHolder;

            // The cast is sound because this holder type is only created for view type 2, which
            // getItemViewType gives only to TopArticle.
            TopArticle article = (TopArticle)articlesList.get(position);

            holder.header.setText(article.getHeading());
            holder.body.setText(article.getBody());
        }
    }

    @Override
    public int getItemCount() {
        return articlesList==null ? 0 : articlesList.size();
    }

    /**
     * Both helpers read the article at the holder's current adapter position, so they forward
     * whatever article sits there at click time.
     */
    private void selectItem(int position, ImageView image)
    {
        delegate.onItemSelected(articlesList.get(position), position, image);
    }

    private void upvoteItem(int position)
    {
        delegate.onItemVoted(articlesList.get(position), position);
    }

    /**
     * Callbacks the adapter owner implements. Indices are adapter positions in articlesList.
     */
    public interface Delegate {
        void onItemVoted(Article article, int article_index);
        void onItemSelected(Article article, int article_index, ImageView view);
        void onReachedEnd();
    }


    /**
     * The row, the upvote text, its larger hit target and the like counter all share this one
     * listener, and onClick tells them apart by view identity.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView avatar;
        public TextView title;
        public TextView subTitle;
        public TextView channel_title;
        public TextView date;
        public SimpleDraweeView image;
        public TextView upvote;
        public View upvote_hit_target;
        public TextView likeTextView;
        public ProgressBar spinner;
        public TextView view_count_text;
        public TextView iconComment;
        public TextView commentTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            avatar = itemView.findViewById(R.id.avatar);
            title = itemView.findViewById(androidx.media.R.id.title);
            subTitle = itemView.findViewById(R.id.subtitle);
            // These two views are looked up by resource name at runtime, so a layout without them
            // leaves the field null; bind code checks for that.
            channel_title = findViewByString(context, itemView, "channel_title");
            date = itemView.findViewById(R.id.publishing_date);
            image = itemView.findViewById(R.id.image);
            upvote = itemView.findViewById(R.id.upvote);
            upvote_hit_target = itemView.findViewById(R.id.upvote_hit_target);
            likeTextView = itemView.findViewById(R.id.tv_like);
            spinner = itemView.findViewById(R.id.upvote_spinner);
            view_count_text = findViewByString(context, itemView, "view_count_text");
            iconComment = itemView.findViewById(R.id.icon_comment);
            commentTextView = itemView.findViewById(R.id.label_comment);
            TextView iconShare = itemView.findViewById(R.id.icon_shares);

            commentTextView.setText(R.string.feed_labels_comment);

            upvote.setOnClickListener(this);
            upvote_hit_target.setOnClickListener(this);
            likeTextView.setOnClickListener(this);

            upvote.setTypeface(BeemFont.INSTANCE.fontello());
            iconComment.setTypeface(BeemFont.INSTANCE.fontello());
            iconShare.setTypeface(BeemFont.INSTANCE.fontello());

            if (Def.ARTICLE_CELL_SHOULD_BE_SQUARE) {
                // The cast requires the image's parent to be a LinearLayout. In square mode, the
                // image height equals the screen width in pixels.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                params.height = context.getResources().getDisplayMetrics().widthPixels;
                image.setLayoutParams(params);
            } else {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                LinearLayout.LayoutParams params
                        = (LinearLayout.LayoutParams) image.getLayoutParams();
                // 16:9 height less 2dp; e.g. width 1080 px at density 3 gives 1080/1.7778 = 607.5,
                // minus 6 = 601.5, cast to 601.
                params.height = (int)((float) metrics.widthPixels/(16/9.0f) - 2.0f*metrics.density);
                image.setLayoutParams(params);
            }
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row was removed or its layout is pending, so there is no
            // article to report.
            if (getAdapterPosition()==RecyclerView.NO_POSITION) return;

            // A vote tap shows the spinner and hides the vote and like views until the row is
            // bound again.
            if (view==upvote||view==likeTextView||view==upvote_hit_target) {
                spinner.setVisibility(View.VISIBLE);
                upvote.setVisibility(View.INVISIBLE);
                likeTextView.setVisibility(View.INVISIBLE);
                upvoteItem(getAdapterPosition());
            } else {
                selectItem(getAdapterPosition(), image);
            }
        }

        /**
         * getIdentifier returns 0 when no id of that name exists in the app package, giving null.
         * The result is an unchecked cast to whatever T the caller assigns.
         */
        public <T extends View> T findViewByString(Context context, View view, String name) {
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            if (id != 0) {
                return (T) view.findViewById(id);
            } else {
                return null;
            }
        }
    }
    /**
     * The whole cell is the only click target, and selection passes a null image view to the
     * delegate.
     */
    public class TopArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView header;
        TextView body;

        public TopArticleViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            header = itemView.findViewById(R.id.header);
            body = itemView.findViewById(R.id.body);
        }

        @Override
        public void onClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            selectItem(getAdapterPosition(), null);
        }
    }
}
