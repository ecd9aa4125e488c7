/*
 * Holds one article's full body and its comment threads, filled by initWithDict from a decoded
 * map. initWithDict reads required and optional fields through the BaseDataObject helpers, maps
 * comments_enabled onto the showComments and showCommentBox flags, and stops early if
 * ReturnSelfOnError reports errors. Otherwise it builds the paragraph array and two comment lists:
 * rootComments with top-level comments only, and allComments as a flat display order where each
 * root is followed by its direct replies. addComment, removeComment and replaceComment keep both
 * lists and comment_count in step when comments change, so they need initWithDict to have
 * completed first.
 */
package com.daldanix.beem.model.darkside;

import com.daldanix.base.BaseDataObject;

import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped when Jackson binds this class.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ArticleContent extends BaseDataObject  {

	public String channel_id;
	private int article_type;
	private String heading;
	private String author;
	private String image_url;
	private String pic_url;
	private String link;
	private Number sentiment_rating;
	private Number positive_sentiment;
	private Number negative_sentiment;
	private SentimentValues sentiment_values;
	private Number current_reading;
	/**
	 * One slot per paragraph_array source entry; a non-map entry leaves its slot null.
	 */
	private ParagraphArray[] paragraph_array;
	private String[] top_comment;
	private Long feed_source_id;
	private int comment_count;
	private long publish_timestamp;
	/**
	 * Top-level comments only; addComment inserts new roots at the front.
	 */
	private ArrayList<Comment> rootComments;
	/**
	 * Flat list in display order, each root followed by its direct replies; addComment and
	 * replaceComment find insert points with indexOf in this list.
	 */
	private ArrayList<Comment> allComments;
	private Map share_urls;
	private boolean can_share_to_public;
	private boolean has_voted;
	private boolean can_delete;
	private String authorFirstName;
	private String authorLastName;

	public String language;
	public String sourceLanguage;

	public boolean subscribed;
	
	/**
	 * Both start false and are set from comments_enabled in initWithDict.
	 */
	public boolean showComments = false;
	public boolean showCommentBox = false;
	
	public ArticleContent(){

	}

	@Override
	public void initWithDict(Map data) {
		this.channel_id = RequiredString(data, "channel_id");
		this.article_type = RequiredNumber(data, "article_type").intValue(); 
		this.author = RequiredString(data, "author");
		Number commentCount = RequiredNumber(data,"comment_count"); // required
		this.current_reading = RequiredNumber(data,"current_reading"); // required
		// A missing feed_source_id is stored as 0 rather than null.
		this.feed_source_id = OptionalNumber(data, "feed_source_id", 0).longValue();
		this.heading = RequiredString(data, "heading");
		this.negative_sentiment = RequiredNumber(data, "negative_sentiment");
		ArrayList paragraphSourceArray = RequiredArray(data, "paragraph_array");
		this.positive_sentiment = RequiredNumber(data, "positive_sentiment");
		this.publish_timestamp = RequiredNumber(data, "publish_timestamp").longValue();
		this.sentiment_rating = RequiredNumber(data, "sentiment_rating");
		this.link = OptionalString(data, "link", null);
		this.can_share_to_public = RequiredBool(data, "can_share_to_public");
		this.has_voted = RequiredBool(data, "has_voted");
		this.can_delete = RequiredBool(data, "can_delete");
		this.share_urls = OptionalDictionary(data, "share_urls", null);
		this.image_url = RequiredString(data, "image_url");

		//comments are processed separately below
		ArrayList commentSourceArray = RequiredArray(data, "comments");
		this.language = OptionalString(data, "language", null);
		this.sourceLanguage = OptionalString(data, "source_language", null);
		
		// Defaults to 1 when absent, which turns on both the comment list and the comment box.
		Number allowComments = OptionalNumber(data, "comments_enabled", 1); 
		subscribed = OptionalBool(data, "subscribed", false); 

		if(this.pic_url!=null) this.pic_url = pic_url.replace("http://", "https://");
		if(this.image_url!=null) this.image_url = image_url.replace("http://", "https://");


		// 1 shows both, 2 only the box, 3 only the list, and any other value, such as 0, hides
		// both.
		if(allowComments.intValue()==1){
			this.showComments = true;
			this.showCommentBox = true;
		}else if(allowComments.intValue()==2){
			this.showComments = false;
			this.showCommentBox = true;
		}else if(allowComments.intValue()==3){
			this.showComments = true;
			this.showCommentBox = false;
		}else{
			this.showComments = false;
			this.showCommentBox = false;
		}
		
		// On reported errors the method returns here, leaving rootComments, allComments and
		// paragraph_array null; the comment-editing methods need those lists, so they must only be
		// called after a successful parse.
		if(ReturnSelfOnError(errors)) return;

		//Finalise post
		if(commentCount!=null){
			// comment_count comes from the map value, not from counting the parsed comments; a
			// null value gives 0 below.
			this.comment_count = commentCount.intValue();
		}else{
			this.comment_count = 0;
		}
		rootComments = new ArrayList<Comment>();
		allComments = new ArrayList<Comment>();
		// Non-map entries are skipped. For roots A (replies a1, a2) and B, allComments becomes A,
		// a1, a2, B; deeper replies are only reachable through their parent's children.
		if(commentSourceArray!=null && commentSourceArray.size() > 0){
			for (Object objRootComment : commentSourceArray) { 
				if(objRootComment instanceof Map){
					Comment c = new Comment();
					Map commentData = (Map) objRootComment;
					c.initWithDict(commentData);
					rootComments.add(c);
					allComments.add(c);
					allComments.addAll(c.getChildren());
				}
			}
		}
		if(paragraphSourceArray!=null && paragraphSourceArray.size() > 0){

			// The array matches the source size and count advances for every entry, so positions
			// line up: [map, "x", map] yields [p0, null, p2].
			this.paragraph_array = new ParagraphArray[paragraphSourceArray.size()];
			int count=0;
			for (Object paragraphSource : paragraphSourceArray) { 
				if(paragraphSource instanceof Map){
					ParagraphArray p = new ParagraphArray();
					Map paragraphData = (Map) paragraphSource;
					p.initWithDict(paragraphData);
					paragraph_array[count] = p;
				}
				count++;
			}
		}
	}
	
	public boolean canDelete(){
		return this.can_delete;
	}
	
	public String getLink() {
		return link;
	}
	
	public String getShareLink(){
		// Asks for the "source" entry, which falls through to link when share_urls is null or
		// lacks it.
		return getShareLink("source");
	}
	
	/**
	 * With no share_urls at all the plain link is returned; otherwise the network name is
	 * shortened for lookup, then "source" is tried, then the link, so "Twitter" looks up "tw" and,
	 * if that is absent, "source".
	 */
	public String getShareLink(String network) {
		if(this.share_urls==null) return this.link;
		// Name matching ignores case, so "Facebook" and "FACEBOOK" both become "fb"; other names
		// are looked up exactly as given.
		String sn = network.equalsIgnoreCase("twitter") ? "tw" : network;
		sn = sn.equalsIgnoreCase("facebook") ? "fb" : sn;
		sn = sn.equalsIgnoreCase("linkedin") ? "li" : sn;

		String shareUrl = (String) this.share_urls.get(sn);
		if(shareUrl!=null) return shareUrl;
		//target social network unavailable, fall back to the regular source link
		shareUrl = (String) this.share_urls.get("source");
		if(shareUrl!=null) return shareUrl;
		
		//no share link at all, return the article link
		return this.link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getArticle_type() {
		return article_type;
	}
	public void setArticle_type(int article_type) {
		this.article_type = article_type;
	}
	public String getHeading() {
		return heading;
	}
	public void setHeading(String heading) {
		// Keeps at most 80 characters and leaves null as null; unlike Article.setHeading, no
		// modifier cleaning is done.
		this.heading = heading == null ? null : heading.substring(0,Math.min( 80,heading.length() ));
	}
	public Number getSentiment_rating() {
		// A missing rating reads as 0.
		return sentiment_rating==null ? 0 : sentiment_rating;
	}
	public void setSentiment_rating(Number sentiment_rating) {
		this.sentiment_rating = sentiment_rating;
	}
	
	public Number getPositive_sentiment() {
		return positive_sentiment;
	}

	public void setPositive_sentiment(Number positive_sentiment) {
		this.positive_sentiment = positive_sentiment;
	}

	public Number getNegative_sentiment() {
		return negative_sentiment;
	}

	public void setNegative_sentiment(Number negative_sentiment) {
		this.negative_sentiment = negative_sentiment;
	}

	public Number getCurrent_reading() {
		return current_reading;
	}
	public void setCurrent_reading(Number current_reading) {
		this.current_reading = current_reading;
	}
	public SentimentValues getSentiment_values() {
		return sentiment_values;
	}
	public void setSentiment_values(SentimentValues sentiment_values) {
		this.sentiment_values = sentiment_values;
	}
	public long getPublish_timestamp() {
		return publish_timestamp;
	}
	public void setPublish_timestamp(long publish_timestamp) {
		this.publish_timestamp = publish_timestamp;
	}
	public int getComment_count() {
		return comment_count; 
	}
	public void setComment_count(int comment_count) {
		this.comment_count = comment_count;
	}
	public ParagraphArray[] getParagraph_array() {
		return paragraph_array;
	}
	public void setParagraph_array(ParagraphArray[] paragraph_array) {
		this.paragraph_array = paragraph_array;
	}
	public String[] getTop_comment() {
		return top_comment;
	}
	public void setTop_comment(String[] top_comment) {
		this.top_comment = top_comment;
	}
	public Long getFeed_source_id() {
		return feed_source_id;
	}
	public void setFeed_source_id(Long feed_source_id) {
		this.feed_source_id = feed_source_id;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getImage_url() {
		return image_url;
	}
	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
	public boolean getCan_share_to_public() {
		return can_share_to_public;
	}
	public void setCan_share_to_public(boolean can_share_to_public) {
		this.can_share_to_public = can_share_to_public;
	}
	public boolean getHas_voted() {
		return has_voted;
	}
	public void setHas_voted(boolean has_voted) {
		this.has_voted = has_voted;
	}
	public ArrayList<Comment> getRootComments(){
		return rootComments;
	}
	public ArrayList<Comment> getAllComments(){
		return allComments;
	}
	
	/**
	 * Needs initWithDict to have built both lists. A null replyToComment makes a root comment,
	 * otherwise the comment goes in as a reply. Every call adds 1 to comment_count, including the
	 * recursive calls for children, so a new root with two replies adds 3.
	 */
	public void addComment(Comment comment, Comment replyToComment){
		if(replyToComment == null){
			// New roots go to the front of both lists, so they appear first.
			rootComments.add(0, comment);
			allComments.add(0, comment);
			//for newly added comments.. run through and add all children to the allComments array
			for(Comment child : comment.children){
				addComment(child, comment);
			}
		}else{
			//insert the reply after the parent's existing replies
			int position = allComments.indexOf(replyToComment);
			// A comment with no parent yet is appended to replyToComment's children, which also
			// sets its parent; one already linked keeps its place in that list.
			if(comment.parent==null) replyToComment.addChild(comment);
			// Example: parent at index 4 with two earlier replies; the new reply has children
			// index 2 and goes to 4 + 2 + 1 = 7, just after them.
			allComments.add(position + replyToComment.children.indexOf(comment) + 1, comment);
		}
	
		this.setComment_count(this.getComment_count()+1);
	}
	public void removeComment(Comment comment){
		allComments.remove(comment);
		// Replies are only dropped from allComments; only a comment whose parent_id is 0 or less
		// leaves rootComments and lowers comment_count.
		if(comment.getParent_id()<=0){
			rootComments.remove(comment);
			this.setComment_count(this.getComment_count()-1);
		}
	}
	public void replaceComment(Comment comment, Comment newComment){
		// Inserting newComment at the old index pushes the old one right by one, so removing it
		// afterwards leaves newComment exactly in its place; the old comment must be in the list,
		// since an index of -1 makes add throw.
		allComments.add( allComments.indexOf(comment) , newComment );
		allComments.remove(comment);
		
		// The old comment's parent_id decides whether the root list is updated as well, using the
		// same insert-then-remove step.
		if(comment.getParent_id()<=0){
			rootComments.add( rootComments.indexOf(comment), newComment );
			rootComments.remove(comment);
		}
	}
	public String getAuthorFirstName() {
		return authorFirstName;
	}
	public void setAuthorFirstName(String authorFirstName) {
		this.authorFirstName = authorFirstName;
	}
	public String getAuthorLastName() {
		return authorLastName;
	}
	public void setAuthorLastName(String authorLastName) {
		this.authorLastName = authorLastName;
	}
	public String getPic_url() {
		return this.pic_url;
	}
	public void setPic_url(String pic_url) {
		// Forces https; a null argument throws.
		this.pic_url = pic_url.replace("http://","https://");
	}
	public Map<String, String> getShare_urls() {
		return share_urls;
	}
	public void setShare_urls(Map<String, String> share_urls) {
		this.share_urls = share_urls;
	}

}
