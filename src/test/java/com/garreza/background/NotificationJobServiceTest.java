package com.garreza.background;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.garreza.R;
import com.garreza.TestSupport;
import com.garreza.activity.HomeActivity;
import com.garreza.model.News;
import com.garreza.model.NewsChannel;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Date;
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
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        NotificationJobService.Companion.setRetries(0);
    }

    @Test
    public void homeBroadcastEnqueuesTheJobWhichPostsTheFirstNewsWithImage() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent alarm = shadowOf(home.getApplication()).getBroadcastIntents().get(0);
        assertEquals("REGISTER_ALARM", alarm.getAction());
        assertEquals("sent to the app's receiver, not implicit", context.getPackageName(), alarm.getPackage());
        TestSupport.waitUntil(() -> pendingJob() != null);
        assertEquals(NotificationJobService.class.getName(), pendingJob().getService().getClassName());

        runJob();
        waitForPicture();
        Notification n = notifications.getAllNotifications().get(0);
        JsonObject news = firstWithImage("nbr");
        String title = news.get("title").getAsString();
        String description = news.get("description").getAsString();
        assertEquals("applay_channel_01", n.getChannelId());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(description, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        View big = n.bigContentView.apply(context, new FrameLayout(context));
        assertEquals(title, ((TextView) big.findViewById(R.id.remoteview_notification_headline)).getText().toString());
        assertEquals(description, ((TextView) big.findViewById(R.id.remoteview_notification_short_message)).getText().toString());
        assertNotNull("picture loaded", ((ImageView) big.findViewById(R.id.remoteview_notification_icon)).getDrawable());

        assertTrue("API 31+ refuses a PendingIntent without a mutability flag", shadowOf(n.contentIntent).isImmutable());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("itNewsNotification", false));
        assertEquals(false, tap.getBooleanExtra("itNewsNotificationBR", true));
        HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        assertEquals(2, ((TabLayout) opened.findViewById(R.id.tabHome)).getSelectedTabPosition());
    }

    @Test
    public void textKeepsTheFirst140CharactersAndNewsWithoutImageIsPostedAtOnce() {
        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        String digits = "0123456789".repeat(20);
        String[][] cases = {{digits, digits.substring(0, 140)}, {digits.substring(0, 140), digits.substring(0, 140)},
                {digits.substring(0, 50), digits.substring(0, 50)}, {"", ""}};
        for (String[] c : cases) {
            manager.cancelAll();
            service.showNotification(new News("t1", "A title", c[0], "http://example.invalid/n", new Date(),
                    new NewsChannel("ch", "Channel", null), null), service);
            assertEquals(1, notifications.size());
            assertEquals(c[1], notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void repeatedFailuresPostTheGenericNotification() {
        String url = System.getProperty("garreza.url");
        System.setProperty("garreza.url", url + "/down");
        try {
            runJob();
            assertGeneric();

            // Before API 26 AppReceiver starts NotificationService, which runs goStart; each run
            // retries afresh, so the counter is back to 0 after the fallback.
            for (int run = 0; run < 2; run++) {
                manager.cancelAll();
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
                TestSupport.waitUntil(() -> notifications.size() == 1);
                assertGeneric();
                assertEquals(0, NotificationJobService.Companion.getRetries());
            }
        } finally {
            System.setProperty("garreza.url", url);
        }
    }

    @Test
    @Config(qualifiers = "pt")
    public void portugueseTakesTheBrFeed() throws Exception {
        runJob();
        waitForPicture();
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(firstWithImage("br").get("title").getAsString(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("itNewsNotificationBR", false));
    }

    /** Picasso's dispatcher hands results on after a 200 ms delay, so the clock has to move. */
    private void waitForPicture() {
        TestSupport.waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return notifications.size() == 1;
        });
    }

    private JobInfo pendingJob() {
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1999);
    }

    /** What the system does with the enqueued work: creates the service and hands it the intent. */
    private void runJob() {
        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        service.onHandleWork(new Intent(service, NotificationJobService.class));
    }

    private void assertGeneric() {
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(context.getString(R.string.notfTitle), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.notSubtitle), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The first of the feed's first five items that has an image, read from the stand-in. */
    private static JsonObject firstWithImage(String feed) throws Exception {
        URL url = new URL(TestSupport.backend().getBaseUrl() + "/feed/" + feed + "/from/0/count/5");
        try (Reader in = new InputStreamReader(url.openStream(), UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) {
                JsonElement image = e.getAsJsonObject().get("image");
                if (image != null && !image.isJsonNull()) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no news with image in " + feed);
    }
}
