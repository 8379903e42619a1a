/*
 * Exercises MyFirebaseMessagingService by starting it with FCM-style intents, whose extras are the
 * message keys. The tests then inspect what reached the shadow NotificationManager: the inflated
 * RemoteViews, the channel and the content intent. Timer messages change once a second on the main
 * looper, which tests move forward with tick. Image messages fetch their picture from a local HTTP
 * server and appear only later, so that test polls. Other message kinds and the token and deletion
 * callbacks are checked through the log.
 */
package com.zenbelix.buyume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    /** Delivers a message as FCM does: its keys as extras of a MESSAGING_EVENT intent. */
    private void deliver(String... keyValues) {
        start(FirebaseMessagingService.ACTION_MESSAGING_EVENT, keyValues);
    }

    private void start(String action, String... keyValues) {
        Intent intent = new Intent(action);
        // keyValues alternates key and value, so it must have an even length. Every value is put
        // as a String extra.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        // A single create and start command with startId 1, so each delivery gets a fresh service
        // instance.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private Notification posted(int id) {
        return shadowOf(manager).getNotification(id);
    }

    private View shown(Notification notification) {
        // Inflates the notification's RemoteViews into a fresh parent, so views can be looked up
        // by id and read.
        return notification.contentView.apply(context, new FrameLayout(context));
    }

    private String text(Notification notification, int viewId) {
        return ((TextView) shown(notification).findViewById(viewId)).getText().toString();
    }

    private boolean logged(String tag, String message) {
        // Matches the whole message exactly, not a prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    private void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void timerCountsDownEverySecondAndIsCancelledAtZero() {
        // "3" seconds shows as 00:03, and the HTML body is shown as plain text, so "<b>Hurry</b>"
        // reads "Hurry".
        deliver("type", "Timer", "title", "Sale ends", "body", "<b>Hurry</b>", "id", "7", "time", "3",
                "bgColor", "#FFFFFF", "pageName", "offers", "additionalData", "{\"x\":1}");
        tick(0);
        Notification notification = posted(7);
        assertEquals("00:03", text(notification, R.id.tvTimer));
        assertEquals("Hurry", text(notification, R.id.message));
        assertTrue(notification.getChannelId().startsWith("fcm_channel_"));
        // The channel is a generated fcm_channel_ one rather than the default channel.
        assertNotEquals("default", notification.getChannelId());
        // Tapping opens MainActivity with the message's id, type as data, pageName and
        // additionalData, which MainActivity forwards to JS.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7", open.getStringExtra("id"));
        assertEquals("Timer", open.getStringExtra("data"));
        assertEquals("offers", open.getStringExtra("pageName"));
        assertEquals("{\"x\":1}", open.getStringExtra("additionalData"));

        tick(1000);
        assertEquals("00:02", text(posted(7), R.id.tvTimer));
        tick(1000);
        // Two ticks after posting, no notification with id 7 remains.
        assertNull(posted(7));
    }

    @Test
    public void dismissStopsTheTimerAtItsNextTick() throws Exception {
        deliver("type", "Timer", "title", "Flash", "body", "b", "id", "9", "time", "3600", "bgColor", "#000080");
        tick(0);
        Notification notification = posted(9);
        // 3600 seconds shows hours as 01:00:00. One second later, 3599 drops the hour field and
        // shows 59:59.
        assertEquals("01:00:00", text(notification, R.id.tvTimer));
        tick(1000);
        assertEquals("59:59", text(posted(9), R.id.tvTimer));

        // Action 0 is the dismiss action. Sending it does not cancel at once; the countdown
        // notices at its next one-second tick.
        notification.actions[0].actionIntent.send();
        tick(0);
        assertNotNull(posted(9));
        tick(1000);
        assertNull(posted(9));
        // Once stopped, the countdown does not post the notification again.
        tick(5000);
        assertNull(posted(9));
    }

    @Test
    public void aSecondTimerLeavesTheFirstCountdownAlone() {
        Intent first = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("type", "Timer")
                .putExtra("title", "A").putExtra("body", "b").putExtra("id", "1").putExtra("time", "100");
        // The second message has its own id 2 and its own time of 50, sent to the same service
        // instance one second after the first.
        Intent second = new Intent(first).putExtra("id", "2").putExtra("time", "50");
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class, first).create().startCommand(0, 1);
        tick(1000);
        service.withIntent(second).startCommand(0, 2);
        tick(1000);
        // The first countdown has run 2 seconds, so 100 - 2 = 98 shows as 01:38. The second has
        // run 1 second, so 50 - 1 = 49 shows as 00:49.
        assertEquals("01:38", text(posted(1), R.id.tvTimer));
        assertEquals("00:49", text(posted(2), R.id.tvTimer));
    }

    @Test
    public void aLaterMessageOfTheSameIdOpensItsOwnPageOnTheSameChannel() {
        deliver("type", "Offer", "title", "A", "body", "b", "id", "5", "pageName", "home");
        deliver("type", "Offer", "title", "B", "body", "b", "id", "5", "pageName", "cart");
        // The later message replaces id 5, and its content intent carries its own pageName.
        assertEquals("cart", shadowOf(posted(5).contentIntent).getSavedIntent().getStringExtra("pageName"));
        // Both deliveries share one channel instead of creating a channel per message.
        assertEquals(1, shadowOf(manager).getNotificationChannels().size());
    }

    @Test
    public void timeOverADayShowsAllHours() {
        deliver("type", "Timer", "title", "Long", "body", "b", "id", "3", "time", "90061");
        tick(0);
        // 90061 = 25 × 3600 + 60 + 1, and hours are not wrapped at a day.
        assertEquals("25:01:01", text(posted(3), R.id.tvTimer));
    }

    @Test
    public void plainMessageIsPostedAtOnceAndLightColoursGetBlackText() {
        // Non-timer messages are posted during the start command itself, without any tick.
        deliver("type", "Offer", "title", "Hello", "body", "World", "id", "11", "bgColor", "#FFF000");
        Notification light = posted(11);
        TextView title = shown(light).findViewById(R.id.title);
        assertEquals("Hello", title.getText().toString());
        // The light background #FFF000 gets black title text, and the dark #123456 gets white.
        assertEquals(0xFF000000, title.getCurrentTextColor());

        deliver("type", "Offer", "title", "Dark", "body", "World", "id", "12", "bgColor", "#123456");
        TextView darkTitle = shown(posted(12)).findViewById(R.id.title);
        assertEquals(0xFFFFFFFF, darkTitle.getCurrentTextColor());
    }

    @Test
    public void imageMessagesArePostedOnceTheImageHasLoaded() throws Exception {
        // The 48-pixel-wide app logo is served as the image, so the decoded bitmap can be
        // recognised by its width.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
            deliver("type", "Image", "title", "Look", "body", "New in", "id", "21", "imageUrl", url);
            deliver("type", "ImageBg", "title", "Back", "body", "Drop", "id", "22", "imageUrl", url + "?bg");
            // The image is fetched asynchronously, so nothing is posted right after delivery.
            assertNull(posted(21));
            // Polls for up to 100 × 50 ms, sleeping so the download can finish and then running
            // main-looper tasks so the notification can be posted.
            for (int i = 0; i < 100 && (posted(21) == null || posted(22) == null); i++) {
                Thread.sleep(50);
                tick(0);
            }
            ImageView image = shown(posted(21)).findViewById(R.id.iv_image);
            assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            View bg = shown(posted(22));
            assertEquals("Back", ((TextView) bg.findViewById(R.id.title)).getText().toString());
            // The ImageBg type shows the picture as the background view, iv_bg, and keeps the
            // title text over it.
            assertEquals(48, ((BitmapDrawable) ((ImageView) bg.findViewById(R.id.iv_bg)).getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void campaignGoesToCleverTapAndTokenAndDeletedMessagesAreLogged() {
        // A message with wzrk_cid is only logged with its data, not posted.
        deliver("wzrk_cid", "campaign", "nm", "Hi");
        assertTrue(logged("CleverTap", "push received: {wzrk_cid=campaign, nm=Hi}"));
        start(FirebaseMessagingService.ACTION_NEW_TOKEN, "token", "t1");
        deliver("message_type", "deleted_messages");
        assertTrue(logged("MyFirebaseMsgService", "Refreshed token"));
        assertTrue(logged("MyFirebaseMsgService", "onDeletedMessages"));
        // None of the three deliveries posts any notification.
        assertEquals(0, shadowOf(manager).size());
    }
}
