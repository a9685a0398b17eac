/*
 * Handles incoming GCM intents on the IntentService worker thread, acting only on the plain
 * message type and ignoring send-error and deleted types. For a message it reads "alert" and
 * "extraInfo", and it drops the message if a "regid" extra differs from the stored registration
 * id. It then branches on whether one of three app activities is on top and whether the screen is
 * on. With the screen on, it shows a toast and, when the app is not on top, also posts a
 * notification. With the screen off, it always posts a notification and starts AlertActivity
 * unless settings disable alerts. Toasts go through UiHandler because onHandleIntent runs off the
 * main thread.
 */
package com.cymevia.ibcbetplus.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.AlertActivity;
import com.cymevia.ibcbetplus.ui.activity.LoadingActivity;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class GCMIntentService extends IntentService {
    NotificationCompat.Builder builder;
    /**
     * Shared across instances and incremented once per notification, so the ids start at 1 and
     * differ from each other.
     */
    public static AtomicInteger notificationID = new AtomicInteger(0);
    private final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super("GCMIntentService");
    }

    /**
     * Set in handleNotification and read by generateNotification, so it must be assigned before
     * any notification is built.
     */
    String extraInfo = "";
    /**
     * Created while the service is constructed on the main thread, so the handler posts toasts to
     * the main looper.
     */
    private UiHandler uiHandler = new UiHandler(this);

    @Override
    protected void onHandleIntent(Intent intent) {
        /*
         * This method is normally on a background thread
         */
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GCMIntentService.this);
        String messageType = gcm.getMessageType(intent);

        CommonOperationUtil.log(TAG, intent.getAction() + " " + messageType);

        // Assumes getExtras is non-null; an intent with empty extras is ignored.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handleNotification(intent);
            }

        }
    }

    private void handleNotification(Intent intent) {
        // Defaults to "", so a payload without "alert" gives an empty toast and notification text.
        String message = intent.getExtras().getString("alert", "");
        // Reset on every message because the field outlives each intent and would otherwise carry
        // the previous message's extraInfo.
        this.extraInfo = "";
        if (intent.getExtras().getString("extraInfo") != null) {
            this.extraInfo = intent.getExtras().getString("extraInfo").toString();
        }

        // Only filters when "regid" is present; a payload without it is always handled.
        if (intent.getExtras().containsKey("regid")) {
            String regid = intent.getExtras().getString("regid");
            String deviceToken = SharedPreferenceUtil.getInstance(GCMIntentService.this).getRegistrationId();
            if (!regid.equals(deviceToken))
                return;
        }

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Class name of the top activity in the most recent task, compared below as plain strings.
        String activityName = am.getRunningTasks(1).get(0).topActivity.getClassName(); // get runningactivity class name:
        CommonOperationUtil.log(TAG, activityName);

        if (activityName.equals("com.cymevia.ibcbetplus.ui.activity.PasscodeActivity")
                || activityName.equals("com.cymevia.ibcbetplus.ui.activity.LoadingActivity")
                || activityName.equals("com.cymevia.ibcbetplus.ui.activity.MainActivity")) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The app is on top here, so with the screen on only a toast is shown and no
            // notification is posted.
            if (!powerManager.isScreenOn()) {
                // Finishes an AlertActivity still open from an earlier message before one is
                // started for this message.
                AlertActivity alertActivity = AlertActivity.activity;
                if (alertActivity != null)
                    alertActivity.finish();

                int notificationID = generateNotification(message, intent);
                // Missing settings count as alerts enabled; only an explicit disabled setting
                // suppresses the lock-screen dialog.
                if ((ConstantUtil.getSettings(this) == null)
                        || ConstantUtil.getSettings(this).isEnableAlert()) {
                    Intent mIntent = new Intent(this, AlertActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("message", message);
                    mBundle.putInt("notificationID", notificationID);
                    // notificationID travels with the alert so its Show button can cancel the
                    // matching notification.
                    mBundle.putString("extraInfo", extraInfo);
                    mIntent.putExtras(mBundle);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                }
            } else {
                // The message string becomes msg.obj, which handleMessage turns into the toast
                // text.
                Message msg = uiHandler.obtainMessage(UiHandler.SHOW_TOAST, message);
                msg.sendToTarget();
            }
        }

        else {
            // Another app or the home screen is on top, so a screen-on message gets a toast and a
            // notification.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager.isScreenOn()) {
                Message msg = uiHandler.obtainMessage(UiHandler.SHOW_TOAST, message);
                msg.sendToTarget();
                generateNotification(message, intent);
            } else {
                AlertActivity alertActivity = AlertActivity.activity;
                if (alertActivity != null)
                    alertActivity.finish();

                int notificationID = generateNotification(message, intent);
                if ((ConstantUtil.getSettings(this) == null)
                        || ConstantUtil.getSettings(this).isEnableAlert()) {
                    Intent mIntent = new Intent(this, AlertActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("message", message);
                    mBundle.putInt("notificationID", notificationID);
                    mBundle.putString("extraInfo", extraInfo);
                    mIntent.putExtras(mBundle);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                }
            }
        }
    }

    /**
     * Builds a notification that opens LoadingActivity with extraInfo, posts it and returns its
     * id. The counter is incremented first and the new value serves as both the PendingIntent
     * request code and the notification id. Distinct request codes stop FLAG_UPDATE_CURRENT from
     * overwriting the extras of earlier pending notifications. For example, a counter of 4 becomes
     * 5, and 5 is used for the request code, the notify call and the return value.
     */
    private int generateNotification(String message, Intent intent) {
        String sound = "";
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        Intent mIntent = new Intent(GCMIntentService.this, LoadingActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("extraInfo", extraInfo);
        mIntent.putExtras(bundle);

        // Alternating off/on durations in ms: wait 100, vibrate 400, pause 500, vibrate 400.
        long[] vibratepattern = {
                100, 400, 500, 400
        };
        int xIcon = R.drawable.icon_android;
        String contentTitle = this.getString(R.string.app_name);
        if (intent.getExtras() != null) {
            sound = intent.getExtras().getString("sound", "");
        }

        PendingIntent pIntent = PendingIntent.getActivity(GCMIntentService.this,
                notificationID.incrementAndGet(), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Lights flash white, 1000 ms on and 1000 ms off.
        builder.setSmallIcon(xIcon).setContentTitle(contentTitle).setContentText(message)
                .setLights(Color.WHITE, 1000, 1000).setVibrate(vibratepattern)
                .setContentIntent(pIntent).setAutoCancel(false);

        Notification notification = null;
        notification = builder.getNotification();

        // Set on the built notification after setAutoCancel(false), so tapping the notification
        // still removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The default sound plays only for a non-empty "sound" value other than "silence.aiff";
        // for example "default" plays, while "" or "silence.aiff" stays silent.
        if (!sound.equals("silence.aiff") && !sound.equals(""))
            notification.defaults |= Notification.DEFAULT_SOUND;

        notificationManager.notify(notificationID.get(), notification);
        return notificationID.get();
    }

    /**
     * Runs on the main looper and holds the service as the context for toasts. SHOW_DIALOG expects
     * a Bundle in msg.obj and is passed to AlertActivity only while one exists.
     */
    private static class UiHandler extends Handler {
        public static final int SHOW_DIALOG = 0;
        public static final int SHOW_TOAST = 1;
        GCMIntentService service;

        public UiHandler(GCMIntentService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_DIALOG:
                    if (AlertActivity.activity != null) {
                        AlertActivity.activity.showDialog((Bundle) msg.obj);
                    }
                    break;

                case SHOW_TOAST:
                    // Uses the string form of msg.obj, so the sender must put a non-null object
                    // there.
                    Toast.makeText(service, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
