/*
 * Shows a system-alert dialog whose title is the app name and whose text is the "message" extra
 * from the starting intent. Close only dismisses it. Show opens LoadingActivity with the same
 * extras and cancels the notification whose id is in "notificationID". The static g_dialog holds
 * the current dialog, and each start cancels the previous one before showing a new one. The
 * service stops itself as soon as the dialog is shown.
 */
package com.cymevia.ibcbetplus.services;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.LoadingActivity;

public class AlertService extends Service {

    private final String TAG = "AlertService";
    /**
     * Static so a later start can cancel a dialog that an earlier start left on screen.
     */
    public static AlertDialog g_dialog = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    String message = "";

    @Override
    public void onStart(Intent intent, int startId) {
        // Final because ShowClick captures it; onStart reads extras without a null check, so the
        // starting intent must carry them.
        final Bundle extras = intent.getExtras();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.app_name));
        this.message = extras.getString("message");
        builder.setMessage(this.message);
        OnClickListener CloseClick = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        OnClickListener ShowClick = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), LoadingActivity.class);
                intent.putExtras(extras);
                // With NEW_TASK, CLEAR_TASK clears LoadingActivity's task before it starts;
                // NEW_TASK is also needed because a Service is not an activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Bundle.getInt returns 0 when the key is absent, so notification id 0 is
                // cancelled in that case.
                notificationManager.cancel(extras.getInt("notificationID"));
                dialog.cancel();
            }
        };

        builder.setPositiveButton("Close", CloseClick);
        builder.setNegativeButton("Show", ShowClick);
        if (AlertService.g_dialog != null)
            AlertService.g_dialog.cancel();
        AlertService.g_dialog = builder.create();
        // A system-alert window type lets a Service, which has no activity window, show the
        // dialog.
        AlertService.g_dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Back cannot dismiss it, so only the two buttons close it.
        AlertService.g_dialog.setCancelable(false);
        AlertService.g_dialog.show();

        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
