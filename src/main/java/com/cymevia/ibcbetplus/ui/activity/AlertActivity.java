/*
 * Full-screen activity that shows the Close/Show message dialog over the lock screen and turns the
 * screen on. GCMIntentService starts it with "message", "notificationID" and "extraInfo" extras.
 * The static activity field lets the service finish it or ask it to show another dialog. onResume
 * shows a dialog from the launching intent unless one is already showing, and onDestroy dismisses
 * it and clears the static reference.
 */
package com.cymevia.ibcbetplus.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.cymevia.ibcbetplus.R;

public class AlertActivity extends Activity {
    private static final String TAG = "AlertActivity";

    /**
     * Set in onCreate, onAttachedToWindow and onResume and cleared in onDestroy, so it is non-null
     * only while an instance is alive.
     */
    public static AlertActivity activity = null;

    Bundle extras = null;

    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertActivity.activity = this;
    }

    @Override
    public void onAttachedToWindow() {
        AlertActivity.activity = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Avoids stacking a second dialog when the activity resumes with its dialog still showing,
        // such as after the screen turns off and on again.
        if (this.dialog == null || !this.dialog.isShowing())
            this.showDialog(getIntent().getExtras());
        AlertActivity.activity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void showDialog(Bundle extras) {
        if (this.dialog != null)
            dialog.dismiss();
        // Kept in a field so the Show listener forwards the bundle of the latest call rather than
        // the launching intent.
        this.extras = extras;
        // Lets the window appear over the keyguard, dismiss a non-secure keyguard, wake the screen
        // and keep it on while visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.app_name));
        builder.setMessage(this.extras.getString("message"));
        OnClickListener CloseClick = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Finishes the activity too, so its empty window does not stay over the lock
                // screen.
                AlertActivity.this.finish();
            }
        };

        OnClickListener ShowClick = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), LoadingActivity.class);
                intent.putExtras(AlertActivity.this.extras);
                // With NEW_TASK, CLEAR_TASK starts LoadingActivity in a fresh task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Absent "notificationID" gives 0 from getInt, so id 0 is cancelled then.
                notificationManager.cancel(AlertActivity.this.extras.getInt("notificationID"));
                dialog.cancel();
                AlertActivity.this.finish();
            }
        };

        builder.setPositiveButton("Close", CloseClick);
        builder.setNegativeButton("Show", ShowClick);
        if (AlertActivity.this.dialog != null)
            AlertActivity.this.dialog.cancel();
        AlertActivity.this.dialog = builder.create();
        AlertActivity.this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        AlertActivity.this.dialog.setCancelable(false);
        AlertActivity.this.dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog belongs to this activity's window, so it is dismissed before the activity
        // goes away.
        if (this.dialog != null)
            this.dialog.dismiss();
        AlertActivity.activity = null;
    }
}
