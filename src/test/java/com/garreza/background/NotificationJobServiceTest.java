/*
 * Robolectric tests of the news notification job against the backend stub. Setup resets
 * NotificationJobService's retry count and watches posted notifications through the notification
 * manager's shadow. runJob builds the service, calls onHandleWork directly and moves the main
 * looper until one notification is posted. firstWithImage reads the stub's feed to learn what that
 * notification should show. Tests cover enqueueing from HomeActivity's broadcast, the
 * 140-character text, the generic notification after failures, and choosing the feed by locale.
 */
package com.garreza.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.JobIntentService;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.activity.HomeActivity;
import com.garreza.model.News;
import com.garreza.model.NewsChannel;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobServiceTest {

    private Context context;
    private NotificationManager manager;
    private ShadowNotificationManager posted;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        posted = shadowOf(manager);
        // The count lives on the companion object, not on a service instance, so each test starts
        // it at 0.
        NotificationJobService.Companion.setRetries(0);
    }

    @Test
    public void homeBroadcastEnqueuesTheJobWhichPostsTheFirstNewsWithImage() throws Exception {
        // JobIntentService keeps its enqueuer, bound to the JobScheduler of the first application
        // that enqueued, in a static map; each Robolectric test has a new application.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Action and package are joined so one assert shows both: HomeActivity must broadcast
        // REGISTER_ALARM to this package.
        Intent alarm = shadowOf(home.getApplication()).getBroadcastIntents().get(0);
        assertEquals("REGISTER_ALARM@" + context.getPackageName(), alarm.getAction() + "@" + alarm.getPackage());
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Enqueuing is asynchronous, so the test polls the scheduler for the pending job and then
        // checks that it targets NotificationJobService.
        TestSupport.waitUntil(() -> scheduler.getPendingJob(1999) != null);
        assertEquals(NotificationJobService.class.getName(), scheduler.getPendingJob(1999).getService().getClassName());

        Notification n = runJob();
        // Title and text are expected from the first entry of the stub's nbr feed that has a
        // non-null image.
        String title = firstWithImage("nbr", "title");
        String description = firstWithImage("nbr", "description");
        assertEquals("applay_channel_01", n.getChannelId());
        assertEquals(title, text(n, Notification.EXTRA_TITLE));
        assertEquals(description, text(n, Notification.EXTRA_TEXT));
        // Applies the expanded RemoteViews into a throwaway parent so its views can be read.
        View big = n.bigContentView.apply(context, new FrameLayout(context));
        assertEquals(title, ((TextView) big.findViewById(R.id.remoteview_notification_headline)).getText().toString());
        assertEquals(description, ((TextView) big.findViewById(R.id.remoteview_notification_short_message)).getText().toString());
        // A drawable in the icon view shows the picture was loaded before posting.
        assertNotNull(((ImageView) big.findViewById(R.id.remoteview_notification_icon)).getDrawable());

        assertTrue("API 31+ needs a mutability flag", shadowOf(n.contentIntent).isImmutable());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("itNewsNotification", false));
        // The default of true makes this strict: the extra must be present and false outside the
        // pt locale.
        assertEquals(false, tap.getBooleanExtra("itNewsNotificationBR", true));
        HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        // Opening home with the tap intent selects tab 2.
        assertEquals(2, ((TabLayout) opened.findViewById(R.id.tabHome)).getSelectedTabPosition());
    }

    @Test
    public void textKeepsTheFirst140CharactersAndNewsWithoutImageIsPostedAtOnce() {
        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        // Lengths above, just over, at and below 140 and empty: 200 and 141 both give the first
        // 140 characters, 50 stays 50 and 0 stays empty.
        String digits = "0123456789".repeat(20);
        for (int length : new int[] {200, 141, 140, 50, 0}) {
            // Clearing first leaves exactly one notification, so index 0 is the one just posted,
            // with no waiting.
            manager.cancelAll();
            service.showNotification(new News("n", "Title", digits.substring(0, length), "http://example.invalid",
                    new Date(), new NewsChannel("c", "Channel", null), null), service);
            assertEquals(1, posted.size());
            assertEquals(digits.substring(0, Math.min(length, 140)), text(posted.getAllNotifications().get(0), Notification.EXTRA_TEXT));
            // the expanded view carries the headline and the whole text, image or not
            View big = posted.getAllNotifications().get(0).bigContentView.apply(context, new FrameLayout(context));
            assertEquals("Title", ((TextView) big.findViewById(R.id.remoteview_notification_headline)).getText().toString());
            assertEquals(digits.substring(0, length), ((TextView) big.findViewById(R.id.remoteview_notification_short_message)).getText().toString());
        }
    }

    @Test
    public void repeatedFailuresPostTheGenericNotification() {
        String url = System.getProperty("garreza.url");
        // Appending /down sends every request the job makes to a path where it gets no news.
        System.setProperty("garreza.url", url + "/down");
        try {
            // One run of the job ends with the generic title and subtitle.
            assertGeneric(runJob());
            // Before API 26 AppReceiver starts NotificationService (goStart); the next run retries afresh.
            manager.cancelAll();
            // Flags 0 and start id 1.
            Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
            TestSupport.waitUntil(() -> posted.size() == 1);
            assertGeneric(posted.getAllNotifications().get(0));
            assertEquals(0, NotificationJobService.Companion.getRetries());
        } finally {
            // Restores the base url so later tests reach the stub's working feeds.
            System.setProperty("garreza.url", url);
        }
    }

    @Test
    @Config(qualifiers = "pt")
    public void portugueseTakesTheBrFeed() throws Exception {
        Notification n = runJob();
        assertEquals(firstWithImage("br", "title"), text(n, Notification.EXTRA_TITLE));
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("itNewsNotificationBR", false));
    }

    /** As the system runs the work; Picasso hands its picture on after 200 ms, so the clock moves. */
    private Notification runJob() {
        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        service.onHandleWork(new Intent(service, NotificationJobService.class));
        TestSupport.waitUntil(() -> {
            // Each poll moves the clock 100 ms, so the 200 ms picture delay has passed after two
            // polls.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return posted.size() == 1;
        });
        return posted.getAllNotifications().get(0);
    }

    private void assertGeneric(Notification n) {
        // The fallback shows the app's own notfTitle and notSubtitle strings.
        assertEquals(context.getString(R.string.notfTitle), text(n, Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.notSubtitle), text(n, Notification.EXTRA_TEXT));
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    private static String firstWithImage(String feed, String field) throws Exception {
        // Asks the stub for five entries from 0 and returns the field of the first with a non-null
        // image; if none has one, the assertion names the feed.
        URL url = new URL(TestSupport.backend().getBaseUrl() + "/feed/" + feed + "/from/0/count/5");
        try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) {
                JsonElement image = e.getAsJsonObject().get("image");
                if (image != null && !image.isJsonNull()) {
                    return e.getAsJsonObject().get(field).getAsString();
                }
            }
        }
        throw new AssertionError(feed);
    }
}
