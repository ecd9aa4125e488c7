/*
 * Represents one feed article summary, filled either by Jackson binding through the setters or by
 * fromDict from a decoded map. fromDict copies the fields, turns the numeric has_read and
 * has_voted flags into booleans, forces image links to https, blanks empty author names and parses
 * each thumbnails entry into a Thumbnail. It then picks thumbImageLink from the parsed thumbnails
 * by size preference, falling back to image_url. getSmartThumbnail derives a CDN address from
 * image_url whose quality and byte limit depend on whether a thumbnail is wanted.
 */
package com.daldanix.beem.model.darkside;

import android.text.TextUtils;

import com.daldanix.base.BaseDataObject;
import com.daldanix.beem.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON properties with no matching field are ignored instead of failing the bind.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Article extends BaseDataObject {
	
	private String article_id;
	private String channel_id;
	private String image_url;
	private Number feed_source_id;
	private String author;
	private Integer article_type;
	private String heading;
	private Number sentiment_rating;
	private Integer positive_sentiment;
	private Integer negative_sentiment;
	private Number current_reading;
	private Number popularity;
	private Number comment_count;
	private Number publish_timestamp;
	private Boolean has_read;
	private Boolean has_voted;
	
	public Object source;
	private String thumbImageLink;
	private String pic_url;
	public String getPic_url() {
		return this.pic_url;
	}
	public void setPic_url(String pic_url) {
		// Rewrites an http scheme to https; a null argument throws, since replace is called on it
		// directly.
		this.pic_url = pic_url.replace("http://","https://");
	}
	/**
	 * Built by fromDict from the thumbnails entry and keyed by size label; stays null when that
	 * entry is absent.
	 */
	private Map<String,Thumbnail> thumbnails;
	public String getArticle_id() {
		return article_id;
	}
	public void setArticle_id(String article_id) {
		this.article_id = article_id;
	}
	public String getChannel_id() {
		return channel_id;
	}
	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}
	public String getImage_url() {
		return image_url;
	}
	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
	public Number getFeed_source_id() {
		return feed_source_id;
	}
	public void setFeed_source_id(Number feed_source_id) {
		this.feed_source_id = feed_source_id;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public Integer getArticle_type() {
		return article_type;
	}
	public void setArticle_type(Integer article_type) {
		this.article_type = article_type;
	}
	public String getHeading() {
		return heading;
	}
	public void setHeading(String heading) {
		//Clean the string first...
		String cleanHeading = Utils.RemoveFitzpatrickModifiers(heading);
		// Keeps at most the first 80 characters of the cleaned text, so a 200-character heading is
		// cut to 80 and a 30-character one is kept whole; null stays null.
		this.heading = cleanHeading == null ? null :  cleanHeading.substring(0,Math.min( 80,cleanHeading.length() ));
	}
	public Number getSentiment_rating() {
		return sentiment_rating;
	}
	public void setSentiment_rating(Number sentiment_rating) {
		this.sentiment_rating = sentiment_rating;
	}
	public Number getCurrent_reading() {
		return current_reading;
	}
	public void setCurrent_reading(Number current_reading) {
		this.current_reading = current_reading;
	}
	public Number getPopularity() {
		return popularity;
	}
	public void setPopularity(Number popularity) {
		this.popularity = popularity;
	}
	public Number getComment_count() {
		return comment_count;
	}
	public void setComment_count(Number comment_count) {
		this.comment_count = comment_count;
	}
	public Number getPublish_timestamp() {
		return publish_timestamp;
	}
	public void setPublish_timestamp(Number publish_timestamp) {
		this.publish_timestamp = publish_timestamp;
	}
	public Boolean getHas_read() {
		return has_read;
	}
	public void setHas_read(Boolean has_read) {
		this.has_read = has_read;
	}
	public Boolean getHas_voted() {
		// A missing vote flag reads as false, so callers never get null from this getter.
		return has_voted==null ? false : has_voted;
	}
	public void setHas_voted(Boolean has_voted) {
		this.has_voted = has_voted;
	}
	@Override
	public String toString() {
		return "Article [article_id=" + article_id + ", image_url=" + image_url
				+ ", feed_source_id=" + feed_source_id + ", author=" + author
				+ ", article_type=" + article_type + ", heading=" + heading
				+ ", sentiment_rating=" + sentiment_rating
				+ ", positive_sentiment=" + positive_sentiment
				+ ", negative_sentiment=" + negative_sentiment
				+ ", current_reading=" + current_reading + ", popularity="
				+ popularity + ", comment_count=" + comment_count
				+ ", publish_timestamp=" + publish_timestamp + ", has_read="
				+ has_read + ", has_voted=" + has_voted + "]";
	}
	public String getThumbImageLink() {
		return thumbImageLink;
	}
	public String getSmartThumbnail(int width, int height, boolean forThumbnail) {

		// Starts from image_url, so a null image_url yields null.
		String url = this.image_url;

		// Thumbnails get quality(90) with a 50000-byte cap; otherwise quality(5) with a 500-byte
		// cap.
		String optimisations = forThumbnail ? "quality(90)" : "quality(5)";
		String byteSize = forThumbnail ? "max_bytes(50000)" : "max_bytes(500)";

		// route storage images through the resizing CDN with the chosen filters
		if(url!=null) url = url
		.replace("http://", "https://")
		.replace("https://storage.example", "https://cdn.example/smart/filters:" + TextUtils.join(":", new String[]{optimisations, byteSize}));
		
		
		return url;
	}

	/**
	 * Fills the article straight into its fields rather than through the setters, so heading skips
	 * the modifier cleaning and 80-character cut done by setHeading.
	 */
	public void fromDict(Map data) {
		// article_id and channel_id must be present; toString accepts either a number or a string
		// value, and a missing key throws.
		this.article_id = data.get("article_id").toString();
		this.channel_id = data.get("channel_id").toString();
		
		this.image_url = (String) data.get("image_url");
		this.feed_source_id = (Number) data.get("feed_source_id");
		this.author = (String) data.get("author");
		this.article_type = (Integer) data.get("article_type");
		this.heading = RequiredString(data,"heading");
		this.sentiment_rating = RequiredNumber(data,"sentiment_rating"); // required
		this.positive_sentiment = (Integer) data.get("positive_sentiment");
		this.negative_sentiment = (Integer) data.get("negative_sentiment");
		this.current_reading = RequiredNumber(data,"current_reading"); // required
		this.popularity = (Number) data.get("popularity");
		this.comment_count = RequiredNumber(data,"comment_count"); // required
		this.publish_timestamp = (Number) data.get("publish_timestamp"); 
		// has_read and has_voted must be present as numbers; 0 becomes false and any other value,
		// such as 1 or 2, becomes true.
		this.has_read = ((Number) data.get("has_read")).intValue() == 0 ? false: true;
		this.has_voted = ((Number) data.get("has_voted")).intValue() == 0 ? false: true;
		
		this.pic_url = (String) data.get("pic_url");
		// Both links are forced to https after copying; null links are left as null.
		if(this.pic_url!=null) this.pic_url = pic_url.replace("http://", "https://");
		if(this.image_url!=null) this.image_url = image_url.replace("http://", "https://");
		// An empty author string becomes null, so only non-empty names are kept.
		if(this.author!=null){
			if(this.author.length() <=0) this.author=null;
		}
		// Each thumbnails value must itself be a map; it is parsed into a Thumbnail and stored
		// under its size key.
		Map rawThumbnails = (Map) data.get("thumbnails");
		if(rawThumbnails!=null){
			thumbnails = new HashMap();
			for (Object key : rawThumbnails.keySet()) { 
				String size = (String) key;
				Map rawData = (Map) rawThumbnails.get(size);
				Thumbnail thumbnail = new Thumbnail();
				thumbnail.fromDict(rawData);
				thumbnails.put(size, thumbnail);
			}
			//take the first available thumbnail size in order of preference
			if(thumbImageLink ==null && thumbnails.containsKey("640x352")){
				thumbImageLink = thumbnails.get("640x352").getUrl();
			}
			if(thumbImageLink ==null && thumbnails.containsKey("318x256")){
				thumbImageLink = thumbnails.get("318x256").getUrl();
			}
			if(thumbImageLink ==null && thumbnails.containsKey("original")){
				thumbImageLink = thumbnails.get("original").getUrl();
			}
		}
		//no link yet..set it
		if(thumbImageLink == null && image_url!=null){
			// image_url was already switched to https above, so this fallback link is https as
			// well.
			thumbImageLink = image_url;
		}
	}
}
