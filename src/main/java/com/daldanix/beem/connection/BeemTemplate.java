/*
 * Sends each Beem server operation as one HTTP request and hands the answer to a ReturnBlock. Each
 * public operation builds its parameters with params or baseParams, which are the session values
 * from AppSettings plus the operation's own values. performCall then runs call on a shared thread
 * pool, passes the "data" value through a DataTransform, and posts success or failure to the main
 * thread. call picks the host through the cached LoginData, encodes each value with text, and
 * turns an "error" key in the answer into an exception. login differs: it runs call on the
 * caller's thread and reports through a RequestResult.
 */
package com.daldanix.beem.connection;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.daldanix.base.BaseUser;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppCache;
import com.daldanix.beem.commons.AppLogger;
import com.daldanix.beem.model.LoginRequestParam;
import com.daldanix.beem.model.RequestResult;
import com.daldanix.beem.model.RequestResultCodeEnum;
import com.daldanix.beem.model.darkside.AddressBook;
import com.daldanix.beem.model.darkside.Article;
import com.daldanix.beem.model.darkside.ArticleContent;
import com.daldanix.beem.model.darkside.Comment;
import com.daldanix.beem.model.darkside.Highlight;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.model.darkside.Message;
import com.daldanix.beem.model.darkside.TopArticle;
import com.daldanix.beem.model.darkside.UpdatedUserProfileData;
import com.daldanix.beem.model.darkside.User;
import com.daldanix.beem.model.darkside.UserDetails;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.ImageFetcher;
import com.daldanix.channels.ChannelManager;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The Beem server client. Each operation is a request to R.string.api_base_url followed by the
 * snake_case operation name (LoginData.checkHostForOp may swap the host), carrying the session
 * values from AppSettings. The server answers {"data": payload}; the payload is turned into the
 * type the caller expects and handed to the ReturnBlock on the main thread. Any HTTP error,
 * connection error or unreadable answer reaches failure(Error). A null ReturnBlock is allowed.
 * Apart from login, which is synchronous, the requests run on a background thread.
 */
public class BeemTemplate extends AbstractSimpleApiBinding implements BeemServerApi {

    private static final String TAG = "BeemTemplate";

    /**
     * One shared mapper for two jobs: converting answer maps into model classes, and reading HTTP
     * error bodies in messageOf.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * A cached pool starts a new thread whenever all its threads are busy, so concurrent requests
     * never queue behind each other and there is no cap on how many run at once.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Handler on the main looper; performCall posts every result here so ReturnBlock code can
     * touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by getInstance. The constructor is public, so other instances can exist, but
     * they all share the static executor, mapper and handler.
     */
    private static BeemTemplate instance;

    /**
     * Turns the "data" part of an answer into the object handed to success.
     */
    public interface DataTransform {
        /**
         * data is the "data" value exactly as Jackson read it: null, a Map, a List, a Boolean or
         * another scalar. Any exception thrown here reaches the block as a failure.
         */
        Object transform(Object data) throws Exception;
    }

    /**
     * Default transform: success receives the payload unchanged.
     */
    private static final DataTransform AS_IS = new DataTransform() {
        @Override
        public Object transform(Object data) {
            return data;
        }
    };

    public BeemTemplate() {
    }

    /**
     * synchronized so that two threads calling at the same time get the same instance.
     */
    public static synchronized BeemTemplate getInstance() {
        if (instance == null) {
            instance = new BeemTemplate();
        }
        return instance;
    }

    /* ---------------------------------------------------------------------------------------- *
     *                                       Transport                                          *
     * ---------------------------------------------------------------------------------------- */

