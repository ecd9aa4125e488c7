/*
 * Models one comment with its author details and its reply tree, built recursively from a decoded
 * map or restored from a Parcel. initWithDict reads the fields, then parses each map in children
 * into a child Comment and links it back through parent, so a whole thread comes from one call.
 * ArticleContent uses parent_id, parent and children to place replies in its flat list. Parcelling
 * keeps eleven scalar fields as a string array; chatter_user_id, child_count, parent and children
 * are not carried across.
 */
package com.daldanix.beem.model.darkside;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.daldanix.base.BaseDataObject;
import com.daldanix.beem.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Comment extends BaseDataObject implements Parcelable{

	private long comment_id;
	private Number user_id;
	private String chatter_user_id;
	private String firstname;
	private String lastname;
	private long timestamp;
	private String comment;
	private String pic_url;
	/**
	 * Defaults to 0 when absent; ArticleContent treats 0 or less as a root comment.
	 */
	private long parent_id;
	int child_count;
	Comment parent;
	/**
	 * Stays null for an object built with the no-argument constructor until initWithDict or
	 * addChild creates it.
	 */
	ArrayList<Comment> children;	

	private boolean pending;
	public String language;
	public String sourceLanguage= "";

	public Comment(){

	}
	
	public Comment(Parcel source){
		// must match the number of fields written by writeToParcel
		String[] data = new String[11];
		source.readStringArray(data);
		
		// Indexes must match writeToParcel; user_id always comes back as a Long whatever Number
		// type was written, and parent, children, chatter_user_id and child_count stay at their
		// defaults.
		this.comment_id =  Long.parseLong(data[0]);
		this.user_id = Long.parseLong(data[1]);
		this.firstname = data[2];
		this.lastname = data[3];
		this.timestamp = Long.parseLong(data[4]);
		this.comment = data[5];
		this.pic_url = data[6];
		this.pending = Boolean.parseBoolean(data[7]);
		
		this.language = data[8];
		this.sourceLanguage = data[9];
		this.parent_id  = Long.parseLong(data[10]);
		
	}
	
	@Override
	public void initWithDict(Map data) {
		this.comment_id = RequiredNumber(data,"comment_id").longValue(); 
		this.user_id = RequiredNumber(data,"user_id"); 
		this.chatter_user_id = RequiredString(data,"chatter_user_id"); 
		this.firstname = RequiredString(data,"firstname"); 
		this.lastname = RequiredString(data,"lastname"); 
		this.timestamp = RequiredNumber(data,"timestamp").longValue(); 
		this.comment = RequiredString(data,"comment"); 
		this.pic_url = RequiredString(data,"pic_url"); 
		// pic_url is forced to https right after reading.
		this.pic_url = this.pic_url.replace("http://","https://");
		
		this.language = OptionalString(data, "language", null);
		// A missing source_language becomes an empty string, while a missing language stays null.
		this.sourceLanguage = OptionalString(data, "source_language", "");
		this.parent_id = OptionalNumber(data, "parent_id", 0).longValue();
		this.child_count = OptionalNumber(data, "child_count", 0).intValue();
		
		// Non-map children are skipped; each map is parsed recursively, so nesting depth follows
		// the input.
		ArrayList childSourceArray = OptionalArray(data, "children", null);
		children = new ArrayList<Comment>();
		if(childSourceArray!=null && childSourceArray.size() > 0){
			for (Object objChild : childSourceArray) { 
				if(objChild instanceof Map){
					Comment c = new Comment();
					Map commentData = (Map) objChild;
					c.initWithDict(commentData);
					children.add(c);
					// The back-link lets a reply reach its parent, and ArticleContent.addComment
					// checks it before linking a reply a second time.
					c.parent = this;
				}
			}
		}
	}
	
	public void setPending(boolean pending) {
		this.pending = pending;
	}
	
	public boolean isPending() {
		return this.pending;
	}

	public long getComment_id() {
		return comment_id;
	}

	public void setComment_id(long comment_id) {
		this.comment_id = comment_id;
	}

	public Number getUser_id() {
		return user_id;
	}

	public void setUser_id(Number user_id) {
		this.user_id = user_id;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	
	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url.replace("http://","https://");
	}
	
	/**
	 * Both names go through the firstname_lastname string resource; with one missing the other is
	 * returned alone, and with neither the result is an empty string.
	 */
	public String getFullname(Context c){
		if(this.firstname != null && this.lastname != null){
			return c.getString(R.string.firstname_lastname, this.firstname, this.lastname);
		}else if(this.firstname!=null){
			return this.firstname;
		}else if(this.lastname!=null){
			return this.lastname;
		}else{
			return "";
		}
	}

	public long getParent_id() {
		return parent_id;
	}

	public void addChild(Comment comment) {
		// Creates the list on first use so a comment built without initWithDict can still take
		// replies.
		if(children==null) children = new ArrayList<Comment>();
		children.add(comment);
		comment.parent = this;
	}
	public Comment getParent(){
		return parent;
	}
	public ArrayList<Comment> getChildren(){
		return children;
	}

	public int getChildCount() {
		return child_count;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public User getUser() {
		// user_id must be non-null, since its toString goes into the map; the other values may be
		// null.
		HashMap<String,String> userData = new HashMap<String,String>();
		userData.put("user_id", this.getUser_id().toString());
		userData.put("firstname", this.getFirstname());
		userData.put("lastname", this.getLastname());
		userData.put("pic_url", this.getPic_url());
		return new User(userData);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		String[] data = new String[11];
		
		data[0] = "" + this.comment_id;
		// Order and count here must match the Parcel constructor's reads; language and
		// sourceLanguage may be null entries.
		data[1] = this.user_id.toString();
		data[2] = this.firstname;
		data[3] = this.lastname;
		data[4] = "" + this.timestamp;
		data[5] = this.comment;
		data[6] = this.pic_url;
		data[7] = "" + this.pending;
		
		data[8] = this.language;
		data[9] = this.sourceLanguage;
		data[10] = "" + this.parent_id;
		dest.writeStringArray(data);
	}
	
	/**
	 * Rebuilds comments through the Parcel constructor; newArray returns an array of nulls of the
	 * requested size.
	 */
	public static final Parcelable.Creator CREATOR  = new Parcelable.Creator()  {

		public Comment createFromParcel(Parcel source) {
			return new Comment (source);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

}
