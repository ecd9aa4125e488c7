package com.daldanix.beem.model.darkside;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Type of ArticleContent.sentiment_values. Nothing fills or reads it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SentimentValues {
}
