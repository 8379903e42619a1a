/*
 * Turns incoming FCM data messages into custom-layout notifications, each posted under the integer
 * parsed from the payload's "id". onMessageReceived picks a builder by the "type" value. Each
 * builder makes a MainActivity tap intent carrying id, type, pageName and any additionalData, then
 * fills a RemoteViews with the title, the HTML body and the colours. The image types post only
 * after Glide delivers the bitmap. The Timer type re-posts once a second from a runnable on the
 * main-thread Handler until it cancels at zero. The timer's Dismiss button reaches
 * NotificationDismissedReceiver, which sets a DiagnosisPrefs flag that the runnable reads on its
 * next tick.
 */
package com.zenbelix.buyume;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.diagnosis.DiagnosisPrefs;

import java.text.DecimalFormat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Every notification uses one channel ID, so on Android O and later the channel is registered
     * once and the user's settings for it apply to every message.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "fcm_channel_id";

    /**
     * Seconds parsed from the latest Timer message. Each timer runnable copies it when it is
     * created and counts down its own copy, so a new Timer message leaves running countdowns alone.
     */
    long timerRemaining = 0;
    long timerTotal = 0;
    /**
     * Created in onCreate on the main looper, so every timer tick runs on the main thread; it is
     * null until onCreate has run.
     */
    private Handler handler;


    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        // Only reached on token refresh; the token is handed on as is.
        sendRegistrationToServer(token);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM From: " + remoteMessage.getData());

        // Messages with no data entries skip every custom builder and only reach the
        // notification-payload logging below.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, remoteMessage.getData().toString());

            // A "title" key routes to the app's own layouts; without it the message is offered to
            // CleverTap only if it carries "wzrk_cid", otherwise nothing is shown.
            if (remoteMessage.getData().containsKey("title")) {
                // The type match is exact and case-sensitive, so "Timer" starts a countdown while
                // "timer" or any unknown value falls through to the plain layout.
                if (remoteMessage.getData().get("type").equals("Timer")){
                    showTimerNotification(remoteMessage, false);

                }else{
                    if (remoteMessage.getData().get("type").equals("Image")){
                        showImageNotification(remoteMessage);
                    }else{
                        if (remoteMessage.getData().get("type").equals("ImageBg")){
                            showImageBgNotification(remoteMessage);
                        }else{
                            showLayoutNotification(remoteMessage);
                        }
                    }
                }
            }else{
                // The CleverTap SDK builds and posts its own notification from the raw message.
                if (remoteMessage.getData().containsKey("wzrk_cid")) {
                    new com.clevertap.android.sdk.pushnotification.fcm.CTFcmMessageHandler().createNotification(this.getApplicationContext(), remoteMessage);
                }
            }

            Log.d(TAG, remoteMessage.getData().toString() + "\n True");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                    .setContentTitle("My notification")
                    .setContentText(Html.fromHtml("<h1><b>Much longer</b> text that cannot fit one line...</h1>"))
                    .setStyle(new NotificationCompat
                            .BigTextStyle()
                            .bigText("Much longer text that cannot fit one line..."))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

            RemoteViews expandedView = new RemoteViews(getPackageName(),
                    R.layout.notification_blog3_collapsed);

            RemoteViews collapsedView = new RemoteViews(getPackageName(),
                    R.layout.notification_blog4_expanded);

            long timeStamp = System.currentTimeMillis() % Integer.MAX_VALUE;



        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            try {
                Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Reads the payload strings, parses "time" as whole seconds and hands a built but not yet
     * posted notification to startTimerUpdates.
     */
    private void showTimerNotification(RemoteMessage remoteMessage, Boolean bgImage) {
        Intent intent = new Intent(this, MainActivity.class);
        String pageName = remoteMessage.getData().get("pageName");
        String type = remoteMessage.getData().get("type");
        String body = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        String time = remoteMessage.getData().get("time");
        String id = remoteMessage.getData().get("id");


        intent.putExtra("id", id);
        intent.putExtra("data", type);
        intent.putExtra("pageName", pageName);

        if (remoteMessage.getData().containsKey("additionalData")) {
            String additionData = remoteMessage.getData().get("additionalData");
            Log.e(TAG , " Addition Data : "+ additionData);
            intent.putExtra("additionalData", additionData);
        }
        // With SINGLE_TOP, a tap while MainActivity is already on top delivers the extras to that
        // instance instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pi;
        // The request code is the numeric id, so each id gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id. S and later
        // get FLAG_MUTABLE, M through R get FLAG_IMMUTABLE, and older releases get no mutability
        // flag. A non-numeric id throws NumberFormatException here, before anything is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pi = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pi = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

        }

        String imageUri, bgColor;
        if (remoteMessage.getData().containsKey("imageUrl")) {
            imageUri = remoteMessage.getData().get("imageUrl");
        }

        // The color falls back to white; any value present must be one Color.parseColor accepts,
        // or it throws below.
        if (remoteMessage.getData().containsKey("bgColor")) {
            bgColor = remoteMessage.getData().get("bgColor");
        }else{
            bgColor = "#FFFFFF";
        }
        NotificationCompat.Builder notificationBuilder;


        // "time" must be a decimal count of seconds, for example "90" for a minute and a half. The
        // field is read when startTimerUpdates creates its runnable, so it has to be set first.
        timerRemaining = Long.parseLong(time);




        Log.e(TAG, "Type : "+ type + "\nTitle : "+ title + "\nMessage : "+ body + "\nColor : "+ bgColor + "\n" + id);



        RemoteViews collapsedView = new RemoteViews(getPackageName(),
                R.layout.notification_timer);

        collapsedView.setTextViewText(R.id.title, title);
        collapsedView.setTextViewText(R.id.message, HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));

        timerTotal = timerRemaining;
        // Any value containing "fff" after lowercasing, such as "#FFFFFF" or "#fff000", switches
        // the title and message to black text. Other colours keep the layout's own text colours.
        if (bgColor != null && bgColor.toLowerCase().contains("fff")){
            collapsedView.setTextColor(R.id.title, Color.BLACK);
            collapsedView.setTextColor(R.id.message, Color.BLACK);
        }

        collapsedView.setInt(R.id.notificationLayout, "setBackgroundColor",
                Color.parseColor(bgColor));

        // The action embeds the id, and the receiver checks that it matches the int id extra
        // before setting the cancel flag.
        Intent deleteIntent = new Intent(this, NotificationDismissedReceiver.class);
