/*
 * Receives Firebase data messages and turns each one into either a system notification or a
 * message to Unity. onMessageReceived reads its fields from the data map and stores the context,
 * package name and resources in static fields. It then builds an Intent for the Unity activity,
 * which getIntent later exposes. When another app's activity is on top, it shows a notification
 * whose look depends on notification_type; the static style helpers need those static fields to be
 * set first. When this app is on top, it sends a '>'-separated string to a Unity object instead.
 */
package obrevik.pushnotification.src;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NNFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Loaded by name in onMessageReceived; if the class is missing, the lookup failure is only
     * logged and the intent target stays null.
     */
    private static final String UNITY_CLASS = "com.unity3d.player.UnityPlayerActivity";

    private static final String TAG = "NNPUSH-NOTIFICATION";
    /**
     * Compared with the notification_type field: 0 keeps the plain builder, 1 uses the custom
     * layout and 2 uses the big-picture style; any other number acts like 0, since the switch has
     * no default.
     */
    private static final int mDefaultStyle = 0;
    private static final int mSmallStyle = 1;
    private static final int mBigPictureStyle = 2;
    /**
     * Set on every incoming message before any notification work; the static style helpers read
     * mRes and mPackageName from here, so they work only after onMessageReceived has filled them.
     */
    private static String mPackageName;
    private static Resources mRes;

    private static Context mContext;


    /**
     * Returns the Intent built for the most recent message, or null before the first message
     * arrives in this process.
     */
    public static Intent getIntent() {
        return mIntent;
    }

    private static Intent mIntent;

    /**
     * True when the top activity of the most recent task belongs to this app's package. False
     * when no task is running.
     */
    private static boolean isForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        Log.d(TAG, "manager " + manager);

        // Asks for at most one task, the most recent one, so only the top activity of that task is
        // checked.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);

        Log.d(TAG, "runningTaskInfo " + runningTaskInfo);

        if (runningTaskInfo.isEmpty()) {
            return false;
        }

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;

        Log.d(TAG, "componentInfo " + componentInfo);

        Log.d(TAG, Boolean.toString(componentInfo.getPackageName().equals(context.getPackageName())));

        if (componentInfo.getPackageName().equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    // Builds the '>'-separated message passed to the Unity side: id>push>extraData>uniqueId
    private String getDataForUnity(int id, String extraData, String unique_id) {
        try {
            // Example: id 7, extraData "level=3" and unique_id "1500" give "7>push>level=3>1500";
            // a null extraData is written as the text "null" by string concatenation.
            return Integer.toString(id) + ">push>" + extraData + ">" + unique_id;

        } catch (Exception e) {
            Log.d(TAG, "Exception getDataForUnity");

            return null;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "NNPUSH-NOTIFICATION OnMessageReceived");
        Class unityActivityClass = null;
        try {
            unityActivityClass = Class.forName(UNITY_CLASS);

        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Exception");
            e.printStackTrace();
        }
        String smallIconName;
        String iconName;
        String bgName;
        String titleText;
        String contentText;
        int notificationType;
        int id;

        String bigPictureName;
        String largeIconName;
        String unique_id;
        // Any exception from here on lands in the catch below, so neither a notification nor a
        // Unity message is produced; this includes a NumberFormatException when notification_type
        // or push_notification_ID is missing or not a number.
        try {
            mContext = this;
            mPackageName = mContext.getPackageName();
            mRes = mContext.getResources();
            Log.d(TAG, "onMessageReceived.....isForeground(mContext) " + isForeground(mContext));

            Log.d(TAG, "onMessageReceived.... " + (!isForeground(mContext)));
            smallIconName = remoteMessage.getData().get("small_icon_name");
            bgName = remoteMessage.getData().get("bg_name");
            titleText = remoteMessage.getData().get("title_text");
            contentText = remoteMessage.getData().get("content_text");
            notificationType = Integer.parseInt(remoteMessage.getData().get("notification_type"));
            largeIconName = remoteMessage.getData().get("large_icon_name");
            iconName = remoteMessage.getData().get("icon_name");
            bigPictureName = remoteMessage.getData().get("big_picture_name");
            id = Integer.parseInt(remoteMessage.getData().get("push_notification_ID"));

            String soundName = remoteMessage.getData().get("sound_name");
            String extra_data = remoteMessage.getData().get("extra_data");
            Log.d(TAG, "NNPUSH-NOTIFICATION OnMessageReceived... extra_data" + extra_data);

            // Default notification sound unless sound_name names a raw resource; getIdentifier
            // returns 0 when no such resource exists, giving a URI that ends in /0.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (soundName != null && !soundName.isEmpty()) {
                int soundNameId = mRes.getIdentifier(soundName, "raw", mPackageName);
                soundUri = Uri.parse("android.resource://" + mPackageName + "/" + soundNameId);
            }

            // Carries the id, type, extra data and a unique id to the Unity activity, whether the
            // activity is opened by tapping the notification or the intent is read back through
            // getIntent.
            mIntent = new Intent(this, unityActivityClass);
            mIntent.putExtra("push_notification_ID", Integer.toString(id));
            mIntent.putExtra("notify_type", "push");
            mIntent.putExtra("extra_data", extra_data);
            // Milliseconds since the epoch as text, so messages arriving in the same millisecond
            // get the same value.
            unique_id = String.valueOf(System.currentTimeMillis());
            mIntent.putExtra("unique_id", unique_id);


            if (!isForeground(mContext)) {
                // The push id is also the request code: with FLAG_UPDATE_CURRENT, a later message
                // with the same id reuses this pending intent and replaces its extras. The notify
                // call below, using the same id, replaces the shown notification.
                PendingIntent pIntent = PendingIntent.getActivity(this, id, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationManager notifManager;
                Notification.Builder builder;

                // Stays 0 when no small icon name is sent; getIdentifier also yields 0 for an
                // unknown name.
                int _smallIcon = 0;

                if (smallIconName != null) {
                    _smallIcon = mRes.getIdentifier(smallIconName, "drawable", mContext.getPackageName());
                } else {
                    Log.d(TAG, "Add small icon name with notification payload");
                }

                // Vibration timings in milliseconds: wait 250, then vibrate for 350.
                long[] pattern = {250, 350};

                notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel carries the sound and vibration from Android O on. Creating an
                    // existing "push" channel again keeps its importance, sound and vibration, but
                    // its name can follow the latest title.
                    NotificationChannel channel = new NotificationChannel("push", titleText, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                    channel.setVibrationPattern(pattern);
                    notifManager.createNotificationChannel(channel);
                    builder = new Notification.Builder(this, "push");
                } else
                    builder = new Notification.Builder(this);

                // Tapping the notification fires pIntent, and autoCancel then removes the
                // notification.
                builder.setContentTitle(titleText)
                        .setContentText(contentText)
                        .setSmallIcon(_smallIcon)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setVibrate(pattern)
                        .setContentIntent(pIntent);

                switch (notificationType) {
                    case mDefaultStyle:

                        break;

                    case mSmallStyle:
                        // -1 marks a lookup that threw; an unknown name instead gives 0 from
                        // getIdentifier, which passes the -1 check in setSmallStyleNotification.
                        int bgRes = -1;
                        int smallIconRes = -1;
                        try {
                            bgRes = mRes.getIdentifier(bgName, "drawable", mPackageName);
                        } catch (Exception e) {
                            Log.d(TAG, "Provide image names, placed in /Assets/Plugins/Android/NotificationPlugin/res folder");
                            Log.e(TAG, e.getMessage());
                        }

                        try {
                            smallIconRes = mRes.getIdentifier(iconName, "drawable", mPackageName);
                        } catch (Exception e) {
                            Log.d(TAG, "Provide image names, placed in /Assets/Plugins/Android/NotificationPlugin/res folder");
                            Log.e(TAG, e.getMessage());
                        }


                        // Replaces builder with the helper's result, which is null if the helper
                        // threw; builder.build() before notify then throws a NullPointerException
                        // that the outer catch logs.
                        builder = setSmallStyleNotification(builder, mContext, titleText, contentText, bgRes, smallIconRes);

                        break;

                    case mBigPictureStyle:
                        int largeIcon = -1;
                        int bigPicture = -1;

                        try {
                            largeIcon = mRes.getIdentifier(largeIconName, "drawable", mPackageName);
                        } catch (Exception e) {
                            Log.d(TAG, "Provide large icon name, placed in /Assets/Plugins/Android/NotificationPlugin/res/drawable folder");
                            Log.e(TAG, e.getMessage());
                        }

                        try {
                            bigPicture = mRes.getIdentifier(bigPictureName, "drawable", mPackageName);
                        } catch (Exception e) {
                            Log.d(TAG, "Provide big picture name, placed in /Assets/Plugins/Android/NotificationPlugin/res/drawable folder");
                            Log.e(TAG, e.getMessage());
                        }

                        // Same null-on-failure result as the small style, with the same effect on
                        // the build call below.
                        builder = setBigPictureStyleNotification(builder, mContext, largeIcon, bigPicture);

                        break;
                }

                notifManager.notify(id, builder.build());

            } else {
                // Foreground state is queried again rather than reused, so the Unity message is
                // sent only if this second check also finds the app on top.
                if (isForeground(mContext)) {
                    // Calls OnPushNotificationReceivedInForeground on the Unity object named
                    // NNPushNotificationManager with the id, extra data and unique id joined by
                    // getDataForUnity.
                    UnityPlayer.UnitySendMessage("NNPushNotificationManager", "OnPushNotificationReceivedInForeground", getDataForUnity(id, extra_data, unique_id));
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "ERROR while triggering push notification");
            Log.d(TAG, e.toString());
        }

        // Runs after the notification path, the foreground path or a caught failure alike.
        super.onMessageReceived(remoteMessage);
    }

    /**
     * Downloads an image over HTTP and decodes it, returning null when the URL is malformed, the
     * connection fails or the stream throws. BitmapFactory itself returns null for data it cannot
     * decode. The stream is closed by try-with-resources before finally disconnects.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fills the layout resource named customnotification through view ids looked up by name
     * (bgImage, image, title, text), so those names must exist in the app's resources. Returns the
     * same builder, or null if any step throws.
     */
    private static Notification.Builder setSmallStyleNotification(Notification.Builder builder, Context context, String title, String text, int bgRid, int smallicon) {
        Log.d(TAG, "setSmallStyleNotification");
        try {
            int customNotificationRid = mRes.getIdentifier("customnotification", "layout", mPackageName);
            RemoteViews notificationLayout = new RemoteViews(mPackageName, customNotificationRid);

            if (bgRid != -1) {
                int bgId = mRes.getIdentifier("bgImage", "id", context.getPackageName());
                notificationLayout.setInt(bgId, "setBackgroundResource", bgRid);
            }

            int smalliconId = mRes.getIdentifier("image", "id", context.getPackageName());
            notificationLayout.setImageViewResource(smalliconId, smallicon);

            int titId = mRes.getIdentifier("title", "id", context.getPackageName());
            notificationLayout.setTextViewText(titId, title);

            int txtId = mRes.getIdentifier("text", "id", context.getPackageName());
            notificationLayout.setTextViewText(txtId, text);

            // Uses setCustomContentView from API 24 on and the older setContent below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                builder.setCustomContentView(notificationLayout);
            else
                builder.setContent(notificationLayout);

            return builder;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Sets the large icon and a big-picture style from two drawable ids decoded through mRes;
     * returns the same builder, or null if anything throws.
     */
    private static Notification.Builder setBigPictureStyleNotification(Notification.Builder builder, Context context, int largeIcon, int bigPicture) {
        try {

            Bitmap largeIconImage = BitmapFactory.decodeResource(mRes, largeIcon);
            Bitmap bigPictureImage = BitmapFactory.decodeResource(mRes, bigPicture);
            builder.setLargeIcon(largeIconImage);
            builder.setStyle(new Notification.BigPictureStyle(builder).bigPicture(bigPictureImage)).build();
            return builder;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
            return null;
        }
    }

}
