// A small in-memory replacement of the app's real backend (the api/v2 scripts), written from what the
// app sends and reads. JDK only. Every answer is computed from the requests it has served before.
package com.zenlevia.cnj.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Serves every script of the app's API under {@code /api/v2/} on 127.0.0.1. Start it with
 * {@link #start(int)} (0 = any free port), point the app at {@link #getBaseUrl()}, read what it holds
 * through its public fields, and {@link #stop()} it.
 */
public class ApiServer {

    public static final String PREFIX = "/api/v2/";
    static final int PAGE = 10;
    static final String[] CATEGORIES = {"art", "literature", "cuisine", "photography", "travel",
            "collection", "technology", "fashion", "others"};

    public static class User {
        public int id, picId, referrals;
        public String name, email, password, type, token, gcmRegId = "", validationCode = "",
                referralCode, fbGpPicUrl = "", dob = "0000-00-00", gender = "", country = "", hobby = "", abt = "";
        public boolean validated;
        public long created;
    }

    public static class Post {
        public int id, userId, picId, views;
        public String cat, title, desc, uuid, shortUrl = "";
        public double picRatio;
        public long time;
        public final Set<Integer> likes = new LinkedHashSet<>(), choiceListed = new LinkedHashSet<>(),
                reports = new LinkedHashSet<>();
    }

    public static class Comment {
        public int id, postId, userId;
        public String text, uuid;
        public long time;
        public final Set<Integer> likes = new LinkedHashSet<>();
    }

    public static class Message {
        public int id, from, to;
        public String body;
        public long time;
        public boolean read;
    }

    public static class Notification {
        public int id, userId, postId, count;
        public String type;
        public boolean checked;
        public long time;
    }

    /** A mail the real backend would have sent (validation codes, new passwords, invitations). */
    public static class Mail {
        public final String to, subject, body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    // What the replacement holds; tests read these (synchronize on the server while requests may run).
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    /** Follow pairs {follower, followed} and block pairs {blocker, blocked}, oldest first. */
    public final List<int[]> follows = new ArrayList<>(), blocks = new ArrayList<>();
    /** Picture bytes by picture id (profile and post pictures share one id space). */
    public final Map<Integer, byte[]> pictures = new HashMap<>();
    public final List<Mail> mails = new ArrayList<>();
    /** Feedback entries {user_id, text}. */
    public final List<String[]> feedbacks = new ArrayList<>();
    /** Push messages the real backend would have sent through GCM; key "to" is a reg id or a topic. */
    public final List<Map<String, String>> pushes = new ArrayList<>();
    /** The banner an operator set; type 0 means none, and a welcome message is computed instead. */
    public int bannerType, bannerVerCode;
    public boolean bannerVisible;
    public String bannerTitle = "", bannerDesc = "", bannerBtnTxt = "";

    private int nextId = 1;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;

    public static void main(String[] args) {
        ApiServer server = new ApiServer();
        server.start(Integer.getInteger("api.port", 8089));
        System.out.println("API replacement listening at " + server.getBaseUrl());
    }

    public synchronized void start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        http.createContext(PREFIX, this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the app's system property {@code api.base.url}. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + PREFIX;
    }

    /** Forgets everything held. */
    public synchronized void reset() {
        users.clear();
        posts.clear();
        comments.clear();
        messages.clear();
        notifications.clear();
        follows.clear();
        blocks.clear();
        pictures.clear();
        mails.clear();
        feedbacks.clear();
        pushes.clear();
        bannerType = 0;
        nextId = 1;
    }

    /** The email validation code last mailed to this address, or null. */
    public synchronized String getValidationCode(String email) {
        User u = userByEmail(email);
        return u == null ? null : u.validationCode;
    }

    /** The last mail sent to this address, or null. */
    public synchronized Mail lastMailTo(String email) {
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (mails.get(i).to.equalsIgnoreCase(email)) {
                return mails.get(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String script = ex.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                parseMultipart(body, ct, p, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            if (script.equals("getProfPic.php") || script.equals("getPostPic.php")) {
                byte[] img;
                synchronized (this) {
                    img = pictures.get(num(p.get("id")));
                }
                if (img == null) {
                    int w = Math.max(1, Math.min(1024, num(p.getOrDefault("width", "100"))));
                    img = placeholder(w, script.equals("getPostPic.php") ? w * 3 / 5 : w);
                    send(ex, 200, "image/png", img);
                } else {
                    send(ex, 200, "image/jpeg", img);
                }
                return;
            }
            Object answer;
            synchronized (this) {
                answer = answer(script, p, files);
            }
            if (answer == null) {
                send(ex, 404, "application/json; charset=UTF-8",
                        json(obj("status", "error", "msg", "unknown script " + script)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", json(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String contentType, Map<String, String> p, Map<String, byte[]> files) {
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 2 > body.length || (body[pos] == '-' && body[pos + 1] == '-')) {
                return;
            }
            int hEnd = indexOf(body, headerEnd, pos);
            if (hEnd < 0) {
                return;
            }
            String headers = new String(body, pos, hEnd - pos, StandardCharsets.UTF_8);
            int start = hEnd + 4;
            int end = indexOf(body, next, start);
            if (end < 0) {
                return;
            }
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    files.put(name, Arrays.copyOfRange(body, start, end));
                } else {
                    p.put(name, new String(body, start, end - start, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // Scripts

    /** The JSON answer for a script, or null when there is no such script. */
    Object answer(String s, Map<String, String> p, Map<String, byte[]> files) {
        switch (s) {
            case "doSignUp.php":
                return signUp(p);
            case "doLogin.php":
                return login(p);
            case "doResetPwd.php":
                return resetPwd(p);
            case "doSaveGcmId.php":
                // A device whose session ended elsewhere (relogin dialog) can still log out; the new session keeps its id.
                if (auth(p) == null && p.getOrDefault("gcm_reg_id", "").trim().isEmpty()) {
                    return ok();
                }
                break;
            default:
                break;
        }
        if (!SCRIPTS.contains(s)) {
            return null;
        }
        User me = auth(p);
        if (me == null) {
            return obj("status", "error", "msg", "unauthorised");
        }
        switch (s) {
            case "doSaveGcmId.php":
                me.gcmRegId = p.getOrDefault("gcm_reg_id", "").trim();
                return ok();
            case "doResendVerifyMail.php":
                mailValidationCode(me);
                return ok("msg", "A new verification code has been sent to " + me.email);
            case "doEmailValidation.php":
                if (!me.validationCode.isEmpty() && me.validationCode.equals(p.get("submitted_validation_number"))) {
                    me.validated = true;
                    me.validationCode = "";
                    return ok();
                }
                return obj("status", "error", "msg", "Wrong verification code.");
            case "doChangePwd.php":
                return changePwd(me, p);
            case "getMyProfileDetails.php":
                return obj("status", "success", "user_profile_details", list(myProfile(me)));
            case "getUserProfileDetails.php":
                return userProfile(me, p);
            case "doProfileEdit.php":
                return profileEdit(me, p, files);
            case "doUploadProfpic.php": {
                byte[] img = files.get("image_file");
                if (img == null || img.length == 0) {
                    return obj("status", "error", "msg", "No picture received.");
                }
                setProfPic(me, img);
                return ok("image_id", "" + me.picId);
            }
            case "doRemoveProfPic.php":
                if (me.picId == 0 || me.picId != num(p.get("profile_image_id"))) {
                    return obj("status", "error", "msg", "No such picture.");
                }
                pictures.remove(me.picId);
                me.picId = 0;
                return ok();
            case "getHomePostsFeed.php":
                return obj("status", "success", "post_feed", postFeed(me, homePosts(me, p), p));
            case "getUserPosts.php": {
                List<Post> list = new ArrayList<>();
                for (Post x : newestFirst()) {
                    if (x.userId == num(p.get("v_user_id"))) {
                        list.add(x);
                    }
                }
                return obj("status", "success", "post_feed", postFeed(me, list, p));
            }
            case "getSinglePostDetails.php": {
                Post x = posts.get(num(p.get("post_id")));
                if (x == null) {
                    return obj("status", "error", "msg", "This post is no longer available.", "post_feed", list());
                }
                return obj("status", "success", "post_feed", list(postJson(me, x)));
            }
            case "getTopBannerMsg.php":
                return banner(me);
            case "getTopPosts.php":
                return topPosts();
            case "doCreatePost.php":
                return createPost(me, p, files);
            case "doEditPost.php":
                return editPost(me, p, files);
            case "doPostGcm.php":
                return postGcm(me, p);
            case "doPostShortenUrl.php": {
                Post x = ownPost(me, p.get("post_id"));
                if (x == null) {
                    return obj("status", "error", "msg", "No such post.");
                }
                x.shortUrl = "http://127.0.0.1:" + getPort() + PREFIX + "p/" + Integer.toString(x.id, 36);
                return ok("post_shrt_url", x.shortUrl);
            }
            default:
                return answerPostAndCommentScript(me, s, p);
        }
    }

    private Object answerPostAndCommentScript(User me, String s, Map<String, String> p) {
        Post post = posts.get(num(p.get("post_id")));
        Comment cm = comments.get(num(p.get("comment_id")));
        switch (s) {
            case "doDeletePost.php":
                if (post == null || post.userId != me.id) {
                    return obj("status", "error", "msg", "No such post.");
                }
                posts.remove(post.id);
                pictures.remove(post.picId);
                comments.values().removeIf(c -> c.postId == post.id);
                return ok();
            case "doPostView.php":
                if (post == null) {
                    return obj("status", "error", "msg", "No such post.");
                }
                post.views++;
                return ok("post_view_count", post.views);
            case "doPostLike.php":
                if (post == null) {
                    return obj("status", "error", "msg", "No such post.");
                }
                if (post.likes.add(me.id) && post.userId != me.id) {
                    notify(post.userId, "LK", post.id, post.likes.size() - (post.likes.contains(post.userId) ? 1 : 0));
                    push(post.userId, "LK", me, post);
                }
                return ok("post_like_count", post.likes.size());
            case "doSavePostChoiceList.php":
                if (post == null) {
                    return obj("status", "error", "msg", "No such post.");
                }
                post.choiceListed.add(me.id);
                return ok();
            case "doPostReport.php":
                if (post == null) {
                    return obj("status", "error", "msg", "No such post.");
                }
                post.reports.add(me.id);
                return ok();
            case "getPostComments.php": {
                List<Object> feed = new ArrayList<>();
                for (Comment c : comments.values()) {
                    if (post != null && c.postId == post.id) {
                        User a = users.get(c.userId);
                        feed.add(obj("comment_id", c.id, "comment_desc", esc(c.text), "update_dttm", ago(c.time),
                                "comment_likes", c.likes.size(), "user_id", "" + a.id, "user_name", esc(a.name),
                                "user_img_id", a.picId, "has_liked", c.likes.contains(me.id)));
                    }
                }
                return obj("status", "success", "comments_feed", feed);
            }
            case "doPostComment.php":
                return postComment(me, post, p);
            case "doEditComment.php":
                if (cm == null || cm.userId != me.id) {
                    return obj("status", "error", "msg", "No such comment.");
                }
                cm.text = p.getOrDefault("comment_desc", "");
                cm.time = System.currentTimeMillis();
                return ok();
            case "doPostCommentLike.php":
                if (cm == null) {
                    return obj("status", "error", "msg", "No such comment.");
                }
                cm.likes.add(me.id);
                return ok("comment_likes", cm.likes.size());
            case "doPostCommentDelete.php":
                if (cm == null || (cm.userId != me.id && posts.get(cm.postId).userId != me.id)) {
                    return obj("status", "error", "msg", "No such comment.");
                }
                comments.remove(cm.id);
                return ok();
            default:
                return answerPeopleAndMessageScript(me, s, p);
        }
    }

    private Object answerPeopleAndMessageScript(User me, String s, Map<String, String> p) {
        int page = Math.max(1, num(p.get("page")));
        switch (s) {
            case "doFollowProfile.php": {
                User other = users.get(num(p.get("profile_id")));
                if (other == null || other.id == me.id) {
                    return obj("status", "error", "msg", "No such profile.");
                }
                if (!isFollowing(me.id, other.id)) {
                    follows.add(new int[]{me.id, other.id});
                    notify(other.id, "FL", 0, followers(other.id).size());
                    push(other.id, "FL", me, null);
                }
                return ok();
            }
            case "doUnfollowProfile.php":
                follows.removeIf(f -> f[0] == me.id && f[1] == num(p.get("profile_id")));
                return ok();
            case "doUserBlock.php": {
                int other = otherUserId(p);
                if (!users.containsKey(other) || other == me.id) {
                    return obj("status", "error", "msg", "No such profile.");
                }
                if (!isBlocked(me.id, other)) {
                    blocks.add(new int[]{me.id, other});
                }
                return ok();
            }
            case "doUserUnBlock.php": {
                int other = otherUserId(p);
                blocks.removeIf(b -> b[0] == me.id && b[1] == other);
                return ok();
            }
            case "getFollowerList.php":
            case "getFollowingList.php": {
                int v = num(p.get("v_user_id"));
                boolean followerList = s.equals("getFollowerList.php");
                List<Integer> ids = followerList ? followers(v) : following(v);
                List<Object> feed = new ArrayList<>();
                for (int id : page(ids, page, 20)) {
                    User u = users.get(id);
                    Map<String, Object> row = obj("prof_id", u.id, "prof_name", esc(u.name), "prof_image_id", u.picId,
                            "follower_count", "" + followers(u.id).size());
                    if (followerList) {
                        row.put("is_following", isFollowing(me.id, u.id));
                    }
                    feed.add(row);
                }
                return obj("status", "success", followerList ? "follower_feed" : "following_feed", feed);
            }
            case "getUserSearchListMod.php": {
                String typed = p.getOrDefault("typed_name", "").trim().toLowerCase(Locale.ROOT);
                List<User> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (u.id != me.id && u.name.toLowerCase(Locale.ROOT).contains(typed)) {
                        found.add(u);
                    }
                }
                found.sort(Comparator.comparing((User u) -> u.name.toLowerCase(Locale.ROOT)).thenComparingInt(u -> u.id));
                List<Object> feed = new ArrayList<>();
                for (User u : page(found, page, 20)) {
                    feed.add(obj("user_id", u.id, "fullname", esc(u.name), "profile_image_id", u.picId,
                            "followers_count", "" + followers(u.id).size()));
                }
                return obj("status", "success", "req_no", p.getOrDefault("req_no", ""),
                        "user_feeds", obj("user_feeds", feed));
            }
            case "getInboxMsgFeeds.php":
                return inbox(me, page);
            case "getChatReverseFeed.php": {
                int other = num(p.get("r_user_id"));
                List<Message> chat = new ArrayList<>();
                for (Message m : messages) {
                    if ((m.from == me.id && m.to == other) || (m.from == other && m.to == me.id)) {
                        chat.add(0, m);
                    }
                }
                List<Object> feed = new ArrayList<>();
                for (Message m : page(chat, page, 20)) {
                    feed.add(0, obj("msg_id", m.id, "from_id", m.from, "body", esc(m.body), "msg_time", ago(m.time),
                            "msg_by", m.from == me.id ? "USER" : "FRIEND", "isread", m.read));
                }
                return obj("status", "success", "chat_feeds", feed);
            }
            case "doSendChatMsg.php":
                return sendChat(me, p);
            case "doReadChat.php": {
                int other = num(p.get("r_user_id"));
                for (Message m : messages) {
                    if (m.from == other && m.to == me.id) {
                        m.read = true;
                    }
                }
                return ok();
            }
            case "getUnreadMsgCount.php": {
                int n = 0;
                for (Message m : messages) {
                    n += m.to == me.id && !m.read ? 1 : 0;
                }
                return ok("count", n);
            }
            case "getNotificationList.php": {
                List<Notification> mine = new ArrayList<>();
                for (Notification n : notifications) {
                    if (n.userId == me.id) {
                        mine.add(0, n);
                    }
                }
                List<Object> feed = new ArrayList<>();
                for (Notification n : page(mine, page, 20)) {
                    feed.add(obj("notifi_id", "" + n.id, "notifi_post_id", "" + n.postId, "notifi_type", n.type,
                            "notifi_count", "" + n.count, "notifi_is_checked", n.checked,
                            "notifi_update_dttm", ago(n.time)));
                }
                return obj("status", "success", "notifi_feeds", feed);
            }
            case "doReadNotification.php":
                for (Notification n : notifications) {
                    if (n.userId == me.id && n.id == num(p.get("notification_id"))) {
                        n.checked = true;
                        return ok();
                    }
                }
                return obj("status", "error", "msg", "No such notification.");
            case "getUnreadNotifiCount.php": {
                int n = 0;
                for (Notification x : notifications) {
                    n += x.userId == me.id && !x.checked ? 1 : 0;
                }
                return ok("count", n);
            }
            case "doSubmitFeedback.php": {
                String text = p.getOrDefault("feedback", "").trim();
                if (text.isEmpty()) {
                    return obj("status", "error", "msg", "Please write your feedback first.");
                }
                feedbacks.add(new String[]{"" + me.id, text});
                return ok("msg", "Thank you for your feedback, " + me.name + ".");
            }
            case "doEmailInviteFriend.php": {
                String to = p.getOrDefault("email_id", "").trim().toLowerCase(Locale.ROOT);
                if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return obj("status", "error", "msg", "Please enter a valid email address.");
                }
                if (userByEmail(to) != null) {
                    return obj("status", "error", "msg", to + " is already a member.");
                }
                mail(new Mail(to, "Invitation from " + me.name,
                        me.name + " invites you to join. Referral code: " + me.referralCode));
                return ok("msg", "Invitation sent to " + to + ".");
            }
            default:
                return null;
        }
    }

    static final Set<String> SCRIPTS = new LinkedHashSet<>(Arrays.asList("doSaveGcmId.php", "doResendVerifyMail.php",
            "doEmailValidation.php", "doChangePwd.php", "getMyProfileDetails.php", "getUserProfileDetails.php",
            "doProfileEdit.php", "doUploadProfpic.php", "doRemoveProfPic.php", "getHomePostsFeed.php",
            "getUserPosts.php", "getSinglePostDetails.php", "getTopBannerMsg.php", "getTopPosts.php",
            "doCreatePost.php", "doEditPost.php", "doPostGcm.php", "doPostShortenUrl.php", "doDeletePost.php",
            "doPostView.php", "doPostLike.php", "doSavePostChoiceList.php", "doPostReport.php",
            "getPostComments.php", "doPostComment.php", "doEditComment.php", "doPostCommentLike.php",
            "doPostCommentDelete.php", "doFollowProfile.php", "doUnfollowProfile.php", "doUserBlock.php",
            "doUserUnBlock.php", "getFollowerList.php", "getFollowingList.php", "getUserSearchListMod.php",
            "getInboxMsgFeeds.php", "getChatReverseFeed.php", "doSendChatMsg.php", "doReadChat.php",
            "getUnreadMsgCount.php", "getNotificationList.php", "doReadNotification.php",
            "getUnreadNotifiCount.php", "doSubmitFeedback.php", "doEmailInviteFriend.php"));

    // ---------------------------------------------------------------------------------------------
    // Users

    private Object signUp(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        String password = p.getOrDefault("password", "");
        String name = p.getOrDefault("fullname", "").trim();
        String type = p.getOrDefault("type", "em");
        if (email.isEmpty() || password.isEmpty() || name.isEmpty()) {
            return obj("status", "error", "error_msg", "Please fill in your name, email and password.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return obj("status", "error", "error_msg", "Please enter a valid email address.");
        }
        if (!password.equals(p.getOrDefault("password_confirm", password))) {
            return obj("status", "error", "error_msg", "The passwords do not match.");
        }
        if (userByEmail(email) != null) {
            return obj("status", "error", "error_msg", "You are already registered. Please log in.");
        }
        User u = new User();
        u.id = nextId++;
        u.name = name;
        u.email = email;
        u.password = password;
        u.type = type;
        u.token = newToken();
        u.created = System.currentTimeMillis();
        u.gender = p.getOrDefault("gender", "");
        u.country = p.getOrDefault("country", "");
        String y = p.getOrDefault("year", ""), m = p.getOrDefault("month", ""), d = p.getOrDefault("day", "");
        if (!y.isEmpty() && !m.isEmpty() && !d.isEmpty()) {
            u.dob = y + "-" + m + "-" + d;
        }
        String pic = p.getOrDefault("user_prof_pic", "");
        u.fbGpPicUrl = "null".equals(pic) ? "" : pic;
        u.referralCode = (name.replaceAll("[^A-Za-z]", "") + "XXX").substring(0, 3).toUpperCase(Locale.ROOT) + (1000 + u.id);
        for (User r : users.values()) {
            if (r.referralCode.equalsIgnoreCase(p.getOrDefault("referral_code", "").trim())) {
                r.referrals++;
            }
        }
        users.put(u.id, u);
        if ("em".equals(type)) {
            mailValidationCode(u);
        } else {
            u.validated = true;
        }
        return session(u);
    }

    private Object login(Map<String, String> p) {
        User u = userByEmail(p.getOrDefault("email", "").trim());
        if (u == null || !u.password.equals(p.get("password"))) {
            return obj("status", "error", "error_msg", "Wrong email or password.");
        }
        u.token = newToken();
        return session(u);
    }

    private Map<String, Object> session(User u) {
        return obj("status", "success", "user_id", "" + u.id, "full_name", esc(u.name), "email_id", u.email,
                "sec_token", u.token, "is_validated", u.validated, "error_msg", "");
    }

    private Object resetPwd(Map<String, String> p) {
        User u = userByEmail(p.getOrDefault("sent_email", "").trim());
        if (u == null) {
            return obj("status", "error", "msg", "This email is not registered.");
        }
        u.password = newToken().substring(0, 8);
        mail(new Mail(u.email, "Your new password", "Your new password is " + u.password));
        return ok("msg", "A new password has been sent to " + u.email + ".");
    }

    private Object changePwd(User me, Map<String, String> p) {
        String next = p.getOrDefault("new_password", "");
        if (!me.password.equals(p.get("entered_current_password"))) {
            return obj("status", "error", "msg", "The current password is wrong.");
        }
        if (next.length() < 6 || !next.equals(p.get("confirn_new_password"))) {
            return obj("status", "error", "msg", "The new passwords do not match.");
        }
        me.password = next;
        me.token = newToken();
        return obj("status", "Your password has been changed.");
    }

    private void mailValidationCode(User u) {
        u.validationCode = String.format("%08d", random.nextInt(100_000_000));
        mail(new Mail(u.email, "Your verification code", "Your verification code is " + u.validationCode));
    }

    /** Keeps the mail and prints it, so a person running the replacement by itself can read it. */
    private void mail(Mail m) {
        mails.add(m);
        System.out.println("mail to " + m.to + ": " + m.subject + ": " + m.body);
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private User auth(Map<String, String> p) {
        User u = users.get(num(p.get("user_id")));
        String token = p.get("sec_token");
        return u != null && token != null && token.equals(u.token) ? u : null;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> myProfile(User me) {
        return obj("user_id", me.id, "user_full_name", esc(me.name), "user_email", me.email,
                "user_prof_pic_id", me.picId, "user_dob", me.dob, "user_gender", esc(me.gender),
                "user_country", esc(me.country), "user_hobby", esc(me.hobby), "user_abt", esc(me.abt),
                "sec_token", me.token, "gcm_reg_id", me.gcmRegId, "user_referral_visible", "Y",
                "user_referral_count", me.referrals, "user_referral_code", me.referralCode,
                "post_count", postCount(me.id), "follower_count", followers(me.id).size(),
                "following_count", following(me.id).size());
    }

    private Object userProfile(User me, Map<String, String> p) {
        User u = users.get(num(p.get("v_user_id")));
        if (u == null) {
            return obj("status", "error", "msg", "No such profile.");
        }
        return obj("status", "success", "user_profile_details", list(obj("user_id", "" + u.id,
                "user_full_name", esc(u.name), "user_prof_pic_id", "" + u.picId, "post_count", "" + postCount(u.id),
                "follower_count", followers(u.id).size(), "following_count", following(u.id).size(),
                "user_gender", esc(u.gender), "user_dob", u.dob, "user_country", esc(u.country),
                "user_abt", esc(u.abt), "user_hobby", esc(u.hobby), "is_following", isFollowing(me.id, u.id))));
    }

    private Object profileEdit(User me, Map<String, String> p, Map<String, byte[]> files) {
        if ("Y".equals(p.get("has_fullname"))) {
            me.name = p.getOrDefault("fullname", me.name).trim();
        }
        String dob = p.getOrDefault("dob", "").trim();
        if ("Y".equals(p.get("has_dob")) && dob.matches("\\d{2}-\\d{2}-\\d{4}.*")) {
            me.dob = dob.substring(6, 10) + "-" + dob.substring(3, 5) + "-" + dob.substring(0, 2);
        } else if ("N".equals(p.get("has_dob"))) {
            me.dob = "0000-00-00";
        }
        me.gender = p.getOrDefault("gender", me.gender);
        me.country = p.getOrDefault("country", me.country);
        me.abt = "Y".equals(p.get("has_abt_me")) ? p.getOrDefault("abt_me", "") : "";
        me.hobby = "Y".equals(p.get("has_hobby")) ? p.getOrDefault("hobby", "") : "";
        byte[] img = files.get("prof_image_file");
        if ("Y".equals(p.get("is_img_uploaded")) && img != null && img.length > 0) {
            setProfPic(me, img);
        }
        return ok("image_id", "" + me.picId);
    }

    private void setProfPic(User me, byte[] img) {
        pictures.remove(me.picId);
        me.picId = nextId++;
        pictures.put(me.picId, img);
    }

    private List<Integer> followers(int id) {
        List<Integer> out = new ArrayList<>();
        for (int[] f : follows) {
            if (f[1] == id) {
                out.add(0, f[0]);
            }
        }
        return out;
    }

    private List<Integer> following(int id) {
        List<Integer> out = new ArrayList<>();
        for (int[] f : follows) {
            if (f[0] == id) {
                out.add(0, f[1]);
            }
        }
        return out;
    }

    private boolean isFollowing(int a, int b) {
        for (int[] f : follows) {
            if (f[0] == a && f[1] == b) {
                return true;
            }
        }
        return false;
    }

    private boolean isBlocked(int a, int b) {
        for (int[] f : blocks) {
            if (f[0] == a && f[1] == b) {
                return true;
            }
        }
        return false;
    }

    /** The other user of a block request: UserProf's follow requests name it profile_id, the chat r_user_id. */
    private static int otherUserId(Map<String, String> p) {
        return num(p.containsKey("profile_id") ? p.get("profile_id") : p.get("r_user_id"));
    }

    // ---------------------------------------------------------------------------------------------
    // Posts and comments

    private List<Post> newestFirst() {
        List<Post> list = new ArrayList<>(posts.values());
        Collections.reverse(list);
        return list;
    }

    private int postCount(int userId) {
        int n = 0;
        for (Post x : posts.values()) {
            n += x.userId == userId ? 1 : 0;
        }
        return n;
    }

    private int commentCount(int postId) {
        int n = 0;
        for (Comment c : comments.values()) {
            n += c.postId == postId ? 1 : 0;
        }
        return n;
    }

    private int score(Post x) {
        return x.likes.size() * 3 + commentCount(x.id) * 2 + x.views;
    }

    private List<Post> homePosts(User me, Map<String, String> p) {
        String type = p.getOrDefault("type", "all");
        List<Post> list = new ArrayList<>();
        for (Post x : newestFirst()) {
            if (type.equals("all") || type.equals("trnd")
                    || (type.equals("chc") && x.choiceListed.contains(me.id))
                    || (type.equals("cat") && x.cat.equals(p.get("cat_type")))) {
                list.add(x);
            }
        }
        if (type.equals("trnd")) {
            list.sort(Comparator.comparingInt(this::score).reversed());
        }
        return list;
    }

    private List<Object> postFeed(User me, List<Post> list, Map<String, String> p) {
        List<Object> feed = new ArrayList<>();
        for (Post x : page(list, Math.max(1, num(p.get("page"))), PAGE)) {
            feed.add(postJson(me, x));
        }
        return feed;
    }

    private Map<String, Object> postJson(User me, Post x) {
        User a = users.get(x.userId);
        return obj("post_id", x.id, "post_cr_pf_id", a.id, "post_cr_pf_pic_id", "" + a.picId,
                "post_cr_pf_name", esc(a.name), "post_title", esc(x.title), "post_tym", ago(x.time),
                "post_cat", x.cat, "post_pic_id", x.picId, "post_pic_as_rt", x.picRatio, "post_desc", esc(x.desc),
                "post_like_count", x.likes.size(), "post_comment_count", commentCount(x.id),
                "post_view_count", x.views, "post_has_liked", x.likes.contains(me.id),
                "post_is_chclisted", x.choiceListed.contains(me.id), "post_url", "", "post_shrt_url", x.shortUrl);
    }

    private Post ownPost(User me, String id) {
        Post x = posts.get(num(id));
        return x != null && x.userId == me.id ? x : null;
    }

    private Object createPost(User me, Map<String, String> p, Map<String, byte[]> files) {
        String uuid = p.getOrDefault("post_uuid", "");
        for (Post x : posts.values()) {
            if (x.userId == me.id && !uuid.isEmpty() && uuid.equals(x.uuid)) {
                return ok("post_id", "" + x.id);
            }
        }
        String cat = p.getOrDefault("post_cat", "");
        if (!Arrays.asList(CATEGORIES).contains(cat)) {
            return obj("status", "error", "msg", "Unknown category " + cat);
        }
        Post x = new Post();
        x.id = nextId++;
        x.userId = me.id;
        x.cat = cat;
        x.title = p.getOrDefault("post_title", "");
        x.desc = p.getOrDefault("post_desc", "");
        x.uuid = uuid;
        x.time = System.currentTimeMillis();
        byte[] img = files.get("post_image_file");
        if ("Y".equals(p.get("is_image_uploaded")) && img != null && img.length > 0) {
            setPostPic(x, img);
        }
        posts.put(x.id, x);
        return ok("post_id", "" + x.id, "post_pic_id", x.picId);
    }

    private void setPostPic(Post x, byte[] img) {
        pictures.remove(x.picId);
        x.picId = nextId++;
        pictures.put(x.picId, img);
        int[] wh = jpegSize(img);
        x.picRatio = wh == null ? 0.6 : (double) wh[1] / wh[0];
    }

    private Object editPost(User me, Map<String, String> p, Map<String, byte[]> files) {
        Post x = ownPost(me, p.get("visiting_post_id"));
        if (x == null) {
            return obj("status", "error", "msg", "No such post.");
        }
        String cat = p.getOrDefault("new_category", x.cat);
        if (Arrays.asList(CATEGORIES).contains(cat)) {
            x.cat = cat;
        }
        x.title = p.getOrDefault("new_title", x.title);
        x.desc = p.getOrDefault("new_description", x.desc);
        byte[] img = files.get("post_image_file");
        String flag = p.getOrDefault("image_flag", "U");
        if (flag.equals("I") && img != null && img.length > 0) {
            setPostPic(x, img);
        } else if (flag.equals("R")) {
            pictures.remove(x.picId);
            x.picId = 0;
            x.picRatio = 0;
        }
        return ok("post_pic_id", x.picId);
    }

    private Object postGcm(User me, Map<String, String> p) {
        Post x = ownPost(me, p.get("post_id"));
        if (x == null) {
            return obj("status", "error", "msg", "No such post.");
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("to", "/topics/xprposts");
        m.put("msg_id", "" + nextId++);
        m.put("promo_post", "false");
        m.put("post_id", "" + x.id);
        m.put("post_pic_id", "" + x.picId);
        m.put("post_title", esc(x.title));
        m.put("post_desc", esc(x.desc));
        pushes.add(m);
        return ok();
    }

    private Object banner(User me) {
        if (bannerType != 0) {
            return obj("status", "success", "type", bannerType, "ver_code", bannerVerCode, "visible", bannerVisible,
                    "title", esc(bannerTitle), "desc", esc(bannerDesc), "btn_txt", bannerBtnTxt, "hide_post_btn", false);
        }
        int n = postCount(me.id);
        return obj("status", "success", "type", 4, "visible", n == 0, "title", esc("Welcome, " + me.name + "!"),
                "desc", esc(posts.size() + " posts are waiting for you. Share your first one."), "hide_post_btn", false);
    }

    private Object topPosts() {
        List<Post> list = new ArrayList<>();
        for (Post x : newestFirst()) {
            if (x.picId != 0) {
                list.add(x);
            }
        }
        list.sort(Comparator.comparingInt(this::score).reversed());
        List<Object> feed = new ArrayList<>();
        for (Post x : list.subList(0, Math.min(3, list.size()))) {
            feed.add(obj("post_id", x.id, "post_pic_id", x.picId, "post_desc", esc(x.desc), "post_title", esc(x.title)));
        }
        return obj("status", "success", "top_post_visible", feed.size() == 3,
                "top_post_arry", obj("top_post_feed", feed), "top_post_title", "Top posts");
    }

    private Object postComment(User me, Post post, Map<String, String> p) {
        if (post == null) {
            return obj("status", "error", "msg", "This post is no longer available.");
        }
        String uuid = p.getOrDefault("cmnt_uuid", "");
        for (Comment c : comments.values()) {
            if (c.userId == me.id && !uuid.isEmpty() && uuid.equals(c.uuid)) {
                return ok("cmnt_id", "" + c.id);
            }
        }
        String text = p.getOrDefault("new_comment", "");
        if (text.trim().isEmpty()) {
            return obj("status", "error", "msg", "Empty comment.");
        }
        Set<Integer> others = new LinkedHashSet<>();
        int byOthers = 0;
        for (Comment c : comments.values()) {
            if (c.postId == post.id) {
                others.add(c.userId);
                byOthers += c.userId != post.userId ? 1 : 0;
            }
        }
        Comment c = new Comment();
        c.id = nextId++;
        c.postId = post.id;
        c.userId = me.id;
        c.text = text;
        c.uuid = uuid;
        c.time = System.currentTimeMillis();
        comments.put(c.id, c);
        if (me.id != post.userId) {
            notify(post.userId, "CM", post.id, byOthers + 1);
            push(post.userId, "CM", me, post);
        }
        others.remove(me.id);
        others.remove(post.userId);
        for (int other : others) {
            notify(other, "CL", post.id, commentCount(post.id));
            push(other, "CL", me, post);
        }
        return ok("cmnt_id", "" + c.id);
    }

    // ---------------------------------------------------------------------------------------------
    // Chat and notifications

    private Object inbox(User me, int page) {
        Map<Integer, Message> last = new LinkedHashMap<>();
        Map<Integer, Integer> unread = new HashMap<>();
        for (Message m : messages) {
            int other = m.from == me.id ? m.to : m.from;
            if (m.from == me.id || m.to == me.id) {
                last.remove(other);
                last.put(other, m);
                unread.merge(other, m.to == me.id && !m.read ? 1 : 0, Integer::sum);
            }
        }
        List<Integer> order = new ArrayList<>(last.keySet());
        Collections.reverse(order);
        List<Object> feed = new ArrayList<>();
        for (int other : page(order, page, 20)) {
            Message m = last.get(other);
            User u = users.get(other);
            feed.add(obj("msg_id", m.id, "from_id", other, "from_user_image_id", "" + u.picId,
                    "from_user_full_name", esc(u.name), "body", esc(m.body), "msg_time", ago(m.time),
                    "msg_by", m.from == me.id ? "USER" : "FRIEND", "isread", m.read, "unread_msg_count", unread.get(other)));
        }
        return obj("status", "success", "msg_feeds", feed);
    }

    private Object sendChat(User me, Map<String, String> p) {
        User to = users.get(num(p.get("r_user_id")));
        String body = p.getOrDefault("new_message", "");
        if (to == null || to.id == me.id || body.trim().isEmpty()) {
            return obj("status", "error", "msg", "Cannot send this message.");
        }
        if (isBlocked(to.id, me.id)) {
            return obj("status", "error", "msg", "You cannot message this user.");
        }
        Message m = new Message();
        m.id = nextId++;
        m.from = me.id;
        m.to = to.id;
        m.body = body;
        m.time = System.currentTimeMillis();
        messages.add(m);
        Map<String, String> push = pushTo(to, "CH", m.id);
        push.put("r_user_id", "" + me.id);
        push.put("r_user_name", escChat(me.name));
        push.put("r_user_pic_id", "" + me.picId);
        push.put("chat_body", escChat(body));
        push.put("chat_time_stamp", ago(m.time));
        push.put("chat_is_read", "false");
        push.put("chat_by", "FRIEND");
        return ok("msg_id", m.id);
    }

    /** Raises the aggregated notification of this kind, marking it unread again. */
    private void notify(int userId, String type, int postId, int count) {
        Notification n = null;
        for (Notification x : notifications) {
            if (x.userId == userId && x.type.equals(type) && x.postId == postId) {
                n = x;
            }
        }
        if (n == null) {
            n = new Notification();
            n.id = nextId++;
            n.userId = userId;
            n.type = type;
            n.postId = postId;
        } else {
            notifications.remove(n);
        }
        n.count = count;
        n.checked = false;
        n.time = System.currentTimeMillis();
        notifications.add(n);
    }

    private void push(int userId, String type, User by, Post post) {
        Map<String, String> m = pushTo(users.get(userId), type, nextId++);
        m.put("by_user_id", "" + by.id);
        m.put("post_id", post == null ? "0" : "" + post.id);
    }

    /** Records a push to the user's device; ids share one space so the app's duplicate check holds. */
    private Map<String, String> pushTo(User u, String type, int msgId) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("to", u.gcmRegId);
        m.put("user_id", "" + u.id);
        m.put("msg_type", type);
        m.put("msg_id", "" + msgId);
        // The push is only recorded here and nothing is handed to GCM. A user who never saved a
        // registration id is recorded with an empty "to".
        pushes.add(m);
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    static int num(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String ago(long time) {
        long m = Math.max(0, System.currentTimeMillis() - time) / 60000;
        if (m < 1) {
            return "just now";
        }
        long v = m < 60 ? m : m < 1440 ? m / 60 : m / 1440;
        if (m < 43200) {
            return v + (m < 60 ? " minute" : m < 1440 ? " hour" : " day") + (v == 1 ? "" : "s") + " ago";
        }
        return new SimpleDateFormat("d MMM yyyy", Locale.US).format(new Date(time));
    }

    /**
     * Text as the app's AppUtils.decodeHtml undoes it: HTML special characters escaped twice, line
     * breaks as {@code <br />}, then '=' and ';' as the markers 8jaGxf1 and 8jaGxf2.
     */
    static String esc(String raw) {
        String s = html(html(raw == null ? "" : raw)).replaceAll("\r?\n", "<br />");
        return s.replace("=", "8jaGxf1").replace(";", "8jaGxf2");
    }

    /** Chat text as AppUtils.decodeMessageHtml undoes it: backslashes doubled first. */
    static String escChat(String raw) {
        return esc(raw.replace("\\", "\\\\"));
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#039;");
    }

    /** Width and height from a JPEG's start-of-frame marker, or null. */
    static int[] jpegSize(byte[] b) {
        int i = 2;
        while (i + 9 < b.length && (b[i] & 0xFF) == 0xFF) {
            int marker = b[i + 1] & 0xFF;
            int len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                int h = ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF);
                int w = ((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF);
                return w > 0 && h > 0 ? new int[]{w, h} : null;
            }
            i += 2 + len;
        }
        return null;
    }

    /** A plain grey PNG of the given size. */
    static byte[] placeholder(int w, int h) {
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) {
            Arrays.fill(raw, y * (w * 3 + 1) + 1, (y + 1) * (w * 3 + 1), (byte) 0xCC);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj(kv);
        m.put("status", "success");
        return m;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Writes maps, lists, strings, numbers and booleans as JSON. */
    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        json(v, sb);
        return sb.toString();
    }

    private static void json(Object v, StringBuilder sb) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                json(String.valueOf(e.getKey()), sb);
                sb.append(':');
                json(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                json(o, sb);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v == null) {
            sb.append("null");
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                switch (c) {
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
