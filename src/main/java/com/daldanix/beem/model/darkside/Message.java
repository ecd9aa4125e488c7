/*
 * Holds one notification message, built either by Jackson through the setters or from a loosely
 * typed map through the second constructor. The numeric fields start at 0 and the strings start
 * empty. A message built by the no-argument constructor therefore returns no nulls from its
 * getters unless a setter stores one.
 */
package com.daldanix.beem.model.darkside;

import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable {
	
	public static int TYPE_DEFAULT = 0 ;
	public static int TYPE_COMMENT = 1;
	public static int TYPE_LIKE = 2;
	public static int TYPE_MENTION = 3;
	public static int TYPE_PROMO = 4;
    public static int TYPE_ALERT = 5;
	
	private Long message_id = 0L;
	private String title = "";
	private String message = "";
	private Long article_id = 0L;
	private Long channel_id = 0L;
	private Long company_id = 0L;
	private Long read = 0L;
	private Long amplify = 0L;
	private Long timestamp = 0L;	
	public Integer notification_type = 0;
	
	public Message() {
	}

	/**
	 * Every numeric key must hold an Integer, which is widened to long. A missing numeric key
	 * throws NullPointerException when it is unboxed, and a value of another type such as a Long
	 * throws ClassCastException, so the 0 defaults are not kept. Absent title or message keys
	 * become null, replacing the empty defaults, and an absent notification_type becomes null
	 * without throwing.
	 */
	public Message(Map map) {
        message_id = ((Integer) map.get("message_id")).longValue();
        title = (String) map.get("title");
        message = (String) map.get("message");
        article_id = ((Integer) map.get("article_id")).longValue();
        channel_id = ((Integer) map.get("channel_id")).longValue();
        company_id = ((Integer)map.get("company_id")).longValue();
        read = ((Integer)map.get("read")).longValue();
        amplify = ((Integer)map.get("amplify")).longValue();
        timestamp = ((Integer)map.get("timestamp")).longValue();
        notification_type = (Integer)map.get("notification_type");
	}

	public Long getMessage_id() {
		return message_id;
	}

	public void setMessage_id(Long message_id) {
		this.message_id = message_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getArticle_id() {
		return article_id;
	}

	public void setArticle_id(Long article_id) {
		this.article_id = article_id;
	}

	public Long getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(Long channel_id) {
		this.channel_id = channel_id;
	}

	public Long getCompany_id() {
		return company_id;
	}

	public void setCompany_id(Long company_id) {
		this.company_id = company_id;
	}

	public Long getRead() {
		return read;
	}

	public void setRead(Long read) {
		this.read = read;
	}

	public Long getAmplify() {
		return amplify;
	}

	public void setAmplify(Long amplify) {
		this.amplify = amplify;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// company_id and notification_type are not included in the text.
		return "Message [message_id=" + message_id + ", title=" + title
				+ ", message=" + message + ", article_id=" + article_id
				+ ", channel_id=" + channel_id + ", read=" + read + ", amplify=" + amplify 
				+ ", timestamp=" + timestamp + "]";
	}
	
	
}
