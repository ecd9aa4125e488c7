package com.daldanix.beem.model.darkside;

import java.io.Serializable;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A feed source in LoginData.feed_source_object. No member is read, so every property is
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedSource implements Serializable {
}