deleteIntent.setAction("ACTION_DISMISS_NOTIFICATION" + id);
deleteIntent.putExtra("id", Integer.parseInt(id));


        final PendingIntent pii;
        // Request code 1 is shared by every timer, but the action string differs per id, so
        // Intent.filterEquals keeps each timer's PendingIntent distinct.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pii = PendingIntent
                    .getBroadcast(this, 1, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pii = PendingIntent
                    .getBroadcast(this, 1, deleteIntent, 0);
        }


        // setOngoing blocks swipe-away, leaving the Dismiss action as the user's way out.
        // setOnlyAlertOnce stops the once-a-second re-posts from sounding again. The same
        // RemoteViews serves as both the collapsed and the expanded view.
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.logo)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(collapsedView)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(pi)
                .addAction(0, "Dismiss", pii);



        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        // Re-registering an existing channel ID does not reset the user's settings for it, so this
        // call is repeated on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManagerCompat.createNotificationChannel(channel);
        }
        Notification notification = notificationBuilder.build();

        // Nothing is posted here; the first notify happens on the runnable's first tick.
        startTimerUpdates(notificationManagerCompat, collapsedView, Integer.parseInt(id), notification);

    }

    /**
     * Counts down a private copy of the seconds. On each tick it writes the formatted time into
     * the shared RemoteViews and re-posts the same Notification under id while time remains. At
     * zero, or after a Dismiss, it cancels that id and stops rescheduling itself.
     */
    private void startTimerUpdates(NotificationManagerCompat managerCompat, RemoteViews collapsedView, int id, Notification notification) {
        Runnable timerRunnable = new Runnable() {
            // Copied when the runnable is created, so a later Timer message that overwrites the
            // field does not change this countdown.
            long timerRemaining = MyFirebaseMessagingService.this.timerRemaining;

            @Override
            public void run() {

                try {
                    // The receiver sets this flag on Dismiss. Zeroing the count here makes this
                    // tick skip the notify, cancel, and end, and the flag is cleared so it cannot
                    // affect a later timer with the same id.
                    if (DiagnosisPrefs.isNotificationCancelled(getApplicationContext(), id)){
                        timerRemaining = 0;
                        DiagnosisPrefs.setNotificationCancelled(getApplicationContext(), false, id);
                    }

                    String textTime;

                    DecimalFormat precision = new DecimalFormat("00");

                    // For 3725 seconds: 3,725,000 ms, 0 days, 1 hour, 62 % 60 = 2 minutes, 3725 %
                    // 60 = 5 seconds, shown as "01:02:05".
                    long milliseconds = timerRemaining * 1000;
                    long days = milliseconds / (1000 * 60 * 60 * 24);
                    long hours = milliseconds / (1000 * 60 * 60) % 24;
                    long minutes = milliseconds / (1000 * 60) % 60;
                    long seconds = (milliseconds / 1000) % 60;


                    // Days are folded into the hours, so the display never shows a day count. For
                    // 90000 seconds, days is 1 and hours is 25 % 24 = 1, so hours becomes 1 + 24 =
                    // 25 and the text is "25:00:00".
                    if (days > 0) {
                        if (days > 0) {
                            hours = hours + days * 24;
                        }
                        textTime = precision.format(hours) + ":" + precision.format(minutes) + ":" + precision.format(seconds);
                    } else if (hours > 0) {
                        textTime = precision.format(hours) + ":" + precision.format(minutes) + ":" + precision.format(seconds);
                    } else {
                        // Under an hour only minutes and seconds show, so 125 seconds becomes
                        // "02:05".
                        textTime = precision.format(minutes) + ":" + precision.format(seconds);
                    }

                    collapsedView.setTextViewText(R.id.tvTimer, textTime);



                    // The decrement comes after formatting, so the text just written shows the
                    // count from before this tick.
                    timerRemaining--;
                    notification.icon = 0;

                    // Update the notification only while time remains
                    if (timerRemaining > 0) {
                        managerCompat.notify(id, notification); // Update the notification
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // With time of "1" the first tick formats "00:01", drops to 0 and cancels without
                // ever notifying, so the notification is never shown. With "2" the last posted
                // text is "00:02".
                if (timerRemaining > 0) {
                    getHandler().postDelayed(this, 1000);
                } else{
                    // Timer completed, stop updating
                    managerCompat.cancel(id);

                    if (DiagnosisPrefs.isNotificationCancelled(getApplicationContext(), id)){

                    }else{
                        DiagnosisPrefs.setNotificationCancelled(getApplicationContext(), false, id);

                    }
                }
            }
        };
        // The first tick runs as soon as the main looper reaches it; later ticks follow one second
        // apart via postDelayed.
        handler.post(timerRunnable);
    }
    /**
     * Builds the plain text layout and posts it at once. setAutoCancel removes it when tapped.
     */
    private void showLayoutNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);

        String type = remoteMessage.getData().get("type");
        String body = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        String id = remoteMessage.getData().get("id");
        String pageName = remoteMessage.getData().get("pageName");
        String bgColor;

        intent.putExtra("id", id);
        intent.putExtra("data", type);
        intent.putExtra("pageName", pageName);
        if (remoteMessage.getData().containsKey("additionalData")) {
            String additionData = remoteMessage.getData().get("additionalData");
            Log.e(TAG , " Addition Data : "+ additionData);
            intent.putExtra("additionalData", additionData);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

        }
        if (remoteMessage.getData().containsKey("bgColor")) {
            bgColor = remoteMessage.getData().get("bgColor");
        }else{
            bgColor = "#FFFFFF";
        }


        Log.e(TAG, "Type : "+ type + "\nTitle : "+ title + "\nMessage : "+ body + "\nColor : "+ bgColor);



        RemoteViews collapsedView = new RemoteViews(getPackageName(),
                R.layout.notification_layout);

        collapsedView.setTextViewText(R.id.title, title);
        collapsedView.setTextViewText(R.id.message, HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Fixes the message at 14sp whatever size the layout declares.
        collapsedView.setTextViewTextSize(R.id.message, TypedValue.COMPLEX_UNIT_SP, 14);
        if (bgColor != null && bgColor.toLowerCase().contains("fff")){
            collapsedView.setTextColor(R.id.title, Color.BLACK);
            collapsedView.setTextColor(R.id.message, Color.BLACK);
        }

        collapsedView.setInt(R.id.notificationLayout, "setBackgroundColor",
                Color.parseColor(bgColor));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.logo)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(collapsedView)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);



        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManagerCompat.createNotificationChannel(channel);
        }

        // Posting under an id already in use replaces that notification rather than adding a
        // second one.
        notificationManagerCompat.notify(Integer.parseInt(id), notificationBuilder.build());
    }

    /**
     * Same tap intent and colour handling as the plain layout, plus an image loaded by Glide from
     * "imageUrl" into iv_image.
     */
    private void showImageNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String pageName = remoteMessage.getData().get("pageName");
        String type = remoteMessage.getData().get("type");
        String body = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        String imageUrl = remoteMessage.getData().get("imageUrl");
        String id = remoteMessage.getData().get("id");

        String additionalData;

        intent.putExtra("id", id);
        intent.putExtra("data", type);
        intent.putExtra("pageName", pageName);

        if (remoteMessage.getData().containsKey("additionalData")) {
            additionalData = remoteMessage.getData().get("additionalData");
            Log.e(TAG , " Addition Data : "+ additionalData);
            intent.putExtra("additionalData", additionalData);
        }
        // Request code and flags follow the same id-based scheme as the other builders.
        final PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

        }

        String bgColor;
        if (remoteMessage.getData().containsKey("bgColor")) {
            bgColor = remoteMessage.getData().get("bgColor");
        }else{
            bgColor = "#FFFFFF";
        }


        Log.e(TAG, "Type : "+ type + "\nTitle : "+ title + "\nMessage : "+ body + "\nColor : "+ bgColor);



        RemoteViews collapsedView = new RemoteViews(getPackageName(),
                R.layout.notification_image);

        collapsedView.setTextViewText(R.id.title, title);
        collapsedView.setTextViewText(R.id.message, HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));

        if (bgColor != null && bgColor.toLowerCase().contains("fff")){
            collapsedView.setTextColor(R.id.title, Color.BLACK);
            collapsedView.setTextColor(R.id.message, Color.BLACK);
        }

        collapsedView.setInt(R.id.notificationLayout, "setBackgroundColor",
                Color.parseColor(bgColor));


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.logo)
                .setAutoCancel(true)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(collapsedView)
                .setContentIntent(pendingIntent);



        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManagerCompat.createNotificationChannel(channel);
        }

        // The notification is posted once the image has loaded
        Glide.with(this)
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    // Glide calls this when the target is released. The placeholder only reaches
                    // the screen if these views are posted again.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                        Log.e("fdsafasf", "OnLoadCleared");
                        collapsedView.setImageViewResource(R.id.iv_image, R.drawable.placeholder);


                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The bitmap is set before build so the posted notification includes it;
                        // only this callback posts, so a failed load shows nothing.
                        collapsedView.setImageViewBitmap(R.id.iv_image, resource);
                        notificationManagerCompat.notify(Integer.parseInt(id), notificationBuilder.build());
                        Log.e("fdsafasf", "OnResourceReady : "+ resource);

                    }
                });
    }
    /**
     * Like showImageNotification, but uses the notification_small layout and puts the loaded
     * bitmap into iv_bg. No background colour is applied, though bgColor still picks the text
     * colour.
     */
    private void showImageBgNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String pageName = remoteMessage.getData().get("pageName");
        String type = remoteMessage.getData().get("type");
        String body = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        String imageUrl = remoteMessage.getData().get("imageUrl");
        String id = remoteMessage.getData().get("id");

        String additionalData;

        intent.putExtra("id", id);
        intent.putExtra("data", type);
        intent.putExtra("pageName", pageName);

        if (remoteMessage.getData().containsKey("additionalData")) {
            additionalData = remoteMessage.getData().get("additionalData");
            Log.e(TAG , " Addition Data : "+ additionalData);
            intent.putExtra("additionalData", additionalData);
        }
        final PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

        }

        String bgColor;
        if (remoteMessage.getData().containsKey("bgColor")) {
            bgColor = remoteMessage.getData().get("bgColor");
        }else{
            bgColor = "#FFFFFF";
        }


        Log.e(TAG, "Type : "+ type + "\nTitle : "+ title + "\nMessage : "+ body + "\nColor : "+ bgColor);



        RemoteViews collapsedView = new RemoteViews(getPackageName(),
                R.layout.notification_small);

        collapsedView.setTextViewText(R.id.title, title);
        collapsedView.setTextViewText(R.id.message, HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));
        collapsedView.setTextViewTextSize(R.id.message, TypedValue.COMPLEX_UNIT_SP, 14);
        // The same "fff" test as the other layouts picks black text for light colours.
        if (bgColor != null && bgColor.toLowerCase().contains("fff")){
            collapsedView.setTextColor(R.id.title, Color.BLACK);
            collapsedView.setTextColor(R.id.message, Color.BLACK);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setSmallIcon(R.drawable.logo)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(collapsedView)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);


        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManagerCompat.createNotificationChannel(channel);
        }

        // The notification is posted once the background image has loaded
        Glide.with(this)
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        Log.e(TAG, "OnLoadCleared");
                        collapsedView.setImageViewResource(R.id.iv_bg, R.drawable.placeholder);



                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The bitmap fills iv_bg before the notification is built and posted under
                        // the payload id.
                        collapsedView.setImageViewBitmap(R.id.iv_bg, resource);
                        notificationManagerCompat.notify(Integer.parseInt(id), notificationBuilder.build());
                        Log.e(TAG, "OnResourceReady : "+ resource);


                    }
                });
    }
    /**
     * FCM calls this when it dropped pending messages for this app; they are only logged, nothing
     * is shown for them.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.e(TAG, "onDeletedMessages");
    }

    private void sendRegistrationToServer(String token) {

    }


    /**
     * Used by the timer runnable to reschedule itself on the same main-looper Handler that posted
     * it.
     */
    private Handler getHandler() {
        return handler;
    }

}
