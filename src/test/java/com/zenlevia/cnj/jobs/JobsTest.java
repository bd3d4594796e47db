/*
 * Adds app jobs through AppController's job manager and checks their effects on the test server
 * and the EventBus events they post. setUp resets the shared server with users 901 and 902 and
 * post 801 owned by 902, then registers the test for every event, which onEvent collects into a
 * thread-safe list. Jobs run in the background, so tests wait with waitFor on server fields or
 * call event, which returns the first collected event of a type. Notification titles are read back
 * by id from the notification manager shadow.
 */
package com.zenlevia.cnj.jobs;

import static com.zenlevia.cnj.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.birbit.android.jobqueue.Job;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenlevia.cnj.TestServer;
import com.zenlevia.cnj.activities.RetryPostActivity;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.events.CommentResultEvent;
import com.zenlevia.cnj.events.EditPostEvent;
import com.zenlevia.cnj.events.MsgBadgeEvent;
import com.zenlevia.cnj.events.NotifiBadgeEvent;
import com.zenlevia.cnj.events.SearchResultEvent;
import com.zenlevia.cnj.events.UploadPostEvent;
import com.zenlevia.cnj.gcm.PostNotifiRemoveReceiver;
import com.zenlevia.cnj.server.ApiServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each job added to the app's job manager as the app adds it, run against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private ApiServer server;
    private ApiServer.User me, other;
    private ApiServer.Post post;
    /**
     * Copy-on-write, because events arrive on job threads while the test thread scans the list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        server = TestServer.get();
        synchronized (server) {
            server.reset();
            me = user(901, "Mia Stone");
            other = user(902, "Otto Berg");
            post = new ApiServer.Post();
            post.id = 801;
            post.userId = other.id;
            post.cat = "art";
            post.title = "Old title";
            server.posts.put(post.id, post);
        }
        // Unregistering in tearDown stops the default bus from keeping this instance and
        // collecting events meant for later test instances.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /**
     * Called under the server lock from setUp; the id drives the email, token and referral code,
     * so 902 gives token902.
     */
    private ApiServer.User user(int id, String name) {
        ApiServer.User u = new ApiServer.User();
        u.id = id;
        u.name = name;
        u.email = id + "@example.com";
        u.token = "token" + id;
        u.referralCode = "R" + id;
        server.users.put(id, u);
        return u;
    }

    private void add(Job job) {
        // addJobInBackground returns at once and the job runs later, so effects are checked by
        // waiting.
        AppController.getInstance().getJobManager().addJobInBackground(job);
    }

    private <T> T event(Class<T> type) throws InterruptedException {
        // Blocks until an event of the type arrives. If several exist, the earliest collected is
        // returned, so tests clear the list when a second event of the same type matters.
        waitFor(() -> events.stream().anyMatch(type::isInstance));
        return type.cast(events.stream().filter(type::isInstance).findFirst().get());
    }

    private CharSequence uploadNotificationTitle() {
        // Upload notifications are looked up under id 80001; edits use 80002 in the HTTP error
        // test.
        return notificationTitle(80001);
    }

    private CharSequence notificationTitle(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // Returns null while no notification exists, so callers that poll can wrap the call in
        // String.valueOf.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void postJobsLikeViewReportSaveAndDelete() throws Exception {
        add(new PostActionJob("801", "902", "901", "token901"));
        add(new PostActionJob2("801", "901", "token901"));
        add(new PostAltActionJob("801", "901", "token901"));
        add(new PostReportJob("801", "901", "token901"));
        // Together, the four jobs by 901 on post 801 must leave a like, one view, a report and a
        // choice-list entry.
        waitFor(() -> post.likes.contains(901) && post.views == 1 && post.reports.contains(901) && post.choiceListed.contains(901));

        synchronized (server) {
            // With 901 as owner, ViewPostJob is expected to leave no posts on the server.
            post.userId = me.id;
        }
        add(new ViewPostJob("801", "901", "token901"));
        waitFor(() -> server.posts.isEmpty());
    }

    @Test
    public void commentJobsSendEditLikeAndDelete() throws Exception {
        add(new SendCommentJob(3, "801", "902", "uuid-1", "Nice one", "901", "token901"));
        CommentResultEvent sent = event(CommentResultEvent.class);
        // The result echoes the 3 passed in as its code and carries the new comment's id as its
        // message.
        assertTrue(sent.isSuccess());
        assertEquals(3, sent.getCode());
        ApiServer.Comment comment;
        synchronized (server) {
            // The message is parsed as the integer key of the comment map.
            comment = server.comments.get(Integer.parseInt(sent.getMessage()));
            assertEquals("Nice one", comment.text);
        }

        add(new EditCommentJob(sent.getMessage(), "Nicer one", "901", "token901"));
        // The second job runs as 902, whose like must appear on the comment.
        add(new CommentActionJob("801", sent.getMessage(), "902", "token902"));
        waitFor(() -> comment.text.equals("Nicer one") && comment.likes.contains(902));

        // Run by the author 901, this job is expected to remove the comment.
        add(new CommentLikeJob("801", sent.getMessage(), "901", "token901"));
        waitFor(() -> server.comments.isEmpty());
    }

    @Test
    public void chatNotificationSearchAndFollowJobs() throws Exception {
        ApiServer.Notification note = new ApiServer.Notification();
        synchronized (server) {
            note.id = 701;
            note.userId = me.id;
            note.type = "FL";
            server.notifications.add(note);
        }
        add(new SendChatJob("Hello Otto", "902", "901", "token901"));
        add(new MarkNotificationJob("701", "true", "901", "token901"));
        add(new ProfileRequestJob(ApiUrls.followProfileUrl, "902", "901", "token901"));
        add(new SearchUserJob(false, "ott", "1", "7", "901", "token901"));
        // Waits for one message, the notification marked as checked, and one follow; the search
        // result is checked separately below.
        waitFor(() -> server.messages.size() == 1 && note.checked && server.follows.size() == 1);
        ApiServer.Message message = server.messages.get(0);
        assertEquals("Hello Otto", message.body);
        assertEquals(902, message.to);
        // Index 1 of the follow record holds the followed user, 902.
        assertEquals(902, server.follows.get(0)[1]);

        SearchResultEvent found = event(SearchResultEvent.class);
        // The request id 7 passed to the search comes back unchanged, so results can be matched to
        // their request.
        assertEquals("7", found.getRequestId());
        assertEquals(1, found.getBadges().size());
        assertEquals(902, found.getBadges().get(0).getUserId());
        assertEquals("Otto Berg", found.getBadges().get(0).getName());

        // Run with 902's token, this job is expected to mark the message from 901 as read.
        add(new UserRelationJob("901", "902", "token902"));
        waitFor(() -> message.read);
    }

    @Test
    public void unreadCountJobsPostBadgeEvents() throws Exception {
        synchronized (server) {
            // One message and two notifications addressed to 901 give the expected counts of 1 and
            // 2.
            ApiServer.Message m = new ApiServer.Message();
            m.from = other.id;
            m.to = me.id;
            m.body = "Hi";
            server.messages.add(m);
            for (int i = 0; i < 2; i++) {
                ApiServer.Notification n = new ApiServer.Notification();
                n.id = 701 + i;
                n.userId = me.id;
                n.type = "LK";
                server.notifications.add(n);
            }
        }
        add(new FetchCountJob("901", "token901"));
        add(new FetchUnreadCountJob("901", "token901"));
        // event does not depend on arrival order, so the two count jobs may finish either way
        // round.
        assertEquals(1, event(MsgBadgeEvent.class).getCount());
        assertEquals(2, event(NotifiBadgeEvent.class).getCount());
    }

    @Test
    public void uploadWithAndWithoutPictureAndEdit() throws Exception {
        // A small file on disk serves as the picture to upload.
        File picture = File.createTempFile("upload", ".jpg");
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        add(new UploadPostJob(picture, picture.getName(), "Y", "travel", "Trip", "By the sea", "u-1", "901", "token901"));
        assertTrue(event(UploadPostEvent.class).isUploaded());
        waitFor(() -> server.posts.size() == 2);
        assertEquals("Post uploaded", uploadNotificationTitle().toString());
        // A successful upload is expected to delete the local picture file.
        assertFalse(picture.exists());
        // The post is found by the uuid u-1 that the job sent.
        ApiServer.Post uploaded = server.posts.values().stream().filter(p -> "u-1".equals(p.uuid)).findFirst().get();
        assertEquals("Trip", uploaded.title);
        assertTrue(server.pictures.containsKey(uploaded.picId));
        assertFalse(uploaded.shortUrl.isEmpty());

        // Cleared so that event returns this second upload's result and not the first one.
        events.clear();
        // A null file and name upload a text-only post.
        add(new UploadPostJob(null, null, "N", "art", "Words only", "Just text", "u-2", "901", "token901"));
        assertTrue(event(UploadPostEvent.class).isUploaded());
        waitFor(() -> server.posts.size() == 3);

        // The post id is passed as a string built from the server's id for the uploaded post.
        add(new EditPostJob(null, "", "N", "N", "0", "cuisine", "New title", "New text", "" + uploaded.id, "901", "token901"));
        assertTrue(event(EditPostEvent.class).isEdited());
        synchronized (server) {
            assertEquals("New title", uploaded.title);
            assertEquals("cuisine", uploaded.cat);
        }
    }

    @Test
    public void uploadTheServerRefusesShowsTheFailedNotification() throws Exception {
        // A wrong token makes the server refuse, so only the seeded post remains and the
        // notification title reads Failed.
        add(new UploadPostJob(null, null, "N", "art", "Title", "Text", "u-3", "901", "wrong-token"));
        // Only waits for the event; its uploaded flag is not checked.
        event(UploadPostEvent.class);
        assertEquals("Failed", uploadNotificationTitle().toString());
        assertEquals(1, server.posts.size());
    }

    @Test
    public void anUploadOrEditAnsweredWithAnHttpErrorShowsTheFailure() throws Exception {
        // The private HttpServer of ApiServer is read by reflection so handlers can be added to
        // it.
        HttpServer http = ReflectionHelpers.getField(server, "http");
        HttpHandler unavailable = exchange -> {
            // A 503 status with length -1 sends the status with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        };
        // HttpServer picks the context with the longest matching path, so these two override the
        // general handler for just these scripts.
        http.createContext(ApiServer.PREFIX + "doCreatePost.php", unavailable);
        http.createContext(ApiServer.PREFIX + "doEditPost.php", unavailable);
        try {
            add(new UploadPostJob(null, null, "N", "art", "Title", "Text", "u-5", "901", "token901"));
            // String.valueOf turns the null title of a missing notification into text, so the wait
            // keeps polling instead of throwing.
            waitFor(() -> "Post upload failed".equals(String.valueOf(uploadNotificationTitle())));
            add(new EditPostJob(null, "", "N", "N", "0", "cuisine", "New title", "New text", "801", "901", "token901"));
            // A failed edit shows under id 80002 with the title Failed, unlike the upload's
            // failure title.
            waitFor(() -> "Failed".equals(String.valueOf(notificationTitle(80002))));
        } finally {
            // Removing the contexts lets later tests reach the normal handlers again.
            http.removeContext(ApiServer.PREFIX + "doCreatePost.php");
            http.removeContext(ApiServer.PREFIX + "doEditPost.php");
        }
    }

    @Test
    public void failedUploadNotificationDismissDeletesTheFileAndRetryUploads() throws Exception {
        // The picture file does not exist yet, so the upload fails and leaves a failure
        // notification.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
        add(new UploadPostJob(picture, picture.getName(), "Y", "travel", "Trip", "Again", "u-4", "901", "token901"));
        waitFor(() -> "Post upload failed".equals(String.valueOf(uploadNotificationTitle())));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification failure = shadowOf(nm).getNotification(80001);

        // The file is created after the failure so the dismiss action has something to delete.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Intent dismissed = shadowOf(failure.deleteIntent).getSavedIntent();
        // Dismissing the notification fires its delete intent, which is delivered here straight to
        // the receiver.
        new PostNotifiRemoveReceiver().onReceive(RuntimeEnvironment.getApplication(), dismissed);
        assertFalse(picture.exists());

        // Recreated so the retry has a file to upload.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Intent retry = shadowOf(failure.contentIntent).getSavedIntent();
        assertEquals(RetryPostActivity.class.getName(), retry.getComponent().getClassName());
        RetryPostActivity activity = Robolectric.buildActivity(RetryPostActivity.class, retry).setup().get();
        // The retry activity is expected to finish at once after starting the upload.
        assertTrue(activity.isFinishing());
        // The retried upload adds a second post alongside the seeded one.
        waitFor(() -> server.posts.size() == 2);
        ApiServer.Post uploaded = server.posts.values().stream().filter(p -> "u-4".equals(p.uuid)).findFirst().get();
        assertEquals("Again", uploaded.desc);
        assertTrue(server.pictures.containsKey(uploaded.picId));
    }
}
