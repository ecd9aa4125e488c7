/*
 * Text field that turns '@' words into user mentions. Putting the caret on a word beginning with
 * '@' starts a lookup, and the results fill the horizontal list passed to setList. Tapping a
 * result replaces the word with the user's name, which carries a colored MentionStyle span.
 * Lookups wait one second, so only the last query typed in that time is sent. Answers are cached
 * until 30 seconds after the latest lookup request. Selection and deletion handling keep mentions
 * whole, and getTextWithParsedUsers and setTextWithMentions convert between spans and the
 * [[uid:...,txt:"..."]] text form.
 */
package com.daldanix.core.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldanix.base.BaseUser;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.R;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.model.darkside.User;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.CircleImageFetcher;
import com.daldanix.beem.utils.ImageCache;

import java.util.HashMap;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionableTextView extends EditText
{
	public MentionableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prime();
	}
	
	public MentionableTextView(Context context) {
		super(context);
		prime();
	}
	
	public MentionableTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		prime();
	}

	/**
	 * Builds the image fetcher on first use and reuses it afterwards; the context must be an
	 * AbstractActivity, because the cache is attached through its fragment manager.
	 */
	CircleImageFetcher getImageFetcher()
	{
		if (imageFetcher != null) {
			return imageFetcher;
		}
		final AbstractActivity act = (AbstractActivity)getContext();
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(act, "a-b-images-cache");
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
		imageFetcher = new CircleImageFetcher(act, 100);
		imageFetcher.addImageCache(act.getSupportFragmentManager(), cacheParams);
		imageFetcher.setImageFadeIn(false);
		
		return imageFetcher;
	}
	CircleImageFetcher imageFetcher;
	
	// Get current word at character index
	CharSequence wordAt(int index)
	{
		final Editable text = getText();
		// Any character at or below 0x20 (space, tab, newline and other control characters) bounds
		// the word: for "hi @jo" and index 6 the scans give start 3 and end 6, so "@jo" is
		// returned; with boundaries on both sides of the index the range is empty and null is
		// returned.
		int start = index;
		while (start > 0 && text.charAt(start - 1) > (char)0x20) start--;
		int end = index;
		while (end < text.length() && text.charAt(end) > (char)0x20) end++;
		if (start == end) return null;
		// The result is a String, so a query cut from it compares by content when used as a cache
		// key.
		return text.subSequence(start, end).toString();
	}
	
	/**
	 * Replaces the whole word around index, found the same way as in wordAt, with the user's name
	 * plus a trailing space, then colors only the name; INCLUSIVE_EXCLUSIVE keeps text typed right
	 * after the name out of the span.
	 */
	public void setUserAt(int index, BaseUser user)
	{
		final Editable text = getText();
		int start = index;
		while (start > 0 && text.charAt(start - 1) > (char)0x20) start--;
		int end = index;
		while (end < text.length() && text.charAt(end) > (char)0x20) end++;
		String name = user.getBaseName();
		String oldText = TextUtils.substring(text, start, end);
		// Composing text is cleared and the old word is recorded with the key listener, as for an
		// autotext replacement, before the buffer is edited.
		clearComposingText();
		QwertyKeyListener.markAsReplaced(text, start, end, oldText);
		text.replace(start, end, name + " ");
		// For "hi @jo" and a user named "Jon", the text becomes "hi Jon " and the span covers
		// offsets 3 to 6.
		text.setSpan(new MentionStyle(user), start, start + name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	}
	
	// Drops the mention span at the edit position when text is deleted
	@Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		
		// Only deletions, where more characters were removed than added, drop spans; a mention
		// touching the edit offset loses its span and stays as plain text.
		if (lengthBefore > lengthAfter)
		{
			Editable editable = this.getText();
			MentionStyle[] sl = editable.getSpans(start, start, MentionStyle.class);
			for (int i = 0; i < sl.length; ++i) {
				editable.removeSpan(sl[i]);
			}
		}
    }
	
	// This watches out for when user selects a string with this MentionableTextView
	@Override
    protected void onSelectionChanged(int startSelection, int endSelection)
    {
		// Note: MentionStyle is an inner class of this class
		Editable editable = this.getText();
		// A caret inside a mention selects the whole mention, so a mention is edited as a unit; a
		// caret at either end of it stays a caret. Outside a mention, a word starting with "@"
		// triggers completion using the text after "@".
		if (startSelection == endSelection && editable.length() > 0)
		{
			MentionStyle[] sl = editable.getSpans(startSelection, endSelection, MentionStyle.class);
			// Only the first span found is checked, and only a caret strictly inside it is
			// widened; setSelection calls back into this method with a range, which the else
			// branch handles.
			if (sl.length > 0 && editable.getSpanStart(sl[0]) < startSelection && startSelection < editable.getSpanEnd(sl[0]))
			{
				MentionStyle sp = sl[0];
				startSelection = editable.getSpanStart(sp);
				endSelection = editable.getSpanEnd(sp);
				this.setSelection(startSelection, endSelection);
			}
			else
			{
				CharSequence word = this.wordAt(startSelection);
				// A bare "@" passes an empty query, which showList ignores, so the list keeps its
				// current state.
				if (word != null && word.charAt(0) == '@') {
					this.showList(word.subSequence(1, word.length()));
				}
				else {
					this.hideList();
				}
			}
		}
		else
		{
			// For a range, each end that falls inside a mention is pushed out to that mention's
			// edge: with a mention at 4 to 9 and a selection of 6 to 12, offset 7 lies inside it
			// so the start becomes 4, while offset 11 does not, so the end stays 12.
			MentionStyle[] sl;
			sl = editable.getSpans(startSelection + 1, startSelection + 1, MentionStyle.class);
			int start = (sl.length > 0) ? editable.getSpanStart(sl[0]) : startSelection;
			sl = editable.getSpans(endSelection - 1, endSelection - 1, MentionStyle.class);
			int end = (sl.length > 0) ? editable.getSpanEnd(sl[0]) : endSelection;
			// The selection is reset only when it changed, so the nested call that setSelection
			// triggers sees an already widened range and stops there.
			if (endSelection != end || startSelection != start)
			{
				this.setSelection(start, end);
				startSelection = start;
				endSelection = end;
			}
			this.hideList();
		}
		
		super.onSelectionChanged(startSelection, endSelection);
    }
	
	private void prime()
	{
	}

	// A lookup still waiting for its delay is dropped with the view, so it cannot run on a closed
	// screen.
	@Override
	protected void onDetachedFromWindow()
	{
		if (this.lookupUsersHandler != null && this.lookupUsers != null) {
			this.lookupUsersHandler.removeCallbacks(this.lookupUsers);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Must be called before suggestions can appear, because hideList and showList do nothing while
	 * the list is unset; the spinner is tinted through a tint list from Lollipop on, and through a
	 * color filter on its drawable before that.
	 */
	public void setList(RecyclerView usersList, ProgressBar spinner)
	{
		this.listUsers = usersList;
		this.listSpinner = spinner;

		final int tintColor = AppSettings.getSentimentPositiveColor();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final ColorStateList stateList = ColorStateList.valueOf(tintColor);
			this.listSpinner.setIndeterminateTintList(stateList);
		}
		else if (this.listSpinner.getIndeterminateDrawable() != null) {
			this.listSpinner.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	private RecyclerView listUsers;
	private ProgressBar listSpinner;
	
	void hideList()
	{
		if (this.listUsers == null) return;
		this.listUsers.setVisibility(View.GONE);
		this.listSpinner.setVisibility(View.GONE);
	}
	
	// show possible completions after '@'
	void showList(CharSequence word)
	{
		if (this.listUsers == null) return;
		// An empty query starts no lookup.
		if (word.length() <= 0) return;
		this.fetchUsers(word);
	}
	
	/**
	 * Get the caret position, at the top (baseline plus ascent) or the bottom of its line,
	 * adjusted for the scroll of an enclosing ScrollView
	 */
	Point getCaretPosition(boolean baseline)
	{
		// Needs a laid-out view with a non-null getLayout, and a grandparent; with baseline true
		// the line ascent, which is negative, is added, so baseline 40 and ascent -30 give y 10,
		// the top of the text, and otherwise the line bottom is used.
		final int caretOffset = this.getSelectionStart();
		final Layout layout = this.getLayout();
		int line = layout.getLineForOffset(caretOffset);
		int baseLine = baseline ? layout.getLineBaseline(line) : layout.getLineBottom(line);
		int lineAscent = layout.getLineAscent(line);
		final float selectPointX = layout.getPrimaryHorizontal(caretOffset);
		float selectPointY = ((float)baseLine) + (baseline ? lineAscent : 0);

		// Scroll is subtracted only when the ScrollView is exactly two levels up.
		final ViewParent grandparent = this.getParent().getParent();
		if (grandparent instanceof ScrollView) {
			selectPointY -= ((ScrollView)grandparent).getScrollY();
		}
		return new Point((int)selectPointX, (int)selectPointY);
	}
	
	private void fetchUsers(final CharSequence name)
	{
		// The query is stored first so onUsersFetched can tell whether an answer is still current.
		this.query = name;
		this.listUsers.setVisibility(View.VISIBLE);
		this.listUsers.requestLayout();
		this.listSpinner.setVisibility(View.VISIBLE);
		this.listSpinner.requestLayout();
		
		// Each request restarts a 30 second timer that replaces the cache with an empty map, so
		// cached answers last 30 seconds after the most recent request.
		if (this.clearCacheHandler != null && this.clearCache != null) {
			this.clearCacheHandler.removeCallbacks(this.clearCache);
		}
		this.clearCache = new Runnable() {
			@Override
			public void run() {
				MentionableTextView.this.cache = new HashMap<>();
				MentionableTextView.this.clearCacheHandler = null;
				MentionableTextView.this.clearCache = null;
			}
		};
		// new Handler() binds to the calling thread's looper, so both timers run on the thread
		// that calls fetchUsers.
		this.clearCacheHandler = new Handler();
		this.clearCacheHandler.postDelayed(this.clearCache, 30000);
		
		// check cache..
		final BaseUser[] cacheUsers = this.cache == null ? null : this.cache.get(name);
		// A cached answer is shown at once and any pending network lookup is cancelled, so the
		// delayed lookup for an older query never starts.
		if (cacheUsers != null)
		{
			if (this.lookupUsersHandler != null && this.lookupUsers != null) {
				this.lookupUsersHandler.removeCallbacks(this.lookupUsers);
			}
			this.lookupUsersHandler = null;
			this.lookupUsers = null;
			this.setUsers(cacheUsers);
			return;
		}
		
		// The pending lookup is replaced, so typing "@jo" and then "@joh" within one second sends
		// only "joh".
		if (this.lookupUsersHandler != null && this.lookupUsers != null) {
			this.lookupUsersHandler.removeCallbacks(this.lookupUsers);
		}
		this.lookupUsers = new Runnable() {
			@Override
			public void run() {
				MentionableTextView.this.lookupUsersHandler = null;
				MentionableTextView.this.lookupUsers = null;
				// The context must be an AbstractActivity, which supplies the server API; the
				// response arrives as a List of BaseUser.
				AbstractActivity act = (AbstractActivity)getContext();
				act.getBeemServerApi().fetchUsers(name, new ReturnBlock()
				{
					@SuppressWarnings("unchecked")
					@Override
					public void success(Object response)
					{
						List<BaseUser> list = (List<BaseUser>)response;
						MentionableTextView.this.onUsersFetched(list, name);
					}
				});
			}
		};
		this.lookupUsersHandler = new Handler();
	    this.lookupUsersHandler.postDelayed(this.lookupUsers, 1000);
	}
	
	/**
	 * Answers keyed by query; null until the first answer arrives, and replaced by an empty map
	 * when the clear timer fires.
	 */
	HashMap<CharSequence, BaseUser[]> cache;
	// the latest query; an answer to an older one is only cached
	CharSequence query;
	Handler clearCacheHandler;
	Runnable clearCache;
	Handler lookupUsersHandler;
	Runnable lookupUsers;
	
	private void onUsersFetched(List<BaseUser> list, CharSequence name)
	{
		// A null list counts as a failed lookup: a dialog names the query and nothing is cached,
		// so the same query is asked again next time.
		if (list == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.error)
					.setMessage("There was a problem loading users with a name containing '" + name + "'")
					.setPositiveButton(R.string.ok, null);
			builder.show();
			
			return;
		}
		
		
		BaseUser[] users = list.toArray(new BaseUser[list.size()]);
		// Every answer is cached, but only the one matching the latest query reaches the list, so
		// an answer for "jo" that arrives after "joh" was typed is not shown.
		if (name.equals(this.query)) this.setUsers(users);
		if (this.cache == null) this.cache = new HashMap<CharSequence, BaseUser[]>();
		this.cache.put(name, users);
	}
	
	BaseUser[] users;
	/**
	 * Each result set gets a new adapter, and the spinner shown by fetchUsers is hidden here.
	 */
	private void setUsers(BaseUser[] users)
	{
		this.users = users;
		MentionArrayAdapterHorizontal adp = new MentionArrayAdapterHorizontal(getContext(), this.users);
		this.listUsers.setAdapter(adp);
		this.listSpinner.setVisibility(View.GONE);
	}
	
	/**
	 * Rewrites each mention whose user is a User into the [[uid:id,txt:"name"]] form that
	 * setTextWithMentions parses, empties the field, and returns the rewritten text; other
	 * mentions remain as their plain name.
	 */
	public String getTextWithParsedUsers()
	{
		final Editable buffer = this.getText();
		this.setText(null);
		
		for (MentionStyle sp : buffer.getSpans(0, buffer.length(), MentionStyle.class))
		{
			// Span bounds are read for each span in turn, after earlier replacements have changed
			// the text, because the buffer moves span offsets along with its edits.
			final int start = buffer.getSpanStart(sp);
			final int end = buffer.getSpanEnd(sp);
			final BaseUser user = sp.m_user;
			
			if (!(user instanceof User)) continue;
			
			String alias = "[[uid:" + user.getBaseId() + ",txt:\"" + user.getBaseName() + "\"]]";
			buffer.replace(start, end, alias);
		}
		
		return buffer.toString();
	}
	
	public void removeHashtag(CharSequence hashtag)
	{
		// Working on a String drops all spans, including mentions. A longer hashtag that starts
		// with this one stays. Only one round of double spaces is collapsed.
		String str = this.getText().toString();
		String tag = ("#" + hashtag);
		// For "#fun #funny" and hashtag "fun", the lookahead skips the "#fun" inside "#funny",
		// giving " #funny", which trim turns into "#funny".
		str = str.replaceAll(Pattern.quote(tag) + "(?!\\w)", "");
		// remove double spaces ...
		str = str.replace("  ", " ");
		str = str.trim();
		this.setText(str);
	}
	
	/**
	 * Each [[key:digits,key:"name"]] token becomes the bare name with a MentionStyle span holding
	 * a new User with that id and name; hashtags and the text between matches are copied
	 * unchanged, and the caret moves to the end.
	 */
	public void setTextWithMentions(CharSequence text)
	{
		// eg. [[uid:12345,txt:"Sample User"]]
		Matcher matcher = Pattern.compile(
				"(" +
				"\\[\\s?\\[\\s?(\\w+)\\s?\\s?:\\s?\\s?(\\d+)\\s?,\\s?(\\w+)\\s?\\s?:\\s?\\s?\\\"(.+?)\\\"\\s?\\]\\s?\\]" +
				"|" +
				"((?<=[\\s>]|^)#(\\w*[A-Za-z_]+\\w*))" +
				")"
				).matcher(text);
		
		// Group 3 is the digit id and group 5 the quoted name; group 6 is the whole "#tag", which
		// must follow whitespace, '>' or the start and contain a letter or underscore, so "#123"
		// is not matched.
		int ptr = 0;
		SpannableStringBuilder bui = new SpannableStringBuilder();
		while (matcher.find())
		{
			MatchResult mr = matcher.toMatchResult();
			String id = mr.group(3);
			String name = mr.group(5);
			String hash = mr.group(6);
			if (id != null && name != null)
			{
				User user = new User();
				user.setBaseId(id);
				user.setBaseName(name);
				
				bui.append(text.subSequence(ptr, mr.start()));
				
				// For "Hi [[uid:12345,txt:"Sample User"]]" the builder holds "Hi Sample User", and
				// the span covers offsets 3 to 14.
				int start = bui.length();
				bui.append(name);
				bui.setSpan(new MentionStyle(user), start, start + name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			else if (hash != null)
			{
				bui.append(text.subSequence(ptr, mr.start()));
				
				bui.append(hash);
			}
			// ptr marks the end of the last match, so each stretch of text between matches is
			// copied exactly once.
			ptr = mr.end();
		}
		bui.append(text.subSequence(ptr, text.length()));
		
		this.setText(bui);
		this.setSelection(bui.length());
	}
	
	/**
	 * Colors a mention and carries its user; its class is how the other methods pick mentions out
	 * of the buffer's spans.
	 */
	private class MentionStyle extends ForegroundColorSpan {
		private BaseUser m_user;
		public MentionStyle(BaseUser user) {
			super(AppSettings.getSentimentPositiveColor());
			m_user = user;
		}
	}
	
	/**
	 * List adapter that inflates a fresh mentions row for each position, showing name and job
	 * title; the avatar comes through the shared image fetcher or, without a URL, a tinted
	 * placeholder.
	 */
	public class MentionArrayAdapterVertical extends ArrayAdapter<BaseUser>
	{
		private final Context context;
		private final BaseUser[] values;

		public MentionArrayAdapterVertical(Context context, BaseUser[] values)
		{
			super(context, R.layout.network_row, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.mentions_row, parent, false);
			TextView titleView = (TextView)rowView.findViewById(R.id.mentions_row_title);
			TextView subtitleView = (TextView)rowView.findViewById(R.id.mentions_row_subtitle);
			ImageView imageView = (ImageView)rowView.findViewById(R.id.mentions_row_icon);

			BaseUser value = values[position];
			titleView.setText(value.getBaseName());
			subtitleView.setText(value.getBaseJobTitle());

			String imageUrl = value.getBaseAvatarUrl();
			if (imageUrl != null && imageUrl.length() > 0) {
				getImageFetcher().loadImage(imageUrl, imageView);
			} else {
				Drawable drawable = getResources().getDrawable(R.drawable.addressbook_no_photo);
				int tintColor = AppSettings.getSentimentPositiveColor();
				drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.DST_ATOP));
				imageView.setImageDrawable(drawable);
			}

			return rowView;
		}
	}
	
	/**
	 * Feeds the horizontal suggestion list given to setList; tapping a user replaces the word at
	 * the caret through setUserAt.
	 */
	public class MentionArrayAdapterHorizontal extends RecyclerView.Adapter<MentionArrayAdapterHorizontal.ViewHolder>
	{
		private final Context context;
		private final BaseUser[] values;
		
		public MentionArrayAdapterHorizontal(Context context, BaseUser[] values)
		{
			this.context = context;
			this.values = values;
		}
		
		// Create new views (invoked by the layout manager)
		@Override
		public MentionArrayAdapterHorizontal.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = LayoutInflater.from(context).inflate(R.layout.mention_row, parent, false);
			return new MentionArrayAdapterHorizontal.ViewHolder(view);
		}
		
		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(MentionArrayAdapterHorizontal.ViewHolder holder, int position) {
			final BaseUser user = values[position];
			holder.mention_row_title.setText(String.format("@%s", user.getBaseName()));
			holder.mention_row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The caret is read at tap time, so the word replaced is the one the caret is
					// on at that moment.
					MentionableTextView.this.setUserAt(MentionableTextView.this.getSelectionStart(), user);
				}
			});
		}
		
		
		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return values.length;
		}
		
		class ViewHolder extends RecyclerView.ViewHolder {
			public View mention_row;
			public TextView mention_row_title;
			
			ViewHolder(View mention_row) {
				super(mention_row);
				this.mention_row = mention_row;
				this.mention_row_title = (TextView)mention_row.findViewById(R.id.mention_row_title);
			}
		}
	}
}
