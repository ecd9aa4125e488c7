package com.daldanix.beem.model.darkside;

import java.util.Map;

/**
 * The promotion banner row of the feed: an article list item that also has a "body".
 */
public class TopArticle extends Article {

	private String body;

	@Override
	public void fromDict(Map dict) {
		super.fromDict(dict);
		this.body = (String) dict.get("body");
	}

	public String getBody() {
		return body;
	}
}
