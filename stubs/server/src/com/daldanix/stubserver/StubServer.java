/*
 * Stand-in for the services the app talks to and this machine cannot reach: the Beem backend
 * (every operation BeemTemplate calls, under /api/v4/<op>), the Cognito hosted
 * login with its token and user-info endpoints (/cognito/...), the Foursquare venue search
 * (/foursquare/v2/venues/search), the article assets and map locations (/assets/...) and the
 * images the app shows (/media/...) and the in-app web pages (/web/...). One program on the JDK's own HTTP server; its state lives in
 * memory, seeded from stubs/server/seed.json at start, and every write changes that state.
 */
package com.daldanix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class StubServer {

    private static final int PAGE = 20;
    private static final int MAX_UPLOAD = 10 * 1024 * 1024;
    private static final Pattern MENTION = Pattern.compile("\\[\\[\\s?uid\\s?:\\s?(\\d+)\\s?,");

    private static HttpServer server;
    private static ExecutorService executor;

    private final Object lock = new Object();
    private final Path assets;
    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtSecret = new byte[32];

    // seeded state
    private final Map<String, Object> config;
    private final Map<String, Object> cognitoClients = new HashMap<>();
    private final List<Object> languages;
    private final Map<Integer, Map<String, Object>> companies = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    private final List<Map<String, Object>> rootChannels = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> channels = new LinkedHashMap<>();
    private final Map<String, Object> channelSets;
    private final Map<Integer, Map<String, Object>> groups = new LinkedHashMap<>();
    private final List<Map<String, Object>> groupRequests;
    private final Map<Integer, Map<String, Object>> articles = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> comments = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> messages = new LinkedHashMap<>();
    private final List<Map<String, Object>> highlights;
    private final Map<Integer, Map<String, Object>> promotions = new LinkedHashMap<>();
    private final List<Map<String, Object>> hotlogin;
    private final List<Map<String, Object>> venues;
    private final Map<String, Object> media;
    private final Map<String, Object> webPages;

    // runtime state
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, byte[]> generated = new HashMap<>();
    private final Map<Integer, Map<String, Object>> sessions = new LinkedHashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<String, Map<String, Object>> authCodes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private int nextId = 100000;

    private static final class Upload {
        final byte[] bytes;
        final String type;
        final int width;
        final int height;

        Upload(byte[] bytes, String type, int width, int height) {
            this.bytes = bytes;
            this.type = type;
            this.width = width;
            this.height = height;
        }
    }

    /** A failure answered in the contract's error shape. */
    private static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its parameters (query, form or multipart text parts), files and own base URL. */
    private static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final String base;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        boolean tooLarge;
        Map<String, Object> user;

        Req(HttpExchange ex, String base) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.base = base;
        }
    }

    private static final class Part {
        final String filename;
        final String type;
        final byte[] bytes;

        Part(String filename, String type, byte[] bytes) {
            this.filename = filename;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /* ------------------------------------------------------------------------------------------ *
     *                                     Start and stop                                         *
     * ------------------------------------------------------------------------------------------ */

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        start(port, seed);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (seed " + seed + ")");
    }

    /** Starts the server on 127.0.0.1:port with fresh state read from seed; a running one is stopped first. */
    public static synchronized void start(int port, Path seed) throws IOException {
        stop();
        StubServer s = new StubServer(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", s::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        server = http;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    @SuppressWarnings("unchecked")
    private StubServer(Path seedFile) throws IOException {
        Map<String, Object> seed = m(Json.parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)));
        Path dir = seedFile.toAbsolutePath().getParent();
        assets = dir.resolve("assets");
        random.nextBytes(jwtSecret);
        config = m(seed.get("config"));
        for (Object c : l(m(seed.get("cognito")).get("clients"))) {
            cognitoClients.put(s(m(c).get("client_id")), c);
        }
        languages = l(seed.get("translation_languages"));
        index(seed.get("companies"), "company_id", companies);
        index(seed.get("users"), "user_id", users);
        for (Object c : l(seed.get("channels"))) {
            rootChannels.add(m(c));
            indexChannel(m(c), null);
        }
        channelSets = m(seed.get("channel_sets"));
        index(seed.get("groups"), "group_id", groups);
        groupRequests = (List<Map<String, Object>>) (List<?>) l(seed.get("group_requests"));
        index(seed.get("articles"), "article_id", articles);
        index(seed.get("comments"), "comment_id", comments);
        index(seed.get("messages"), "message_id", messages);
        highlights = (List<Map<String, Object>>) (List<?>) l(seed.get("highlights"));
        index(seed.get("promotions"), "id", promotions);
        hotlogin = (List<Map<String, Object>>) (List<?>) l(seed.get("hotlogin"));
        venues = (List<Map<String, Object>>) (List<?>) l(seed.get("venues"));
        media = m(seed.get("media"));
        webPages = m(seed.get("web_pages"));
    }

    private static void index(Object list, String key, Map<Integer, Map<String, Object>> into) {
        for (Object o : l(list)) {
            into.put(i(m(o).get(key)), m(o));
        }
    }

    private void indexChannel(Map<String, Object> c, Integer parent) {
        c.put("parent_id", parent);
        channels.put(i(c.get("category_id")), c);
        for (Object sub : l(c.get("subcategories"))) {
            indexChannel(m(sub), i(c.get("category_id")));
        }
    }

    /* ------------------------------------------------------------------------------------------ *
     *                                     HTTP plumbing                                          *
     * ------------------------------------------------------------------------------------------ */

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            Req r = new Req(ex, "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()));
            readParams(r);
            String p = r.path;
            if (p.startsWith("/api/v4/")) {
                Object payload;
                synchronized (lock) {
                    payload = api(p.substring("/api/v4/".length()), r);
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("data", payload);
                send(ex, 200, "application/json; charset=utf-8", Json.write(body));
            } else if (p.startsWith("/cognito/")) {
                synchronized (lock) {
                    cognito(p.substring("/cognito".length()), r);
                }
            } else if (p.equals("/foursquare/v2/venues/search")) {
                send(ex, 200, "application/json; charset=utf-8", Json.write(venueSearch(r)));
            } else if (p.startsWith("/assets/")) {
                serveAsset(r, p.substring("/assets/".length()));
            } else if (p.startsWith("/media/")) {
                serveMedia(r, p.substring("/media/".length()));
            } else if (p.startsWith("/web/") && webPages.containsKey(p.substring("/web/".length()))) {
                send(ex, 200, "text/html; charset=utf-8", expand(r, s(webPages.get(p.substring("/web/".length())))));
            } else if (p.startsWith("/a/")) {
                synchronized (lock) {
                    sharePage(r, p.substring("/a/".length()));
                }
            } else {
                throw new ApiError(404, "NOT_FOUND", "No such path: " + p);
            }
        } catch (ApiError e) {
            sendError(ex, e.status, e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, "SERVER_ERROR", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void sendError(HttpExchange ex, int status, String code, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", code);
        body.put("message", message);
        send(ex, status, "application/json; charset=utf-8", Json.write(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters, then the body: URL-encoded form or multipart (text parts and files). */
    private static void readParams(Req r) throws IOException {
        decodeForm(r.ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, r.params);
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body;
        try (InputStream in = r.ex.getRequestBody()) {
            body = in.readNBytes(MAX_UPLOAD * 3 + 1);
        }
        if (body.length == 0 || type == null) {
            return;
        }
        r.tooLarge = body.length > MAX_UPLOAD * 3;
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.ISO_8859_1), charsetOf(type), r.params);
        } else if (lower.startsWith("multipart/form-data")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (b.find()) {
                readMultipart(body, b.group(1), r);
            }
        }
    }

    private static Charset charsetOf(String contentType) {
        Matcher c = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType == null ? "" : contentType);
        try {
            return c.find() ? Charset.forName(c.group(1)) : StandardCharsets.UTF_8;
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static void decodeForm(String raw, Charset charset, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    private static void readMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) break;
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher ctype = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(head);
            String partType = ctype.find() ? ctype.group(1).trim() : null;
            if (name.find()) {
                if (file.find()) {
                    r.files.put(name.group(1), new Part(file.group(1), partType, content));
                } else {
                    r.params.put(name.group(1), new String(content, charsetOf(partType)));
                }
            }
            at = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /* ------------------------------------------------------------------------------------------ *
     *                                     Beem operations                                        *
     * ------------------------------------------------------------------------------------------ */

    private Object api(String op, Req r) {
        switch (op) {
            case "get_config": return getConfig(r);
            case "login": return login(r);
            case "check_hotlogin_code": return checkHotloginCode(r);
            case "check_hotlogin_auth": return checkHotloginAuth(r);
            case "record_event": return recordEvent(r, str(r, "event_name"), r.params.get("params"));
            case "on_end_session": return endSession(r);
            case "on_back_button_pressed": return recordEvent(r, "back_button_pressed", Json.write(obj("article_id", r.params.get("article_id"))));
            default: break;
        }
        r.user = currentUser(r);
        switch (op) {
            case "get_articles": return getArticles(r);
            case "search_articles": return searchArticles(r);
            case "get_article": return getArticle(r);
            case "delete_article": return deleteArticle(r);
            case "set_subscribed": return setSubscribed(r);
            case "add_sentiment_article": return addSentiment(r);
            case "get_likers": return getLikers(r);
            case "add_community_article": return addCommunityArticle(r);
            case "get_comments": return getComments(r);
            case "add_comment": return addComment(r);
            case "delete_comment": return deleteComment(r);
            case "flag_comment": return flagComment(r);
            case "fetch_users": return fetchUsers(r);
            case "get_addressbook": return getAddressbook(r);
            case "search_addressbook": return searchAddressbook(r);
            case "get_other_users_details": return otherUserDetails(r);
            case "update_user_profile": return updateUserProfile(r);
            case "set_user_consent": r.user.put("consent", bool(r, "consent") ? 1 : 0); return true;
            case "switch_network": return switchNetwork(r);
            case "get_messages": return userMessages(r.user);
            case "set_message_read": ownMessage(r, integer(r, "message_id")).put("read", 1); return true;
            case "set_message_unread": ownMessage(r, integer(r, "message_id")).put("read", 0); return true;
            case "set_messages_read": return setMessagesRead(r);
            case "deactivate_message": ownMessage(r, integer(r, "message_id")).put("active", false); return true;
            case "get_highlights": return getHighlights(r);
            case "set_highlight_slide_like": return setSlideLike(r);
            case "set_promotion_action": return promotionSeen(r);
            case "get_company_groups": return companyGroups(r);
            case "create_group_access_request": return groupAccessRequest(r);
            default: throw new ApiError(404, "UNKNOWN_OP", "Unknown operation " + op);
        }
    }

    private Map<String, Object> currentUser(Req r) {
        String id = r.params.get("user_id");
        Map<String, Object> u = id == null || !id.matches("\\d{1,9}") ? null : users.get(Integer.parseInt(id));
        if (u == null) {
            throw new ApiError(401, "UNKNOWN_USER", "Unknown user, please log in again");
        }
        String sid = r.params.getOrDefault("session_id", "");
        Map<String, Object> session = sid.matches("\\d{1,9}") ? sessions.get(Integer.parseInt(sid)) : null;
        if (!sid.isEmpty() && (session == null || !session.get("user_id").equals(u.get("user_id")))) {
            throw new ApiError(401, "UNKNOWN_SESSION", "Unknown session, please log in again");
        }
        return u;
    }

    private Object getConfig(Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : config.entrySet()) {
            out.put(e.getKey(), expand(r, s(e.getValue())));
        }
        return out;
    }

    /* ---- login ------------------------------------------------------------------------------ */

    private Object login(Req r) {
        String email = str(r, "email");
        Map<String, Object> u = userByEmail(email);
        if (u == null) {
            throw new ApiError(401, "UNKNOWN_EMAIL", "No account for " + email);
        }
        int company = i(u.get("company_id"));
        int sessionId = ++nextId;
        String accessToken = token();
        sessions.put(sessionId, obj("session_id", sessionId, "user_id", u.get("user_id"), "device_id", r.params.get("device_id"),
                "fcm_token", r.params.get("fcm_token"), "access_token", accessToken, "started", now(), "ended", null));
        u.put("device_id", r.params.get("device_id"));

        int likes = 0;
        for (Map<String, Object> a : articles.values()) {
            if (!isTrue(a.get("deleted")) && u.get("user_id").equals(a.get("author_id"))) likes += l(a.get("likes")).size();
        }
        int ownComments = 0;
        for (Map<String, Object> c : comments.values()) {
            if (!isTrue(c.get("deleted")) && u.get("user_id").equals(c.get("user_id"))) ownComments++;
        }
        Map<String, Object> comp = companies.get(company);
        Map<String, Object> custom = m(comp.get("app_customisation"));

        Map<String, Object> d = new LinkedHashMap<>();
        d.put("user_id", u.get("user_id"));
        d.put("company_id", company);
        d.put("session_id", sessionId);
        d.put("user_type", u.get("user_type"));
        d.put("user_auth", i(u.get("user_type")) != 0);
        d.put("email", u.get("email"));
        d.put("firstname", u.get("firstname"));
        d.put("lastname", u.get("lastname"));
        d.put("job_title", u.get("job_title"));
        d.put("job_title_since_date", u.get("job_title_since_date"));
        d.put("department", u.get("department"));
        d.put("location", u.get("location"));
        d.put("contact_number", u.get("contact_number"));
        d.put("skills", u.get("skills"));
        d.put("pic_url", avatarUrl(r, u));
        d.put("thumbnails", thumbnails(r, u));
        d.put("chatter_user_id", "");
        d.put("sentiment_rating", likes);
        d.put("positive_sentiment", likes);
        d.put("negative_sentiment", 0);
        d.put("follower_count", u.get("follower_count"));
        d.put("comment_count", ownComments);
        d.put("points", u.get("points"));
        d.put("consent", u.get("consent"));
        d.put("access_token", accessToken);
        d.put("refresh_token", token());
        d.put("token_expires_in", 3600);
        d.put("russian", 0);
        d.put("video_enabled", comp.get("video_enabled"));
        d.put("beem_it_enabled", 1);
        d.put("sentiment_buttons_enabled", 1);
        d.put("min_mandatory_ios_app_version", "1.0");
        d.put("web_mode", isTrue(u.get("web_mode")));
        for (String k : new String[]{"web_mode_url", "on_login_url"}) {
            if (u.get(k) != null) d.put(k, expand(r, s(u.get(k))));
        }
        d.put("feed_source_object", comp.get("feed_sources"));
        d.put("app_customisation", obj("colour_pos", custom.get("colour_pos"), "colour_mid", custom.get("colour_mid"),
                "colour_neg", custom.get("colour_neg"), "logo", obj("original", mediaUrl(r, s(custom.get("logo"))))));
        List<Object> comps = new ArrayList<>();
        for (Object id : l(u.get("companies"))) {
            Map<String, Object> c = companies.get(i(id));
            comps.add(obj("company_id", c.get("company_id"), "company_name", c.get("company_name"), "default_company", i(id) == company,
                    "yammer_network_id", "", "yammer_name", "", "yammer_client_id", "", "yammer_client_secret", "",
                    "chatter_network_id", "", "languages", c.get("languages")));
        }
        d.put("companies", comps);
        d.put("messages", userMessages(u));
        d.put("translation_languages", languages);
        List<Object> promos = new ArrayList<>();
        for (Map<String, Object> p : promotions.values()) {
            if (i(p.get("company_id")) != company || i(p.get("expiry_timestamp")) < now()) continue;
            Map<String, Object> pm = obj("id", p.get("id"), "expiry_timestamp", p.get("expiry_timestamp"), "page_html", p.get("page_html"),
                    "popover", p.get("popover"), "seen", l(p.get("seen_by")).contains(u.get("user_id")));
            promos.add(pm);
            if (isTrue(p.get("popover"))) d.put("promotion", pm);
        }
        if (!promos.isEmpty()) d.put("promotions", promos);

        List<Object> tree = new ArrayList<>();
        for (Map<String, Object> c : rootChannels) {
            if (canSee(u, c)) tree.add(categoryMap(r, u, c));
        }
        d.put("categories_array", tree);
        List<Object> sets = new ArrayList<>();
        for (Object set : l(channelSets.get(String.valueOf(company)))) {
            List<Object> ids = new ArrayList<>();
            for (Object id : l(m(set).get("channel_ids"))) {
                if (channels.containsKey(i(id)) && canSee(u, channels.get(i(id)))) ids.add(id);
            }
            sets.add(obj("title", m(set).get("title"), "channel_ids", ids));
        }
        d.put("channel_sets", sets);
        return obj("result_login", d);
    }

    private Map<String, Object> categoryMap(Req r, Map<String, Object> u, Map<String, Object> c) {
        Map<String, Object> out = obj("category_id", c.get("category_id"), "category_name", c.get("category_name"),
                "image_url", mediaUrl(r, s(c.get("image"))), "search_enabled", c.get("search_enabled"),
                "beem_it_enabled", c.get("beem_it_enabled"), "core", c.get("core"), "in_tab_bar", c.get("in_tab_bar"),
                "feedback", isTrue(c.get("feedback")), "moderated", isTrue(c.get("moderated")));
        for (String k : new String[]{"language_filter", "web_url", "tags"}) {
            if (c.get(k) != null) out.put(k, k.equals("web_url") ? expand(r, s(c.get(k))) : c.get(k));
        }
        List<Object> subs = new ArrayList<>();
        for (Object sub : l(c.get("subcategories"))) {
            if (canSee(u, m(sub))) subs.add(categoryMap(r, u, m(sub)));
        }
        if (!subs.isEmpty()) out.put("subcategories", subs);
        return out;
    }

    private Object checkHotloginCode(Req r) {
        String code = str(r, "code").trim();
        for (Map<String, Object> h : hotlogin) {
            if (s(h.get("code")).equalsIgnoreCase(code)) {
                return list(h.get("prompts"), h.get("prompt_id"));
            }
        }
        return false;
    }

    private Object checkHotloginAuth(Req r) {
        String promptId = str(r, "prompt_id");
        List<Object> answers = l(parseJson(str(r, "answers"), "answers"));
        for (Map<String, Object> h : hotlogin) {
            if (!s(h.get("prompt_id")).equals(promptId)) continue;
            List<Object> expected = l(h.get("answers"));
            boolean right = expected.size() == answers.size();
            for (int k = 0; right && k < expected.size(); k++) {
                right = s(expected.get(k)).trim().equalsIgnoreCase(String.valueOf(answers.get(k)).trim());
            }
            if (right) {
                Map<String, Object> u = userByEmail(s(h.get("email")));
                u.put("device_id", r.params.get("device_id"));
                return u.get("email");
            }
        }
        throw new ApiError(401, "WRONG_ANSWERS", "The answers do not match");
    }

    private Object recordEvent(Req r, String name, String params) {
        String id = r.params.get("user_id");
        events.add(obj("user_id", id, "session_id", r.params.get("session_id"), "event_name", name,
                "params", params == null || params.isEmpty() ? null : parseJson(params, "params"), "timestamp", now()));
        return true;
    }

    private Object endSession(Req r) {
        String sid = r.params.get("session_id");
        Map<String, Object> session = sid == null || !sid.matches("\\d{1,9}") ? null : sessions.get(Integer.parseInt(sid));
        if (session != null) {
            session.put("ended", now());
            session.put("last_article_id", r.params.get("article_id"));
        }
        return recordEvent(r, "session_ended", Json.write(obj("article_id", r.params.get("article_id"))));
    }

    private Object switchNetwork(Req r) {
        int network = integer(r, "network_id");
        if (!companies.containsKey(network)) {
            throw new ApiError(404, "NETWORK_NOT_FOUND", "No network " + network);
        }
        if (!l(r.user.get("companies")).contains(network)) {
            throw new ApiError(403, "NOT_A_MEMBER", "You are not a member of " + companies.get(network).get("company_name"));
        }
        r.user.put("company_id", network);
        return true;
    }

    /* ---- articles --------------------------------------------------------------------------- */

    private Object getArticles(Req r) {
        Map<String, Object> channel = visibleChannel(r.user, str(r, "channel_id"));
        Set<Integer> ids = feedChannels(r.user, channel);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> a : articles.values()) {
            if (visible(r.user, a) && ids.contains(i(a.get("channel_id")))) found.add(a);
        }
        int offset = integer(r, "offset", 0);
        List<Object> page = articlePage(r, found, offset);
        if (offset == 0 && isTrue(channel.get("all"))) {
            for (Map<String, Object> p : promotions.values()) {
                if (i(p.get("company_id")) == i(r.user.get("company_id")) && isTrue(p.get("popover"))
                        && i(p.get("expiry_timestamp")) > now() && !l(p.get("seen_by")).contains(r.user.get("user_id"))) {
                    page.add(0, obj("article_id", "promotion-" + p.get("id"), "channel_id", channel.get("category_id"),
                            "heading", p.get("title"), "body", p.get("body"), "sentiment_rating", 0, "current_reading", 0,
                            "comment_count", 0, "has_read", 0, "has_voted", 0, "publish_timestamp", now()));
                }
            }
        }
        return page;
    }

    private Object searchArticles(Req r) {
        String term = str(r, "term").trim().toLowerCase(Locale.ROOT);
        String filter = r.params.getOrDefault("filter", "all");
        if (term.startsWith("#") || term.startsWith("@")) term = term.substring(1);
        Set<Integer> within = null;
        String csv = r.params.get("channel_ids");
        if (csv != null && !csv.trim().isEmpty()) {
            within = new HashSet<>();
            for (String id : csv.split(",")) {
                if (id.trim().isEmpty()) continue;
                within.addAll(feedChannels(r.user, visibleChannel(r.user, id.trim())));
            }
        }
        Pattern hashtag = Pattern.compile("#" + Pattern.quote(term) + "(?![\\w])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> a : articles.values()) {
            if (!visible(r.user, a) || within != null && !within.contains(i(a.get("channel_id"))) || term.isEmpty()) continue;
            String text = (s(a.get("heading")) + " " + String.join(" ", strings(a.get("paragraphs"))).replaceAll("<[^>]*>", " "))
                    .toLowerCase(Locale.ROOT);
            String author = fullName(users.get(i(a.get("author_id")))).toLowerCase(Locale.ROOT);
            boolean tag = hashtag.matcher(text).find();
            boolean match;
            switch (filter) {
                case "hashtag": match = tag; break;
                case "user": match = author.contains(term); break;
                case "content": match = text.contains(term); break;
                default: match = text.contains(term) || tag || author.contains(term);
            }
            if (match) found.add(a);
        }
        return articlePage(r, found, integer(r, "offset", 0));
    }

    private List<Object> articlePage(Req r, List<Map<String, Object>> found, int offset) {
        found.sort(Comparator.comparing((Map<String, Object> a) -> i(a.get("publish_timestamp")))
                .thenComparing(a -> i(a.get("article_id"))).reversed());
        int limit = integer(r, "limit", PAGE);
        List<Object> page = new ArrayList<>();
        for (int k = Math.max(0, offset); k < found.size() && page.size() < limit; k++) {
            page.add(articleItem(r, found.get(k)));
        }
        return page;
    }

    private Map<String, Object> articleItem(Req r, Map<String, Object> a) {
        Map<String, Object> author = users.get(i(a.get("author_id")));
        int likes = l(a.get("likes")).size();
        int views = views(a);
        int commentCount = liveComments(i(a.get("article_id")), null).size();
        String image = mediaUrl(r, s(a.get("image")));
        String thumb = a.get("thumb") != null ? s(a.get("thumb")) : s(a.get("image"));
        Map<String, Object> item = obj("article_id", a.get("article_id"), "channel_id", a.get("channel_id"),
                "heading", a.get("heading"), "author", fullName(author), "pic_url", avatarUrl(r, author),
                "article_type", a.get("article_type"), "feed_source_id", a.get("feed_source_id"),
                "image_url", image, "publish_timestamp", a.get("publish_timestamp"),
                "sentiment_rating", likes, "positive_sentiment", likes, "negative_sentiment", 0,
                "current_reading", views, "comment_count", commentCount, "popularity", views + 2 * commentCount + 3 * likes,
                "has_read", l(a.get("readers")).contains(r.user.get("user_id")) ? 1 : 0,
                "has_voted", likedBy(a, r.user) ? 1 : 0,
                "thumbnails", obj("640x352", size(r, thumb), "original", size(r, s(a.get("image")))));
        return item;
    }

    private Object getArticle(Req r) {
        Map<String, Object> a = visibleArticle(r);
        Object uid = r.user.get("user_id");
        if (!l(a.get("readers")).contains(uid)) l(a.get("readers")).add(uid);
        String original = s(a.get("language"));
        String language = r.params.get("language");
        Map<String, Object> translated = m(language == null ? null : m(a.get("translations")).get(language));
        String heading = translated.isEmpty() ? s(a.get("heading")) : s(translated.get("heading"));
        List<String> paragraphs = strings(translated.isEmpty() ? a.get("paragraphs") : translated.get("paragraphs"));
        List<Object> paras = new ArrayList<>();
        for (String p : paragraphs) {
            paras.add(obj("content", expand(r, p), "comments_array", new ArrayList<>()));
        }
        if (a.get("location_name") != null) {
            paras.add(obj("content", "<p class=\"location\">" + html(s(a.get("location_name"))) + "</p>", "comments_array", new ArrayList<>()));
        }
        int limit = integer(r, "limit", PAGE);
        String page = r.params.get("page");
        int offset = (page == null || !page.matches("\\d{1,6}") ? 0 : Integer.parseInt(page)) * limit;
        List<Map<String, Object>> roots = liveComments(i(a.get("article_id")), 0);
        List<Object> embedded = new ArrayList<>();
        for (int k = offset; k < roots.size() && embedded.size() < limit; k++) {
            embedded.add(commentMap(r, roots.get(k), language, true));
        }
        Map<String, Object> author = users.get(i(a.get("author_id")));
        String link = r.base + "/a/" + a.get("article_id");
        int likes = l(a.get("likes")).size();
        return obj("article_id", a.get("article_id"), "channel_id", String.valueOf(a.get("channel_id")),
                "article_type", a.get("article_type"), "author", fullName(author), "pic_url", avatarUrl(r, author),
                "heading", heading, "paragraph_array", paras, "image_url", mediaUrl(r, s(a.get("image"))),
                "publish_timestamp", a.get("publish_timestamp"), "feed_source_id", a.get("feed_source_id"),
                "comment_count", roots.size(), "current_reading", views(a),
                "sentiment_rating", likes, "positive_sentiment", likes, "negative_sentiment", 0,
                "has_voted", likedBy(a, r.user), "can_delete", uid.equals(a.get("author_id")),
                "can_share_to_public", a.get("can_share_to_public"), "link", link,
                "share_urls", obj("source", link, "tw", link + "?via=tw", "fb", link + "?via=fb", "li", link + "?via=li"),
                "language", translated.isEmpty() ? original : language, "source_language", original,
                "comments_enabled", a.get("comments_enabled"), "subscribed", l(a.get("subscribers")).contains(uid),
                "comments", embedded);
    }

    private Object deleteArticle(Req r) {
        Map<String, Object> a = visibleArticle(r);
        if (!r.user.get("user_id").equals(a.get("author_id"))) {
            throw new ApiError(403, "NOT_ALLOWED", "Only the author can delete this article");
        }
        a.put("deleted", true);
        return true;
    }

    private Object setSubscribed(Req r) {
        Map<String, Object> a = visibleArticle(r);
        List<Object> subs = l(a.get("subscribers"));
        subs.remove(r.user.get("user_id"));
        if (bool(r, "subscribed")) subs.add(r.user.get("user_id"));
        return true;
    }

    private Object addSentiment(Req r) {
        Map<String, Object> a = visibleArticle(r);
        double value;
        try {
            value = Double.parseDouble(str(r, "value"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "BAD_PARAM", "value must be a number");
        }
        List<Object> likes = l(a.get("likes"));
        boolean had = likedBy(a, r.user);
        likes.removeIf(x -> m(x).get("user_id").equals(r.user.get("user_id")));
        if (value > 0) {
            likes.add(obj("user_id", r.user.get("user_id"), "timestamp", now()));
            if (!had) {
                notify(i(a.get("author_id")), r.user, 2, "New like", fullName(r.user) + " likes \"" + a.get("heading") + "\"", a);
            }
        }
        return true;
    }

    private Object getLikers(Req r) {
        Map<String, Object> a = visibleArticle(r);
        List<Object> likes = new ArrayList<>(l(a.get("likes")));
        likes.sort(Comparator.comparing((Object x) -> i(m(x).get("timestamp"))).reversed());
        int offset = integer(r, "offset", 0);
        int limit = integer(r, "limit", PAGE);
        List<Object> out = new ArrayList<>();
        for (int k = Math.max(0, offset); k < likes.size() && out.size() < limit; k++) {
            Map<String, Object> u = users.get(i(m(likes.get(k)).get("user_id")));
            out.add(obj("user_id", u.get("user_id"), "firstname", u.get("firstname"), "lastname", u.get("lastname"),
                    "timestamp", m(likes.get(k)).get("timestamp"), "pic_url", avatarUrl(r, u)));
        }
        return out;
    }

    private Object addCommunityArticle(Req r) {
        if (r.tooLarge) return obj("error", "UPLOAD_ERR_INI_SIZE");
        String title = r.params.getOrDefault("title", "").trim();
        String body = r.params.getOrDefault("body", "").trim();
        if (title.isEmpty() || body.isEmpty()) return obj("error", "MISSING_CONTENT");
        Map<String, Object> channel = visibleChannel(r.user, str(r, "category_id"));
        if (!isTrue(channel.get("beem_it_enabled"))) {
            throw new ApiError(403, "CHANNEL_NOT_WRITABLE", "You cannot post to " + channel.get("category_name"));
        }
        // the picture (for a video, its frame) is required; the video is optional
        Part image = r.files.get("image");
        Part video = r.files.get("video");
        boolean hasVideo = video != null && video.bytes.length > 0;
        if (image == null || image.bytes.length == 0) return obj("error", "UPLOAD_ERR_NO_FILE");
        if (image.bytes.length > MAX_UPLOAD || hasVideo && video.bytes.length > MAX_UPLOAD) return obj("error", "UPLOAD_ERR_INI_SIZE");
        BufferedImage picture = decode(image.bytes);
        if (picture == null) return obj("error", "UPLOAD_ERR_EXTENSION");
        int id = ++nextId;
        String name = "upload_" + id + ext(image, "png");
        uploads.put(name, new Upload(image.bytes, contentType(image, "image/png"), picture.getWidth(), picture.getHeight()));
        String thumb = "upload_" + id + "_640x352.png";
        uploads.put(thumb, new Upload(png(crop(picture, thumbRect(r.params.get("thumb_rect"), picture), 640, 352)), "image/png", 640, 352));
        Map<String, Object> a = obj("article_id", id, "channel_id", channel.get("category_id"), "company_id", channel.get("company_id"),
                "author_id", r.user.get("user_id"), "heading", title, "image", name, "thumb", thumb, "publish_timestamp", now(),
                "article_type", hasVideo ? 2 : 1, "feed_source_id", 2, "language", "en", "views", 0, "comments_enabled", 1,
                "can_share_to_public", true, "readers", new ArrayList<>(), "subscribers", list(r.user.get("user_id")),
                "likes", new ArrayList<>());
        List<Object> paragraphs = new ArrayList<>();
        if (hasVideo) {
            String movie = "upload_" + id + "_video" + ext(video, "mp4");
            uploads.put(movie, new Upload(video.bytes, contentType(video, "video/mp4"), 0, 0));
            paragraphs.add("<p><video controls poster=\"{base}/media/" + name + "\" src=\"{base}/media/" + movie + "\"></video></p>");
        }
        for (String p : body.split("\\n\\s*\\n")) {
            // quotes stay as typed: the app finds mentions ([[uid:n,txt:"name"]]) in the paragraph text
            paragraphs.add("<p>" + html(p.trim()).replace("&quot;", "\"").replace("\n", "<br>") + "</p>");
        }
        a.put("paragraphs", paragraphs);
        if (r.params.get("location_name") != null && !r.params.get("location_name").isEmpty()) {
            a.put("location_name", r.params.get("location_name"));
        }
        articles.put(id, a);
        notifyMentions(body, r.user, a);
        return articleItem(r, a);
    }

    /* ---- comments --------------------------------------------------------------------------- */

    private Object getComments(Req r) {
        int parent = integer(r, "parent_id", 0);
        String language = r.params.get("language");
        List<Map<String, Object>> found;
        if (parent == 0) {
            found = liveComments(i(visibleArticle(r).get("article_id")), 0);
        } else {
            Map<String, Object> p = comment(parent);
            visibleArticle(r.user, i(p.get("article_id")));
            found = liveComments(i(p.get("article_id")), parent);
        }
        int offset = integer(r, "offset", 0);
        int limit = integer(r, "limit", PAGE);
        List<Object> out = new ArrayList<>();
        for (int k = Math.max(0, offset); k < found.size() && out.size() < limit; k++) {
            out.add(commentMap(r, found.get(k), language, parent == 0));
        }
        return out;
    }

    private Object addComment(Req r) {
        String text = str(r, "text").trim();
        if (text.isEmpty()) throw new ApiError(400, "MISSING_CONTENT", "The comment is empty");
        int edited = integer(r, "comment_id", 0);
        if (edited != 0) {
            Map<String, Object> c = comment(edited);
            visibleArticle(r.user, i(c.get("article_id")));
            if (!r.user.get("user_id").equals(c.get("user_id"))) {
                throw new ApiError(403, "NOT_ALLOWED", "Only the author can edit this comment");
            }
            c.put("comment", text);
            c.put("edited", now());
            c.remove("translations");
            return commentMap(r, c, null, c.get("parent_id").equals(0));
        }
        Map<String, Object> a = visibleArticle(r);
        if (i(a.get("comments_enabled")) == 3 || i(a.get("comments_enabled")) == 0) {
            throw new ApiError(403, "COMMENTS_CLOSED", "Comments are closed for this article");
        }
        int parent = integer(r, "parent_id", 0);
        if (parent != 0) {
            Map<String, Object> p = comment(parent);
            if (!p.get("article_id").equals(a.get("article_id"))) {
                throw new ApiError(400, "BAD_PARAM", "Comment " + parent + " belongs to another article");
            }
            if (i(p.get("parent_id")) != 0) parent = i(p.get("parent_id"));
        }
        int id = ++nextId;
        Map<String, Object> c = obj("comment_id", id, "article_id", a.get("article_id"), "parent_id", parent,
                "user_id", r.user.get("user_id"), "comment", text, "timestamp", now(), "language", "en");
        comments.put(id, c);
        Set<Integer> told = new HashSet<>(notifyMentions(text, r.user, a));
        String what = fullName(r.user) + " commented on \"" + a.get("heading") + "\"";
        if (parent != 0 && told.add(i(comment(parent).get("user_id")))) {
            notify(i(comment(parent).get("user_id")), r.user, 1, "New reply", fullName(r.user) + " replied to your comment", a);
        }
        for (Object subscriber : l(a.get("subscribers"))) {
            if (told.add(i(subscriber))) notify(i(subscriber), r.user, 1, "New comment", what, a);
        }
        return commentMap(r, c, null, parent == 0);
    }

    private Object deleteComment(Req r) {
        Map<String, Object> c = comment(integer(r, "comment_id"));
        visibleArticle(r.user, i(c.get("article_id")));
        if (!r.user.get("user_id").equals(c.get("user_id"))) {
            throw new ApiError(403, "NOT_ALLOWED", "Only the author can delete this comment");
        }
        c.put("deleted", true);
        return true;
    }

    private Object flagComment(Req r) {
        Map<String, Object> c = comment(integer(r, "comment_id"));
        visibleArticle(r.user, i(c.get("article_id")));
        List<Object> flags = l(c.computeIfAbsent("flags", k -> new ArrayList<>()));
        flags.removeIf(f -> m(f).get("user_id").equals(r.user.get("user_id")));
        flags.add(obj("user_id", r.user.get("user_id"), "reason", r.params.getOrDefault("reason", ""), "timestamp", now()));
        return true;
    }

    private List<Map<String, Object>> liveComments(int articleId, Integer parent) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : comments.values()) {
            if (i(c.get("article_id")) != articleId || isTrue(c.get("deleted"))) continue;
            int p = i(c.get("parent_id"));
            if (p != 0 && (isTrue(comments.get(p).get("deleted")))) continue;
            if (parent == null || p == parent) out.add(c);
        }
        Comparator<Map<String, Object>> byTime = Comparator.comparing((Map<String, Object> c) -> i(c.get("timestamp")))
                .thenComparing(c -> i(c.get("comment_id")));
        // root comments newest first, replies in the order they were written
        out.sort(parent != null && parent == 0 ? byTime.reversed() : byTime);
        return out;
    }

    private Map<String, Object> commentMap(Req r, Map<String, Object> c, String language, boolean withChildren) {
        Map<String, Object> u = users.get(i(c.get("user_id")));
        String original = s(c.get("language"));
        Object translated = language == null ? null : m(c.get("translations")).get(language);
        Map<String, Object> out = obj("comment_id", c.get("comment_id"), "user_id", c.get("user_id"), "chatter_user_id", "",
                "firstname", u.get("firstname"), "lastname", u.get("lastname"), "pic_url", avatarUrl(r, u),
                "timestamp", c.get("timestamp"), "comment", translated != null ? translated : c.get("comment"),
                "language", translated != null ? language : original, "source_language", original,
                "parent_id", c.get("parent_id"));
        if (withChildren) {
            List<Map<String, Object>> replies = liveComments(i(c.get("article_id")), i(c.get("comment_id")));
            List<Object> children = new ArrayList<>();
            for (int k = 0; k < replies.size() && k < 3; k++) {
                children.add(commentMap(r, replies.get(k), language, false));
            }
            out.put("child_count", replies.size());
            out.put("children", children);
        }
        return out;
    }

    /* ---- users ------------------------------------------------------------------------------ */

    private Object fetchUsers(Req r) {
        String term = str(r, "term").trim().toLowerCase(Locale.ROOT);
        if (term.startsWith("@")) term = term.substring(1);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> u : colleagues(r.user)) {
            if (u == r.user) continue;
            String name = fullName(u).toLowerCase(Locale.ROOT);
            if (name.startsWith(term) || s(u.get("lastname")).toLowerCase(Locale.ROOT).startsWith(term)) {
                out.add(userMap(r, u));
            }
            if (out.size() == 10) break;
        }
        return out;
    }

    private Object getAddressbook(Req r) {
        Map<String, List<Object>> byLetter = new TreeMap<>();
        for (Map<String, Object> u : colleagues(r.user)) {
            byLetter.computeIfAbsent(letter(u), k -> new ArrayList<>()).add(userMap(r, u));
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : byLetter.entrySet()) {
            out.add(obj("letter", e.getKey(), "users", e.getValue()));
        }
        return out;
    }

    private Object searchAddressbook(Req r) {
        String filter = str(r, "filter").trim().toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> u : colleagues(r.user)) {
            String text = String.join(" ", fullName(u), s(u.get("job_title")), s(u.get("department")), s(u.get("location")),
                    s(u.get("email"))).toLowerCase(Locale.ROOT);
            if (text.contains(filter)) found.add(userMap(r, u));
        }
        return obj("letter", filter.isEmpty() ? "" : filter.substring(0, 1).toUpperCase(Locale.ROOT), "users", found);
    }

    private Object otherUserDetails(Req r) {
        String id = str(r, "other_user_id");
        Map<String, Object> u = id.matches("\\d{1,9}") ? users.get(Integer.parseInt(id)) : null;
        if (u == null || !sharesCompany(r.user, u)) {
            throw new ApiError(404, "USER_NOT_FOUND", "No user " + id);
        }
        return obj("user_id", u.get("user_id"), "firstname", u.get("firstname"), "lastname", u.get("lastname"),
                "job_title", u.get("job_title"), "department", u.get("department"), "location", u.get("location"),
                "contact_number", u.get("contact_number"), "email", u.get("email"), "skills", u.get("skills"),
                "pic_url", avatarUrl(r, u), "thumbnails", thumbnails(r, u));
    }

    private Object updateUserProfile(Req r) {
        Map<String, Object> u = r.user;
        if (r.params.containsKey("firstname") && r.params.get("firstname").trim().isEmpty()
                || r.params.containsKey("lastname") && r.params.get("lastname").trim().isEmpty()) {
            throw new ApiError(400, "MISSING_NAME", "First and last name cannot be empty");
        }
        Part image = r.files.get("image");
        BufferedImage picture = null;
        if (image != null && !"1".equals(r.params.get("remove_profile_image"))) {
            picture = decode(image.bytes);
            if (picture == null) throw new ApiError(400, "INVALID_IMAGE", "The picture could not be read");
        }
        for (String k : new String[]{"firstname", "lastname", "job_title", "job_title_since_date", "department", "contact_number", "location", "skills"}) {
            if (r.params.containsKey(k)) u.put(k, r.params.get(k).trim());
        }
        if ("1".equals(r.params.get("remove_profile_image"))) {
            u.put("avatar", "avatar_default.png");
            u.remove("avatar_thumb");
        } else if (picture != null) {
            int id = ++nextId;
            String name = "upload_" + id + ext(image, "png");
            uploads.put(name, new Upload(image.bytes, contentType(image, "image/png"), picture.getWidth(), picture.getHeight()));
            String thumb = "upload_" + id + "_100x100.png";
            uploads.put(thumb, new Upload(png(crop(picture, null, 100, 100)), "image/png", 100, 100));
            u.put("avatar", name);
            u.put("avatar_thumb", thumb);
        }
        return obj("firstname", u.get("firstname"), "lastname", u.get("lastname"), "job_title", u.get("job_title"),
                "job_title_since_date", u.get("job_title_since_date"), "department", u.get("department"),
                "location", u.get("location"), "contact_number", u.get("contact_number"), "skills", u.get("skills"),
                "pic_url", avatarUrl(r, u), "thumbnails", thumbnails(r, u));
    }

    private List<Map<String, Object>> colleagues(Map<String, Object> me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : users.values()) {
            int type = i(u.get("user_type"));
            if (type != 0 && type != 2 && l(u.get("companies")).contains(me.get("company_id"))) out.add(u);
        }
        out.sort(Comparator.comparing((Map<String, Object> u) -> s(u.get("lastname")).toLowerCase(Locale.ROOT))
                .thenComparing(u -> s(u.get("firstname")).toLowerCase(Locale.ROOT)));
        return out;
    }

    private boolean sharesCompany(Map<String, Object> a, Map<String, Object> b) {
        for (Object c : l(a.get("companies"))) {
            if (l(b.get("companies")).contains(c)) return true;
        }
        return false;
    }

    private static String letter(Map<String, Object> u) {
        String last = s(u.get("lastname"));
        return last.isEmpty() ? "#" : last.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    private Map<String, Object> userMap(Req r, Map<String, Object> u) {
        return obj("user_id", u.get("user_id"), "firstname", u.get("firstname"), "lastname", u.get("lastname"),
                "job_title", u.get("job_title"), "department", u.get("department"), "location", u.get("location"),
                "email", u.get("email"), "pic_url", avatarUrl(r, u));
    }

    /* ---- messages, highlights, promotions --------------------------------------------------- */

    private List<Object> userMessages(Map<String, Object> u) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> msg : messages.values()) {
            if (msg.get("user_id").equals(u.get("user_id")) && isTrue(msg.get("active")) && msg.get("company_id").equals(u.get("company_id"))) {
                mine.add(msg);
            }
        }
        // oldest first: MessagesActivity reverses the list
        mine.sort(Comparator.comparing((Map<String, Object> msg) -> i(msg.get("timestamp"))).thenComparing(msg -> i(msg.get("message_id"))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> msg : mine) {
            out.add(obj("message_id", msg.get("message_id"), "title", msg.get("title"), "message", msg.get("message"),
                    "article_id", msg.get("article_id"), "channel_id", msg.get("channel_id"), "company_id", msg.get("company_id"),
                    "read", msg.get("read"), "amplify", msg.get("amplify"), "timestamp", msg.get("timestamp"),
                    "notification_type", msg.get("notification_type")));
        }
        return out;
    }

    private Map<String, Object> ownMessage(Req r, int id) {
        Map<String, Object> msg = messages.get(id);
        if (msg == null || !msg.get("user_id").equals(r.user.get("user_id")) || !isTrue(msg.get("active"))) {
            throw new ApiError(404, "MESSAGE_NOT_FOUND", "No message " + id);
        }
        return msg;
    }

    private Object setMessagesRead(Req r) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object id : l(parseJson(str(r, "message_ids"), "message_ids"))) {
            if (!(id instanceof Number)) throw new ApiError(400, "BAD_PARAM", "message_ids must be numbers");
            found.add(ownMessage(r, i(id)));
        }
        for (Map<String, Object> msg : found) {
            msg.put("read", 1);
        }
        return true;
    }

    /** Adds a message for a user about an article; nobody is told about their own actions. */
    private void notify(int userId, Map<String, Object> actor, int type, String title, String text, Map<String, Object> a) {
        if (userId == i(actor.get("user_id")) || !users.containsKey(userId)) return;
        int id = ++nextId;
        messages.put(id, obj("message_id", id, "user_id", userId, "title", title, "message", text,
                "article_id", a.get("article_id"), "channel_id", a.get("channel_id"), "company_id", a.get("company_id"),
                "read", 0, "amplify", 0, "timestamp", now(), "notification_type", type, "active", true));
    }

    private List<Integer> notifyMentions(String text, Map<String, Object> actor, Map<String, Object> a) {
        List<Integer> told = new ArrayList<>();
        Matcher mention = MENTION.matcher(text);
        while (mention.find()) {
            int id = Integer.parseInt(mention.group(1));
            if (!told.contains(id) && users.containsKey(id) && sharesCompany(actor, users.get(id))) {
                told.add(id);
                notify(id, actor, 3, "You were mentioned", fullName(actor) + " mentioned you in \"" + a.get("heading") + "\"", a);
            }
        }
        return told;
    }

    private Object getHighlights(Req r) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> h : highlights) {
            if (h.get("company_id").equals(r.user.get("company_id"))) mine.add(h);
        }
        mine.sort(Comparator.comparing((Map<String, Object> h) -> i(h.get("updated_at"))).reversed());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> h : mine) {
            List<Object> slides = new ArrayList<>();
            for (Object o : l(h.get("slides"))) {
                Map<String, Object> sl = m(o);
                slides.add(obj("item_id", sl.get("item_id"), "type", sl.get("type"), "content", mediaUrl(r, s(sl.get("image"))),
                        "text", sl.get("text"), "likes", l(sl.get("likes")).size(), "shares", sl.get("shares"),
                        "action_type", sl.get("action_type"), "action_data", sl.get("action_data") == null ? null : expand(r, s(sl.get("action_data"))),
                        "liked", l(sl.get("likes")).contains(r.user.get("user_id"))));
            }
            out.add(obj("highlight_id", h.get("highlight_id"), "title", h.get("title"), "details", h.get("details"),
                    "updated_at", h.get("updated_at"), "config", h.get("config"), "content", slides));
        }
        return out;
    }

    private Object setSlideLike(Req r) {
        int item = integer(r, "item_id");
        for (Map<String, Object> h : highlights) {
            if (!h.get("company_id").equals(r.user.get("company_id"))) continue;
            for (Object o : l(h.get("slides"))) {
                if (i(m(o).get("item_id")) == item) {
                    List<Object> likes = l(m(o).get("likes"));
                    likes.remove(r.user.get("user_id"));
                    if (bool(r, "like")) likes.add(r.user.get("user_id"));
                    return true;
                }
            }
        }
        throw new ApiError(404, "SLIDE_NOT_FOUND", "No slide " + item);
    }

    private Object promotionSeen(Req r) {
        Map<String, Object> p = promotions.get(integer(r, "promotion_id"));
        if (p == null || !p.get("company_id").equals(r.user.get("company_id"))) {
            throw new ApiError(404, "PROMOTION_NOT_FOUND", "No promotion " + r.params.get("promotion_id"));
        }
        List<Object> seen = l(p.get("seen_by"));
        if (!seen.contains(r.user.get("user_id"))) seen.add(r.user.get("user_id"));
        return true;
    }

    /* ---- groups ----------------------------------------------------------------------------- */

    private Object companyGroups(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : groups.values()) {
            if (!g.get("company_id").equals(r.user.get("company_id"))) continue;
            boolean member = l(g.get("members")).contains(r.user.get("user_id"));
            String status = null;
            for (Map<String, Object> q : groupRequests) {
                if (q.get("group_id").equals(g.get("group_id")) && q.get("user_id").equals(r.user.get("user_id"))) status = s(q.get("status"));
            }
            List<Object> chans = new ArrayList<>();
            for (Object id : l(g.get("channels"))) {
                chans.add(groupChannel(r, channels.get(i(id))));
            }
            out.add(obj("groupId", g.get("group_id"), "groupName", g.get("name"), "description", g.get("description"),
                    "hasAccess", member, "requested", !member && "pending".equals(status), "granted", member,
                    "declined", !member && "declined".equals(status), "revoked", !member && "revoked".equals(status),
                    "channels", chans));
        }
        return obj("companyGroups", out);
    }

    private Map<String, Object> groupChannel(Req r, Map<String, Object> c) {
        List<Object> subs = new ArrayList<>();
        for (Object sub : l(c.get("subcategories"))) {
            subs.add(groupChannel(r, m(sub)));
        }
        Map<String, Object> out = obj("id", c.get("category_id"), "name", c.get("category_name"), "type", subs.isEmpty() ? 1 : 2,
                "accessible", canSee(r.user, c), "image", mediaUrl(r, s(c.get("image"))), "core", c.get("core"),
                "root", c.get("parent_id") == null);
        if (!subs.isEmpty()) out.put("subchannels", subs);
        return out;
    }

    private Object groupAccessRequest(Req r) {
        Map<String, Object> g = groups.get(integer(r, "group_id"));
        if (g == null || !g.get("company_id").equals(r.user.get("company_id"))) {
            throw new ApiError(404, "GROUP_NOT_FOUND", "No group " + r.params.get("group_id"));
        }
        if (l(g.get("members")).contains(r.user.get("user_id"))) {
            throw new ApiError(400, "ALREADY_MEMBER", "You are already in " + g.get("name"));
        }
        for (Map<String, Object> q : groupRequests) {
            if (q.get("group_id").equals(g.get("group_id")) && q.get("user_id").equals(r.user.get("user_id")) && "pending".equals(q.get("status"))) {
                throw new ApiError(400, "ALREADY_REQUESTED", "Your request to join " + g.get("name") + " is pending");
            }
        }
        groupRequests.add(obj("request_id", ++nextId, "group_id", g.get("group_id"), "user_id", r.user.get("user_id"),
                "reason", r.params.getOrDefault("reason", ""), "status", "pending", "timestamp", now()));
        return true;
    }

    /* ---- channels and visibility ------------------------------------------------------------ */

    private boolean canSee(Map<String, Object> u, Map<String, Object> c) {
        if (!c.get("company_id").equals(u.get("company_id"))) return false;
        Object group = c.get("group_id");
        if (group != null && !l(groups.get(i(group)).get("members")).contains(u.get("user_id"))) return false;
        return c.get("parent_id") == null || canSee(u, channels.get(i(c.get("parent_id"))));
    }

    private Map<String, Object> visibleChannel(Map<String, Object> u, String id) {
        Map<String, Object> c = id.matches("\\d{1,9}") ? channels.get(Integer.parseInt(id)) : null;
        if (c == null || !canSee(u, c)) throw new ApiError(404, "CHANNEL_NOT_FOUND", "No channel " + id);
        return c;
    }

    /** The channels whose articles a channel's feed shows: the whole company for an "all" channel, else it and its subchannels. */
    private Set<Integer> feedChannels(Map<String, Object> u, Map<String, Object> channel) {
        Set<Integer> ids = new HashSet<>();
        for (Map<String, Object> c : channels.values()) {
            if (!canSee(u, c)) continue;
            for (Map<String, Object> up = c; up != null; up = up.get("parent_id") == null ? null : channels.get(i(up.get("parent_id")))) {
                if (up == channel || isTrue(channel.get("all"))) {
                    ids.add(i(c.get("category_id")));
                    break;
                }
            }
        }
        return ids;
    }

    private boolean visible(Map<String, Object> u, Map<String, Object> a) {
        return !isTrue(a.get("deleted")) && canSee(u, channels.get(i(a.get("channel_id"))));
    }

    private Map<String, Object> visibleArticle(Req r) {
        String id = str(r, "article_id");
        if (!id.matches("\\d{1,9}")) throw new ApiError(404, "ARTICLE_NOT_FOUND", "No article " + id);
        return visibleArticle(r.user, Integer.parseInt(id));
    }

    private Map<String, Object> visibleArticle(Map<String, Object> u, int id) {
        Map<String, Object> a = articles.get(id);
        if (a == null || !visible(u, a)) throw new ApiError(404, "ARTICLE_NOT_FOUND", "No article " + id);
        return a;
    }

    private Map<String, Object> comment(int id) {
        Map<String, Object> c = comments.get(id);
        if (c == null || isTrue(c.get("deleted"))) throw new ApiError(404, "COMMENT_NOT_FOUND", "No comment " + id);
        return c;
    }

    private static boolean likedBy(Map<String, Object> a, Map<String, Object> u) {
        for (Object like : l(a.get("likes"))) {
            if (m(like).get("user_id").equals(u.get("user_id"))) return true;
        }
        return false;
    }

    private static int views(Map<String, Object> a) {
        return i(a.get("views")) + l(a.get("readers")).size();
    }

    private Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users.values()) {
            if (s(u.get("email")).equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private static String fullName(Map<String, Object> u) {
        return (s(u.get("firstname")) + " " + s(u.get("lastname"))).trim();
    }

    /* ------------------------------------------------------------------------------------------ *
     *                                    Cognito stand-in                                        *
     * ------------------------------------------------------------------------------------------ */

    private void cognito(String path, Req r) throws IOException {
        switch (path) {
            case "/login":
                if (r.method.equals("POST")) {
                    cognitoSignIn(r);
                } else {
                    send(r.ex, 200, "text/html; charset=utf-8", loginPage(r, null));
                }
                return;
            case "/callback":
                send(r.ex, 200, "text/html; charset=utf-8", "<html><body><p>Signed in. Return to the app.</p></body></html>");
                return;
            case "/oauth2/token":
                send(r.ex, 200, "application/json; charset=utf-8", Json.write(tokens(r)));
                return;
            case "/oauth2/userInfo":
                send(r.ex, 200, "application/json; charset=utf-8", Json.write(userInfo(r)));
                return;
            default:
                throw new ApiError(404, "NOT_FOUND", "No such path: /cognito" + path);
        }
    }

    /**
     * Cognito's hosted /login page needs client_id, response_type and a redirect_uri registered
     * for that client, and shows an error page without them. This page is served with any or none
     * of them and carries forward only the ones that are present.
     */
    private String loginPage(Req r, String error) {
        StringBuilder hidden = new StringBuilder();
        for (String k : new String[]{"redirect_uri", "client_id", "response_type", "state", "scope"}) {
            if (r.params.get(k) != null) {
                hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(html(r.params.get(k))).append("\">");
            }
        }
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head>"
                + "<body style=\"font-family:sans-serif;margin:2em\"><h1>Sign in</h1>"
                + (error == null ? "" : "<p style=\"color:#c00\">" + html(error) + "</p>")
                + "<form method=\"post\" action=\"" + r.base + "/cognito/login\">" + hidden
                + "<label>E-mail <input type=\"email\" name=\"email\" value=\"" + html(r.params.getOrDefault("email", "")) + "\"></label> "
                + "<button type=\"submit\">Sign in</button></form></body></html>";
    }

    /**
     * Cognito's hosted page asks for a password or sends the user to an outside identity provider.
     * Here the e-mail of any seeded user is enough to sign in, and it is matched without regard to
     * case.
     */
    private void cognitoSignIn(Req r) throws IOException {
        Map<String, Object> u = userByEmail(r.params.getOrDefault("email", ""));
        if (u == null) {
            send(r.ex, 401, "text/html; charset=utf-8", loginPage(r, "No account for this e-mail."));
            return;
        }
        // Cognito refuses a redirect_uri that is not among the client's callback URLs. Here any
        // redirect_uri given is used unchecked. Only when it is missing does the client's seeded
        // redirect_uri take its place, or /cognito/callback for a client_id the seed does not
        // know.
        String redirect = r.params.get("redirect_uri");
        if (redirect == null) {
            Map<String, Object> client = m(cognitoClients.get(r.params.getOrDefault("client_id", "")));
            redirect = client.isEmpty() ? r.base + "/cognito/callback" : expand(r, s(client.get("redirect_uri")));
        }
        String code = token();
        authCodes.put(code, obj("email", u.get("email"), "redirect_uri", redirect, "expires", now() + 300));
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (r.params.get("state") == null ? "" : "&state=" + URLEncoder.encode(r.params.get("state"), StandardCharsets.UTF_8));
        r.ex.getResponseHeaders().set("Location", location);
        r.ex.sendResponseHeaders(302, -1);
    }

    private Object tokens(Req r) {
        String clientId = r.params.get("client_id");
        String secret = r.params.get("client_secret");
        String basic = r.ex.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            clientId = pair.substring(0, Math.max(0, pair.indexOf(':')));
            secret = pair.substring(pair.indexOf(':') + 1);
        }
        // Cognito lets an app client made without a secret use the token endpoint with no secret.
        // Here a seeded client without client_secret compares "" with the sent secret. A request
        // that sends no secret at all gets invalid_client; one that sends an empty client_secret,
        // or Basic "id:", passes.
        Map<String, Object> client = m(cognitoClients.get(clientId == null ? "" : clientId));
        if (client.isEmpty() || !s(client.get("client_secret")).equals(secret)) {
            throw new ApiError(401, "invalid_client", "Unknown client or wrong secret");
        }
        String grant = r.params.getOrDefault("grant_type", "");
        String email;
        boolean withRefresh;
        if (grant.equals("authorization_code")) {
            Map<String, Object> code = authCodes.remove(r.params.getOrDefault("code", ""));
            if (code == null || i(code.get("expires")) < now()) {
                throw new ApiError(400, "invalid_grant", "The code is unknown, used or expired");
            }
            // Cognito requires redirect_uri in an authorization_code request and refuses it if it
            // differs from the sign-in's. Here it may be left out, and only a redirect_uri that is
            // present is compared.
            String redirect = r.params.get("redirect_uri");
            if (redirect != null && !redirect.equals(code.get("redirect_uri"))) {
                throw new ApiError(400, "invalid_grant", "redirect_uri does not match the sign-in");
            }
            email = s(code.get("email"));
            withRefresh = true;
        } else if (grant.equals("refresh_token")) {
            email = refreshTokens.get(r.params.getOrDefault("refresh_token", ""));
            if (email == null) throw new ApiError(400, "invalid_grant", "Unknown refresh token");
            withRefresh = false;
        } else {
            throw new ApiError(400, "unsupported_grant_type", "grant_type " + grant + " is not supported");
        }
        Map<String, Object> u = userByEmail(email);
        long t = now();
        String iss = r.base + "/cognito";
        Map<String, Object> out = new LinkedHashMap<>();
        // Cognito gives sub as a UUID. Here it is "user-" followed by the seed's user id, so the
        // same user gets the same sub after every restart from the same seed.
        out.put("id_token", jwt(obj("sub", "user-" + u.get("user_id"), "aud", clientId, "iss", iss, "token_use", "id",
                "email", email, "email_verified", true, "name", fullName(u),
                "identities", list(obj("userId", email, "providerName", "Local", "providerType", "OIDC", "primary", "true")),
                "auth_time", t, "iat", t, "exp", t + 3600)));
        String access = jwt(obj("sub", "user-" + u.get("user_id"), "client_id", clientId, "iss", iss, "token_use", "access",
                "scope", "openid email", "username", email, "jti", token(), "iat", t, "exp", t + 3600));
        accessTokens.add(access);
        out.put("access_token", access);
        if (withRefresh) {
            String refresh = token();
            refreshTokens.put(refresh, email);
            out.put("refresh_token", refresh);
        }
        out.put("token_type", "Bearer");
        out.put("expires_in", 3600);
        return out;
    }

    private Object userInfo(Req r) {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Map<String, Object> claims = accessTokens.contains(token) ? verify(token) : null;
        if (claims == null || i(claims.get("exp")) < now()) {
            throw new ApiError(401, "invalid_token", "The access token is unknown or expired");
        }
        Map<String, Object> u = userByEmail(s(claims.get("username")));
        return obj("sub", claims.get("sub"), "email", u.get("email"), "email_verified", "true", "username", u.get("email"),
                "name", fullName(u));
    }

    /**
     * An HS256 JWT. The claims are written in ASCII (other characters escaped); the base64url
     * text may hold '-' and '_', as Cognito's does.
     */
    private String jwt(Map<String, Object> claims) {
        StringBuilder json = new StringBuilder();
        for (char c : Json.write(claims).toCharArray()) {
            json.append(c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.US_ASCII)) + "."
                + b64.encodeToString(json.toString().getBytes(StandardCharsets.US_ASCII));
        // Cognito signs its tokens with RS256 keys published at its JWKS endpoint. These are HS256
        // with jwtSecret, whose random bytes are drawn anew each time a server starts. A client
        // therefore has no key to check the signature, and tokens issued before a restart fail
        // verify.
        return body + "." + b64.encodeToString(hmac(body));
    }

    private Map<String, Object> verify(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3 || !Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(parts[0] + "." + parts[1])).equals(parts[2])) {
            return null;
        }
        return m(Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)));
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* ------------------------------------------------------------------------------------------ *
     *                              Foursquare, assets, media, share page                         *
     * ------------------------------------------------------------------------------------------ */

    private Object venueSearch(Req r) {
        // Foursquare's v2 venues/search needs credentials (client_id and client_secret, or
        // oauth_token) and a v version date. Here those are not read; only ll, radius and limit
        // shape the answer.
        String ll = r.params.get("ll");
        double lat;
        double lng;
        try {
            String[] parts = ll.split(",");
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (Exception e) {
            throw new ApiError(400, "param_error", "ll must be \"latitude,longitude\"");
        }
        int radius = r.params.containsKey("radius") ? integer(r, "radius") : 100000;
        int limit = r.params.containsKey("limit") ? integer(r, "limit") : 30;
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> v : venues) {
            double d = distance(lat, lng, ((Number) v.get("lat")).doubleValue(), ((Number) v.get("lng")).doubleValue());
            if (d > radius) continue;
            found.add(obj("id", v.get("id"), "name", v.get("name"), "location", obj("address", v.get("address"),
                    "lat", v.get("lat"), "lng", v.get("lng"), "distance", (int) Math.round(d), "city", v.get("city"),
                    "country", v.get("country"))));
        }
        found.sort(Comparator.comparing(v -> i(m(v.get("location")).get("distance"))));
        return obj("meta", obj("code", 200), "response", obj("venues", found.subList(0, Math.min(limit, found.size()))));
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void serveAsset(Req r, String name) throws IOException {
        Path file = assets.resolve(name).normalize();
        if (!file.startsWith(assets) || !Files.isRegularFile(file)) {
            throw new ApiError(404, "NOT_FOUND", "No asset " + name);
        }
        String type = name.endsWith(".js") ? "application/javascript" : name.endsWith(".css") ? "text/css"
                : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        send(r.ex, 200, type + "; charset=utf-8", Files.readAllBytes(file));
    }

    private void serveMedia(Req r, String name) throws IOException {
        Upload upload;
        byte[] bytes;
        synchronized (lock) {
            upload = uploads.get(name);
            bytes = upload == null ? generatedImage(name) : upload.bytes;
        }
        if (bytes == null) throw new ApiError(404, "NOT_FOUND", "No media " + name);
        send(r.ex, 200, upload == null ? "image/png" : upload.type, bytes);
    }

    /** A solid-colour PNG of the colour and size the seed gives for name, made once. */
    private byte[] generatedImage(String name) throws IOException {
        if (!generated.containsKey(name) && media.get(name) != null) {
            String[] spec = s(media.get(name)).split("[ x]");
            BufferedImage image = new BufferedImage(Integer.parseInt(spec[1]), Integer.parseInt(spec[2]), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.decode(spec[0]));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            generated.put(name, png(image));
        }
        return generated.get(name);
    }

    private void sharePage(Req r, String id) throws IOException {
        Map<String, Object> a = id.matches("\\d{1,9}") ? articles.get(Integer.parseInt(id)) : null;
        if (a == null || isTrue(a.get("deleted")) || !isTrue(a.get("can_share_to_public"))) {
            throw new ApiError(404, "ARTICLE_NOT_FOUND", "No article " + id);
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(html(s(a.get("heading")))).append("</title><link rel=\"stylesheet\" href=\"").append(r.base)
                .append("/assets/articlestyle.css\"></head><body><h1>").append(html(s(a.get("heading")))).append("</h1><img src=\"")
                .append(mediaUrl(r, s(a.get("image")))).append("\">");
        for (String p : strings(a.get("paragraphs"))) {
            page.append(expand(r, p));
        }
        send(r.ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    private String mediaUrl(Req r, String name) {
        return r.base + "/media/" + name;
    }

    private String avatarUrl(Req r, Map<String, Object> u) {
        return mediaUrl(r, s(u.get("avatar")));
    }

    private Map<String, Object> thumbnails(Req r, Map<String, Object> u) {
        String small = u.get("avatar_thumb") != null ? s(u.get("avatar_thumb")) : s(u.get("avatar"));
        Map<String, Object> original = size(r, s(u.get("avatar")));
        return obj("100x100", obj("url", mediaUrl(r, small), "width", 100, "height", 100), "original", original);
    }

    /** {url, width, height} of a stored or seeded image. */
    private Map<String, Object> size(Req r, String name) {
        Upload upload = uploads.get(name);
        int w = 0;
        int h = 0;
        if (upload != null) {
            w = upload.width;
            h = upload.height;
        } else if (media.get(name) != null) {
            String[] spec = s(media.get(name)).split("[ x]");
            w = Integer.parseInt(spec[1]);
            h = Integer.parseInt(spec[2]);
        }
        return obj("url", mediaUrl(r, name), "width", w, "height", h);
    }

    private static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    /** The crop "left,top,right,bottom" clipped to the picture, or null for a centred crop. */
    private static int[] thumbRect(String rect, BufferedImage picture) {
        if (rect == null || !rect.matches("\\s*-?\\d+\\s*,\\s*-?\\d+\\s*,\\s*-?\\d+\\s*,\\s*-?\\d+\\s*")) return null;
        String[] v = rect.split(",");
        int left = Math.max(0, Integer.parseInt(v[0].trim()));
        int top = Math.max(0, Integer.parseInt(v[1].trim()));
        int right = Math.min(picture.getWidth(), Integer.parseInt(v[2].trim()));
        int bottom = Math.min(picture.getHeight(), Integer.parseInt(v[3].trim()));
        return right > left && bottom > top ? new int[]{left, top, right, bottom} : null;
    }

    /** The region (or, for null, the largest centred region of the target's shape) scaled to w x h. */
    private static BufferedImage crop(BufferedImage src, int[] rect, int w, int h) {
        if (rect == null) {
            int cw = Math.min(src.getWidth(), src.getHeight() * w / h);
            int ch = Math.min(src.getHeight(), src.getWidth() * h / w);
            int x = (src.getWidth() - cw) / 2;
            int y = (src.getHeight() - ch) / 2;
            rect = new int[]{x, y, x + Math.max(1, cw), y + Math.max(1, ch)};
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, rect[0], rect[1], rect[2], rect[3], null);
        g.dispose();
        return out;
    }

    private static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String ext(Part part, String fallback) {
        String name = part.filename == null ? "" : part.filename;
        int dot = name.lastIndexOf('.');
        String e = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return "." + (e.matches("[a-z0-9]{1,5}") ? e : fallback);
    }

    private static String contentType(Part part, String fallback) {
        if (part.type != null && !part.type.startsWith("application/octet-stream")) return part.type;
        String guess = java.net.URLConnection.guessContentTypeFromName(part.filename == null ? "" : part.filename);
        return guess != null ? guess : fallback;
    }

    /* ------------------------------------------------------------------------------------------ *
     *                                        Helpers                                             *
     * ------------------------------------------------------------------------------------------ */

    private static String str(Req r, String name) {
        String v = r.params.get(name);
        if (v == null) throw new ApiError(400, "MISSING_PARAM", name + " is required");
        return v;
    }

    private static int integer(Req r, String name) {
        String v = str(r, name).trim();
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "BAD_PARAM", name + " must be a number, not \"" + v + "\"");
        }
    }

    private static int integer(Req r, String name, int fallback) {
        String v = r.params.get(name);
        return v == null || v.trim().isEmpty() ? fallback : integer(r, name);
    }

    private static boolean bool(Req r, String name) {
        String v = str(r, name).trim();
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    private static Object parseJson(String text, String name) {
        try {
            return Json.parse(text);
        } catch (RuntimeException e) {
            throw new ApiError(400, "BAD_PARAM", name + " is not valid JSON");
        }
    }

    private static String expand(Req r, String text) {
        return text.replace("{base}", r.base);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            map.put((String) kv[k], kv[k + 1]);
        }
        return map;
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(java.util.Arrays.asList(items));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> m(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> l(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object x : l(o)) {
            out.add(String.valueOf(x));
        }
        return out;
    }

    private static int i(Object o) {
        return o == null ? 0 : ((Number) o).intValue();
    }

    private static String s(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static boolean isTrue(Object o) {
        return Boolean.TRUE.equals(o) || o instanceof Number && ((Number) o).intValue() != 0;
    }
}