    /**
     * The session values sent with every request. The map is new on each call, so callers add
     * their own parameters to it.
     */
    public Map<String, Object> baseParams() {
        // A new map on each call, so parameters one request adds never carry over into later
        // requests.
        Map<String, Object> params = new HashMap<String, Object>();
        Long userId = AppSettings.getUserId();
        Long companyId = AppSettings.getCompanyId();
        Long sessionId = AppSettings.getSessionId();
        String deviceId = AppSettings.getDeviceId();
        // A missing or zero id is sent as an empty string, not as "0". The parameter is still
        // sent, because text drops only null values.
        params.put("user_id", userId == null || userId == 0 ? "" : userId);
        params.put("company_id", companyId == null || companyId == 0 ? "" : companyId);
        params.put("session_id", sessionId == null || sessionId == 0 ? "" : sessionId);
        params.put("device_id", deviceId == null ? "" : deviceId);
        // When it is non-empty, call also sends the same token as a Bearer Authorization header.
        params.put("access_token", accessToken());
        return params;
    }

    /**
     * Never returns null; call depends on that when it checks the length.
     */
    private static String accessToken() {
        String token = AppSettings.getAccessToken();
        return token == null ? "" : token;
    }

    /**
     * Runs the operation on the background thread and hands the transformed payload, or the
     * error, to the block on the main thread.
     */
    protected void performCall(final String op, final Map<String, Object> params, final HttpMethod method, final ReturnBlock block, final DataTransform transform) {
        // call and the transform both run on the pool thread, so a transform must not touch views.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Error error = null;
                // The transform runs inside the same try as the request. A malformed payload, such
                // as a List where a transform casts to Map, therefore fails the same way an HTTP
                // error does.
                try {
                    result = transform.transform(call(op, params, method));
                } catch (Exception e) {
                    AppLogger.log_e(TAG, op + " failed: " + e, e);
                    // The error is a java.lang.Error carrying the readable text from messageOf.
                    error = new Error(messageOf(e));
                }
                // Without a block the result is dropped and a failure is only logged; record_event
                // relies on this.
                if (block == null) {
                    return;
                }
                final Object success = result;
                final Error failure = error;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one of failure or success runs for each request. success may
                        // receive null when the answer has no "data" or the transform returned
                        // null.
                        if (failure != null) {
                            block.failure(failure);
                        } else {
                            block.success(success);
                        }
                    }
                });
            }
        });
    }

    /**
     * Every operation in this class goes through these POST overloads.
     */
    private void performCall(String op, Map<String, Object> params, ReturnBlock block, DataTransform transform) {
        performCall(op, params, HttpMethod.POST, block, transform);
    }

    private void performCall(String op, Map<String, Object> params, ReturnBlock block) {
        performCall(op, params, HttpMethod.POST, block, AS_IS);
    }

    /**
     * Sends one request and returns the "data" part of the answer. A form is URL-encoded unless a
     * value is a File, which makes it multipart; GET puts the parameters in the query string.
     */
    private Object call(String op, Map<String, Object> params, HttpMethod method) throws Exception {
        // op is appended with no separator, so the base, or the host LoginData returns, must
        // supply any trailing slash.
        String base = AppSettings.ApplicationContext.getString(R.string.api_base_url);
        LoginData loginData = AppCache.getInstance().getLoginData();
        // Before login no LoginData is cached and the resource base is used. After login,
        // checkHostForOp may give this op a different base.
        String url = (loginData == null ? base : loginData.checkHostForOp(base, op)) + op;

        HttpHeaders headers = new HttpHeaders();
        String token = accessToken();
        // With an empty token no Authorization header is sent, but the access_token parameter
        // still goes out empty.
        if (token.length() > 0) {
            headers.set("Authorization", "Bearer " + token);
        }

        HttpEntity<?> entity;
        // Example: {"offset": 20, "subscribed": true} becomes "?offset=20&subscribed=1". The order
        // follows HashMap iteration, so it is not fixed.
        if (method == HttpMethod.GET) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String value = text(entry.getValue());
                // Null values are left out of the query, as text returns null for them.
                if (value == null) continue;
                query.append(query.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            url += query;
            // A GET request sends headers only, with no body.
            entity = new HttpEntity<Object>(headers);
        } else {
            MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
            boolean multipart = false;
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                // A File is wrapped as a FileSystemResource, which the resource part converter
                // writes. A single File switches the whole form to multipart.
                if (value instanceof File) {
                    multipart = true;
                    form.add(entry.getKey(), new FileSystemResource((File) value));
                } else if (text(value) != null) {
                    form.add(entry.getKey(), text(value));
                }
            }
            // FormHttpMessageConverter writes parts with boundaries for multipart/form-data and
            // key=value pairs otherwise. The URL-encoded form cannot carry a file resource.
            headers.setContentType(multipart ? MediaType.MULTIPART_FORM_DATA : MediaType.APPLICATION_FORM_URLENCODED);
            entity = new HttpEntity<Object>(form, headers);
        }

        // The Jackson converter reads the body as a plain Map. RestTemplate's default error
        // handling throws HttpStatusCodeException for 4xx and 5xx statuses, and
        // ResourceAccessException for connection problems.
        Map answer = getRestTemplate().exchange(URI.create(url), method, entity, Map.class).getBody();
        if (answer == null) {
            throw new IllegalStateException("Empty answer to " + op);
        }
        // An "error" key fails the call even with a 2xx status, and "message" is preferred as the
        // text. For example, {"error": 3, "message": "Bad session"} gives "Bad session" and
        // {"error": 3} gives "3". A "message" key present with a null value gives the text "null".
        if (answer.containsKey("error")) {
            throw new IllegalStateException(String.valueOf(answer.containsKey("message") ? answer.get("message") : answer.get("error")));
        }
        // An answer without "data" gives null, which success receives unless the transform changes
        // it.
        return answer.get("data");
    }

    /**
     * The text sent for a parameter value: booleans as 1/0, lists as JSON array text, null left
     * out.
     */
    private static String text(Object value) {
        // Returning null tells call to leave the parameter out.
        if (value == null) return null;
        if (value instanceof Boolean) return ((Boolean) value) ? "1" : "0";
        // A Collection becomes JSON array text; for example, a list of 1 and 2 is sent as "[1,2]".
        if (value instanceof Collection) return new JSONArray((Collection) value).toString();
        // Every other type, including Long, Float and CharSequence, uses toString; for example,
        // 0.5f is sent as "0.5".
        return value.toString();
    }

    /**
     * The server's "message" for an HTTP error, otherwise the exception's own text.
     */
    private static String messageOf(Exception e) {
        if (e instanceof HttpStatusCodeException) {
            try {
                // Takes the text from the error body's "message", or from "error" when there is no
                // "message" key.
                Map body = MAPPER.readValue(((HttpStatusCodeException) e).getResponseBodyAsString(), Map.class);
                Object message = body.containsKey("message") ? body.get("message") : body.get("error");
                if (message != null) return message.toString();
            } catch (Exception ignored) {
            }
            // For example, a 404 without a readable body gives "404 Not Found".
            return ((HttpStatusCodeException) e).getStatusCode() + " " + ((HttpStatusCodeException) e).getStatusText();
        }
        // Some exceptions have no message; toString then gives at least the class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Non-List data gives an empty list, and elements that are not Maps are skipped. Callers
     * therefore get one model per Map element, not one per server element.
     */
    private static ArrayList<Map> list(Object data) {
        ArrayList<Map> maps = new ArrayList<Map>();
        if (data instanceof List) {
            for (Object o : (List) data) {
                if (o instanceof Map) maps.add((Map) o);
            }
        }
        return maps;
    }

    /**
     * Arguments alternate key, value, key, value; each key must be a String and the count must be
     * even. A key already set by baseParams is overwritten, as device_id is by login and
     * checkHotloginAuth.
     */
    private Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = baseParams();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /* ---------------------------------------------------------------------------------------- *
     *                                  Login and configuration                                 *
     * ---------------------------------------------------------------------------------------- */

    /**
     * Synchronous. Binds LoginData from "result_login" and builds the channel tree from the whole
     * answer.
     */
    @Override
    public RequestResult<LoginData> login(LoginRequestParam loginRequestParam) {
        // The request's device_id replaces the AppSettings value that baseParams put in.
        Map<String, Object> params = params("email", loginRequestParam.getEmail(),
                "device_id", loginRequestParam.getDeviceId(),
                "fcm_token", loginRequestParam.getFcmToken());
        try {
            // Blocks the calling thread until the answer arrives. If "data" is not a Map, the cast
            // throws and the result is OtherError.
            Map data = (Map) call("login", params, HttpMethod.POST);
            LoginData loginData = MAPPER.convertValue(data.get("result_login"), LoginData.class);
            // ChannelManager receives the whole data map, not just "result_login". If converting
            // LoginData throws, no channels are built.
            ChannelManager.getInstance().createChannelsFromLoginData(data);
            return new RequestResult<LoginData>(loginData, RequestResultCodeEnum.Ok);
        } catch (ResourceAccessException e) {
            AppLogger.log_e(TAG, "login: no connection", e);
            return new RequestResult<LoginData>(RequestResultCodeEnum.NoNetworkConnection);
        } catch (Exception e) {
            AppLogger.log_e(TAG, "login failed: " + messageOf(e), e);
            return new RequestResult<LoginData>(RequestResultCodeEnum.OtherError);
        }
    }

    public void getConfig(ReturnBlock block) {
        performCall("get_config", baseParams(), block);
    }

    @Override
    public void switchNetwork(Long networkId, ReturnBlock block) {
        performCall("switch_network", params("network_id", networkId), block);
    }

    public void setUserConsent(boolean consent, ReturnBlock block) {
        // The boolean is sent as "1" or "0".
        performCall("set_user_consent", params("consent", consent), block);
    }

    public void checkHotloginCode(String code, ReturnBlock block) {
        performCall("check_hotlogin_code", params("code", code), block);
    }

    public void checkHotloginAuth(ArrayList<String> answers, String deviceId, String promptId, ReturnBlock block) {
        // answers is sent as JSON array text. device_id replaces the session device id.
        performCall("check_hotlogin_auth", params("answers", answers, "device_id", deviceId, "prompt_id", promptId), block);
    }

    public void onEndSession(String articleId, ReturnBlock block) {
        performCall("on_end_session", params("article_id", articleId), block);
    }

    public void onBackButtonPressed(String articleId, ReturnBlock block) {
        performCall("on_back_button_pressed", params("article_id", articleId), block);
    }

    /**
     * Analytics event; the Bundle's extras travel as one JSON object.
     */
    public void record_event(String eventName, Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // A key whose value cannot be added is logged and skipped, and the other keys are
                // still sent.
                try {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (Exception e) {
                    AppLogger.log_e(TAG, "record_event: " + key, e);
                }
            }
        }
        // Sent with no block, so failures reach only the log. The event extras are one parameter
        // holding the JSON object text.
        performCall("record_event", params("event_name", eventName, "params", json.toString()), null);
    }

    /* ---------------------------------------------------------------------------------------- *
     *                                        Articles                                          *
     * ---------------------------------------------------------------------------------------- */

    private static final DataTransform ARTICLES = new DataTransform() {
        @Override
        public Object transform(Object data) {
            // A Boolean payload is passed on as is, so callers of getArticles and searchArticles
            // must handle either a Boolean or a List of Article.
            if (data instanceof Boolean) return data;
            List<Article> articles = new ArrayList<Article>();
            for (Map map : list(data)) {
                // A map with a "body" key becomes a TopArticle; any other map becomes a plain
                // Article.
                Article article = map.containsKey("body") ? new TopArticle() : new Article();
                article.fromDict(map);
                articles.add(article);
            }
            return articles;
        }
    };

    public void getArticles(String channelId, int offset, ReturnBlock block) {
        performCall("get_articles", params("channel_id", channelId, "offset", offset), block, ARTICLES);
    }

    public void searchArticles(String term, String filter, String channelIds, int offset, ReturnBlock block) {
        performCall("search_articles", params("term", term, "filter", filter, "channel_ids", channelIds, "offset", offset), block, ARTICLES);
    }

    /**
     * The article with its first limit root comments.
     */
    @Override
    public void getArticle(String articleId, String page, String language, int limit, ReturnBlock block) {
        // A payload that is not a Map makes the cast throw, and the block gets a failure.
        performCall("get_article", params("article_id", articleId, "page", page, "language", language, "limit", limit), block, new DataTransform() {
            @Override
            public Object transform(Object data) {
                ArticleContent content = new ArticleContent();
                content.initWithDict((Map) data);
                return content;
            }
        });
    }

    @Override
    public void deleteArticle(String articleId, ReturnBlock block) {
        performCall("delete_article", params("article_id", articleId), block);
    }

    @Override
    public void setSubscribed(String articleId, boolean subscribed, ReturnBlock block) {
        performCall("set_subscribed", params("article_id", articleId, "subscribed", subscribed), block);
    }

    @Override
    public void addSentimentArticle(String articleId, float value, ReturnBlock block) {
        // The float is sent through toString; for example, 1.0f is sent as "1.0".
        performCall("add_sentiment_article", params("article_id", articleId, "value", value), block);
    }

    public void getLikers(String articleId, int offset, int limit, ReturnBlock block) {
        performCall("get_likers", params("article_id", articleId, "offset", offset, "limit", limit), block);
    }

    /**
     * Posts a new article; the thumbnail crop travels as "left,top,right,bottom".
     */
    public void addCommunityArticle(String title, String body, String locationName, String categoryId, File image, Rect thumbRect, File video, ReturnBlock block) {
        // For example, a Rect of 10, 20, 110, 220 is sent as "10,20,110,220". A null image, video
        // or thumbRect is left out, and any non-null File makes the request multipart.
        performCall("add_community_article", params("title", title, "body", body,
                "location_name", locationName, "category_id", categoryId, "image", image,
                "thumb_rect", thumbRect == null ? null : thumbRect.left + "," + thumbRect.top + "," + thumbRect.right + "," + thumbRect.bottom,
                "video", video), block);
    }

    @Override
    public void fetchImage(String url, ImageView imageView, ImageFetcher imageFetcher, ProgressBar progressBar) {
        // Makes no server request: loading the image is left to the given ImageFetcher.
        imageFetcher.loadImage(url, imageView);
    }

    /* ---------------------------------------------------------------------------------------- *
     *                                        Comments                                          *
     * ---------------------------------------------------------------------------------------- */

    /**
     * Root comments of an article (parentId 0), or the replies to parentId (articleId null).
     */
    @Override
    public void getComments(String articleId, long parentId, Integer limit, Integer offset, String language, ReturnBlock block) {
        // A null articleId, limit or offset is left out. parentId is a primitive long, so it is
        // always sent, with 0 sent as "0".
        performCall("get_comments", params("article_id", articleId, "parent_id", parentId, "limit", limit, "offset", offset, "language", language), block, new DataTransform() {
            @Override
            public Object transform(Object data) {
                ArrayList<Comment> comments = new ArrayList<Comment>();
                for (Map map : list(data)) {
                    Comment comment = new Comment();
                    comment.initWithDict(map);
                    comments.add(comment);
                }
                return comments;
            }
        });
    }

    /**
     * A new comment (commentId 0) or the edit of commentId; parentId 0 for a root comment.
     */
    @Override
    public void addComment(String text, String articleId, long commentId, long parentId, ReturnBlock block) {
        // commentId and parentId are always sent, with 0 sent as "0".
        performCall("add_comment", params("text", text, "article_id", articleId, "comment_id", commentId, "parent_id", parentId), block);
    }

    @Override
    public void deleteComment(long commentId, ReturnBlock block) {
        performCall("delete_comment", params("comment_id", commentId), block);
    }

    @Override
    public void flagComment(long commentId, String reason, ReturnBlock block) {
        performCall("flag_comment", params("comment_id", commentId, "reason", reason), block);
    }

    /* ---------------------------------------------------------------------------------------- *
     *                                          Users                                           *
     * ---------------------------------------------------------------------------------------- */

    @Override
    public void fetchUsers(CharSequence term, ReturnBlock block) {
        // The CharSequence is sent through toString.
        performCall("fetch_users", params("term", term), block, new DataTransform() {
            @Override
            public Object transform(Object data) {
                List<BaseUser> users = new ArrayList<BaseUser>();
                for (Map map : list(data)) {
                    users.add(new User(map));
                }
                return users;
            }
        });
    }

    @Override
    public void getAddressbook(ReturnBlock block) {
        performCall("get_addressbook", baseParams(), block, new DataTransform() {
            @Override
            public Object transform(Object data) {
                ArrayList<Map> maps = list(data);
                // The array has one slot per Map element that list kept.
                AddressBook[] books = new AddressBook[maps.size()];
                for (int i = 0; i < books.length; i++) {
                    books[i] = new AddressBook(maps.get(i));
                }
                return books;
            }
        });
    }

    public void searchAddressbook(String filter, ReturnBlock block) {
        performCall("search_addressbook", params("filter", filter), block, new DataTransform() {
            @Override
            public Object transform(Object data) {
                // Data that is not a Map, including null or a list, makes success receive null.
                return data instanceof Map ? new AddressBook((Map) data) : null;
            }
        });
    }

    public void getOtherUsersDetails(String otherUserId, ReturnBlock block) {
        performCall("get_other_users_details", params("other_user_id", otherUserId), block, new DataTransform() {
            @Override
            public Object transform(Object data) {
                return MAPPER.convertValue(data, UserDetails.class);
            }
        });
    }

    /**
     * The fields go as text parts, the new picture (if any) as the file part "image".
     */
    public void updateUserProfile(HashMap<Object, Object> fields, File image, ReturnBlock block) {
        // image is put first and the fields after it, so a field key can overwrite image or a
        // session key such as user_id. Each key is sent as its toString text.
        Map<String, Object> params = params("image", image);
        for (Map.Entry<Object, Object> field : fields.entrySet()) {
            params.put(field.getKey().toString(), field.getValue());
        }
        performCall("update_user_profile", params, block, new DataTransform() {
            @Override
            public Object transform(Object data) {
                return MAPPER.convertValue(data, UpdatedUserProfileData.class);
            }
        });
    }

    /* ---------------------------------------------------------------------------------------- *
     *                                  Messages and highlights                                 *
     * ---------------------------------------------------------------------------------------- */

    public void getMessages(ReturnBlock block) {
        performCall("get_messages", baseParams(), block, new DataTransform() {
            @Override
            public Object transform(Object data) {
                ArrayList<Message> messages = new ArrayList<Message>();
                for (Map map : list(data)) {
                    messages.add(new Message(map));
                }
                return messages;
            }
        });
    }

    public void setMessageRead(Long messageId, ReturnBlock block) {
        performCall("set_message_read", params("message_id", messageId), block);
    }

    public void setMessageUnread(Long messageId, ReturnBlock block) {
        performCall("set_message_unread", params("message_id", messageId), block);
    }

    /**
     * messageIds is a JSON array text such as "[1,2,3]".
     */
    public void setMessagesRead(String messageIds, ReturnBlock block) {
        // Sent as the string given, unlike a List value, which text would turn into JSON.
        performCall("set_messages_read", params("message_ids", messageIds), block);
    }

    public void deactivateMessage(Long messageId, ReturnBlock block) {
        performCall("deactivate_message", params("message_id", messageId), block);
    }

    public void getHighlights(ReturnBlock block) {
        performCall("get_highlights", baseParams(), block, new DataTransform() {
            @Override
            public Object transform(Object data) {
                ArrayList<Map> maps = list(data);
                // One Highlight for each Map element; initWithDict fills it after construction.
                Highlight[] highlights = new Highlight[maps.size()];
                for (int i = 0; i < highlights.length; i++) {
                    highlights[i] = new Highlight();
                    highlights[i].initWithDict(maps.get(i));
                }
                return highlights;
            }
        });
    }

    public void setHighlightSlideLike(int itemId, boolean like, ReturnBlock block) {
        // like is sent as "1" or "0".
        performCall("set_highlight_slide_like", params("item_id", itemId, "like", like), block);
    }

    public void setPromotionAction(int promotionId, ReturnBlock block) {
        performCall("set_promotion_action", params("promotion_id", promotionId), block);
    }
}
