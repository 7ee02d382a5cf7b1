/*
 * Feeds NNFirebaseMessagingService.onMessageReceived RemoteMessages built from data pairs, then
 * inspects what it posts through the shadow NotificationManager. setUp puts another app's task on
 * top so that messages count as background and become notifications. Putting the app's own package
 * on top routes a message to Unity instead, and UnityPlayer logs it. notification_type "0", "1"
 * and "2" choose the plain, custom-layout and big-picture forms. Other tests cover the static
 * getIntent, which holds the latest message's intent, and getBitmapfromUrl against a local HTTP
 * server.
 */
package obrevik.pushnotification.src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NNFirebaseMessagingServiceTest {
    /**
     * This is the app's package; resources are looked up by name under it, and the foreground test
     * puts it on top.
     */
    private static final String PACKAGE = "com.veltalor.dhoomthree";

    private Context context;
    private NNFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(NNFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every test starts with a foreign package on top so that the service treats the app as
        // background; the foreground test overrides this.
        setTopActivityPackage("com.example.other");
    }

    private void setTopActivityPackage(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The one running task's top activity carries packageName, and the tests rely on the
        // service's foreground check reading it.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static RemoteMessage message(String... keyValues) {
        // The sender id is arbitrary; keyValues alternate key and value as the data payload.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@push");
        for (int i = 0; i < keyValues.length; i += 2) {
            builder.addData(keyValues[i], keyValues[i + 1]);
        }
        return builder.build();
    }

    private int drawable(String name) {
        // getIdentifier resolves a drawable name under PACKAGE and returns 0 when no such drawable
        // exists.
        return context.getResources().getIdentifier(name, "drawable", PACKAGE);
    }

    private int id(String name) {
        return context.getResources().getIdentifier(name, "id", PACKAGE);
    }

    @Test
    public void backgroundMessagePostsNotificationThatOpensUnityActivity() {
        service.onMessageReceived(message("title_text", "Hello", "content_text", "New level", "notification_type", "0",
                "push_notification_ID", "7", "small_icon_name", "push_icon", "extra_data", "abc"));

        // The notification id is push_notification_ID parsed as a number, so "7" posts under 7.
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("push", notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New level", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(drawable("push_icon"), notification.getSmallIcon().getResId());
        // Without sound_name the default notification sound is used, along with a 250, 350
        // vibration pattern.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertArrayEquals(new long[] {250, 350}, notification.vibrate);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.unity3d.player.UnityPlayerActivity", tap.getComponent().getClassName());
        assertEquals("7", tap.getStringExtra("push_notification_ID"));
        assertEquals("push", tap.getStringExtra("notify_type"));
        assertEquals("abc", tap.getStringExtra("extra_data"));
        // unique_id is generated for each message, so the test checks only that it is present.
        assertNotNull(tap.getStringExtra("unique_id"));

        // The same id 7 replaces the earlier notification, so the count stays at 1; a sound_name
        // yields an android.resource URI inside the app's package.
        service.onMessageReceived(message("title_text", "Again", "notification_type", "0", "push_notification_ID", "7",
                "small_icon_name", "push_icon", "sound_name", "chime"));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Again", shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notifications).getNotification(7).sound.toString().startsWith("android.resource://" + PACKAGE + "/"));

        // A new id, 8, adds a second notification next to 7.
        service.onMessageReceived(message("title_text", "Other", "notification_type", "0", "push_notification_ID", "8",
                "small_icon_name", "push_icon"));
        assertEquals(2, shadowOf(notifications).size());

        // The service creates the "push" channel with default importance and the same sound and
        // vibration as the notification.
        NotificationChannel channel = notifications.getNotificationChannel("push");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
        assertArrayEquals(new long[] {250, 350}, channel.getVibrationPattern());
    }

    @Test
    public void messageWithNoRunningTaskPostsNotification() {
        // With no running task there is no top activity, so the message is still treated as
        // background.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        service.onMessageReceived(message("notification_type", "0", "push_notification_ID", "5", "small_icon_name", "push_icon"));
        assertNotNull(shadowOf(notifications).getNotification(5));
    }

    @Test
    public void smallStyleMessageUsesCustomLayout() {
        // Type "1" inflates the customnotification layout, filling title, text, image and bgImage
        // from title_text, content_text, icon_name and bg_name.
        service.onMessageReceived(message("title_text", "Hello", "content_text", "New level", "notification_type", "1",
                "push_notification_ID", "3", "small_icon_name", "push_icon", "icon_name", "push_icon", "bg_name", "push_picture"));

        Notification notification = shadowOf(notifications).getNotification(3);
        assertEquals(context.getResources().getIdentifier("customnotification", "layout", PACKAGE), notification.contentView.getLayoutId());
        View layout = notification.contentView.apply(context, null);
        assertEquals("Hello", ((TextView) layout.findViewById(id("title"))).getText().toString());
        assertEquals("New level", ((TextView) layout.findViewById(id("text"))).getText().toString());
        // The widths tell the drawables apart at the default density: 128 matches push_picture,
        // which decodes to 128×64 below, so the background got the picture and the image view got
        // push_icon.
        assertEquals(48, ((ImageView) layout.findViewById(id("image"))).getDrawable().getIntrinsicWidth());
        assertEquals(128, layout.findViewById(id("bgImage")).getBackground().getIntrinsicWidth());
    }

    @Test
    public void bigPictureMessageHasLargeIconAndPicture() {
        // Type "2" adds large_icon_name as the large icon and big_picture_name as a
        // BigPictureStyle picture.
        service.onMessageReceived(message("title_text", "Hello", "notification_type", "2", "push_notification_ID", "4",
                "small_icon_name", "push_icon", "large_icon_name", "push_icon", "big_picture_name", "push_picture"));

        Notification notification = shadowOf(notifications).getNotification(4);
        assertNotNull(notification.getLargeIcon());
        assertEquals(Notification.BigPictureStyle.class, notification.getNotificationStyle());
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(128, picture.getWidth());
    }

    @Test
    public void foregroundMessageGoesToUnityInsteadOfNotification() {
        setTopActivityPackage(PACKAGE);
        // The log is cleared so that get(0) below is this message's line.
        ShadowLog.clear();
        service.onMessageReceived(message("notification_type", "0", "push_notification_ID", "7", "extra_data", "abc"));

        assertEquals(0, shadowOf(notifications).size());
        // unique_id is read back through getIntent because it is generated; the logged text is the
        // Unity object and method, then id>notify_type>extra_data>unique_id.
        String uniqueId = NNFirebaseMessagingService.getIntent().getStringExtra("unique_id");
        assertEquals("NNPushNotificationManager OnPushNotificationReceivedInForeground 7>push>abc>" + uniqueId,
                ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
    }

    @Test
    public void nonNumericTypeOrIdPostsNothingAndNextMessageStillWorks() {
        ShadowLog.clear();
        // A non-numeric type "big" or id "one" each logs the error and posts nothing, and the
        // service still handles the next message.
        service.onMessageReceived(message("notification_type", "big", "push_notification_ID", "1", "small_icon_name", "push_icon"));
        service.onMessageReceived(message("notification_type", "0", "push_notification_ID", "one", "small_icon_name", "push_icon"));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(ShadowLog.getLogsForTag("NNPUSH-NOTIFICATION").stream()
                .anyMatch(log -> log.msg.equals("ERROR while triggering push notification")));

        service.onMessageReceived(message("notification_type", "0", "push_notification_ID", "1", "small_icon_name", "push_icon"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void getIntentReturnsTheIntentOfTheLatestMessage() {
        service.onMessageReceived(message("notification_type", "0", "push_notification_ID", "1", "extra_data", "a", "small_icon_name", "push_icon"));
        service.onMessageReceived(message("notification_type", "0", "push_notification_ID", "2", "extra_data", "b", "small_icon_name", "push_icon"));

        // getIntent is static, so it holds the intent built for the second message, id 2 with
        // extra "b".
        Intent intent = NNFirebaseMessagingService.getIntent();
        assertEquals("com.unity3d.player.UnityPlayerActivity", intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("push_notification_ID"));
        assertEquals("push", intent.getStringExtra("notify_type"));
        assertEquals("b", intent.getStringExtra("extra_data"));
        assertNotNull(intent.getStringExtra("unique_id"));
    }

    @Test
    public void getBitmapfromUrlDecodesServedImageAndGivesNullOnFailure() throws Exception {
        // The path is relative to the working directory, which the test expects to be the module
        // root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/push_picture.png"));
        // Port 0 lets the system pick a free port; the backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            // The server sends status 200 with the exact byte length, so the client reads the
            // whole PNG.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Bitmap bitmap = service.getBitmapfromUrl(base + "/picture.png");
            assertEquals(128, bitmap.getWidth());
            assertEquals(64, bitmap.getHeight());
            // HttpServer answers an unregistered path with 404, and getBitmapfromUrl then returns
            // null.
            assertNull(service.getBitmapfromUrl(base + "/missing.png"));
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
