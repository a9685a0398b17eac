/*
 * Static helpers for a match-list screen. They bind one Event into a MachesHolder row, tell
 * whether two Events differ in status, red cards or scores, and build or refresh the "UM" view
 * from ConstantUtil's UM data. They also run a countdown to the UM end time, then poll the server
 * on a background thread and post a message code to the calling fragment's handler. State is
 * shared through static fields: initMatcheView stores the context that setTextAttr later uses for
 * the locale, and umTimer with startUMTimer lets stopUMTimer silence a pending countdown.
 */
package com.cymevia.ibcbetplus.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.fragment.AccountFragment;
import com.cymevia.ibcbetplus.ui.fragment.LiveFragment;
import com.cymevia.ibcbetplus.ui.fragment.MessageCategoryFragment;
import com.cymevia.ibcbetplus.ui.fragment.SettingFragment;
import com.cymevia.ibcbetplus.ui.holder.MachesHolder;
import com.cymevia.ibcbetplus.ui.listener.MatchesOnFunctionClickListener;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.Attr;
import tw.cymevia.atlas.bean.Event;
import tw.cymevia.atlas.bean.Func;
import tw.cymevia.atlas.bean.UMBean;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.NoDataException;

public class CommonOperationUtil {

    private static String TAG = "CommonOperationUtil";
    private static Context context;
    /**
     * Single shared dialog; showProgress only replaces it when it is not currently showing.
     */
    private static ProgressDialog progress = null;
    private static AnimationDrawable animation;
    /**
     * Selectors for setTextAttr that decide how an Attr value is rendered: plain toString, "MM /
     * dd", "HH:mm", or a full timestamp with a GMT offset suffix.
     */
    private static int  TYPE_DEFAULT = 0, TYPE_DATE = 1, TYPE_TIME = 2, TYPE_FULL_DATE = 3;

    /**
     * The current countdown, if any. startUMTimer sets the flag true on each start and stopUMTimer
     * clears it; onFinish polls only while it is still true.
     */
    private static CountDownTimer umTimer = null;
    private static boolean startUMTimer = false;

    /**
     * Handler message codes picked in onFinish from the handler's type. They are reset to -1 on
     * each start, so a handler of none of the four listed types receives what = -1.
     */
    private static int UM = -1, RESTART_TIMER = -1;

    /**
     * Repeated calls while a dialog is showing do nothing, so dialogs never stack. Otherwise a new
     * dialog is created and replaces the stored reference.
     */
    public static void showProgress(Context context) {
        if (progress == null || !progress.isShowing()) {
            log(TAG, "showProgress");
            progress = ProgressDialog.show(context, "Loading", "Please wait!");
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden; the reference is kept for the
     * next showProgress check.
     */
    public static void hideProgress() {
        if (progress != null && progress.isShowing()) {
            log(TAG, "hideProgress");
            progress.dismiss();
        }
    }

    /**
     * Binds one Event into the row views: backgrounds, function icons, names, red cards, scores or
     * start date/time, the time icon and last update. Status values 0 to 4 choose the layout;
     * other statuses leave the score and time views as they were.
     */
    public static void initMatcheView(Activity activity,
                                      final Context context, Event event, final MachesHolder holder) {

        log(TAG, "event.getStatus():" + event.getStatus());
        // Must be set before any setTextAttr call below, because the date and time formats read
        // the user's locale through this static context.
        CommonOperationUtil.context = context;

        int status = event.getStatus();
        // The sport icon is loaded only when the string is non-empty; an empty value leaves
        // whatever image the view already shows.
        if (!event.getSportIcon().equals("")) {
            ThumbnailUtil.getInstance(context).loadThumbnail(holder.sport_icon, holder.sport_icon.getWidth(),
                    holder.sport_icon.getHeight(), event.getSportIcon());
        }
        // A true update flag always gives the live backgrounds, whatever the status. Otherwise
        // statuses 0–2 get the normal set and 3–4 the completed set, and any other status leaves
        // the backgrounds untouched.
        if (!event.isUpdate()) {
            if (event.getStatus() == 0 || event.getStatus() == 1 ||
                    event.getStatus() == 2) {
                holder.frame_top.setBackgroundResource(R.drawable.form_alpha_top);
                holder.frame_center.setBackgroundResource(R.drawable.form_alpha_mid);
                holder.frame_bottom.setBackgroundResource(R.drawable.form_alpha_bottom);
                holder.time_frame.setBackgroundResource(R.drawable.form_alpha_grid_row);
                holder.home_score.setBackgroundResource(R.drawable.form_alpha_grid_row);
                holder.away_score.setBackgroundResource(R.drawable.form_alpha_grid_row);
            } else if (event.getStatus() == 3 || event.getStatus() == 4) {
                holder.frame_top.setBackgroundResource(R.drawable.form_completed_alpha_top);
                holder.frame_center.setBackgroundResource(R.drawable.form_completed_alpha_mid);
                holder.frame_bottom.setBackgroundResource(R.drawable.form_completed_alpha_bottom);
                holder.time_frame.setBackgroundResource(R.drawable.form_completed_alpha_grid_row);
                holder.home_score.setBackgroundResource(R.drawable.form_completed_alpha_grid_row);
                holder.away_score.setBackgroundResource(R.drawable.form_completed_alpha_grid_row);
            }
        } else {
            holder.frame_top.setBackgroundResource(R.drawable.form_live_alpha_top);
            holder.frame_center.setBackgroundResource(R.drawable.form_live_alpha_mid);
            holder.frame_bottom.setBackgroundResource(R.drawable.form_live_alpha_bottom);
            holder.time_frame.setBackgroundResource(R.drawable.form_live_alpha_grid_row);
            holder.home_score.setBackgroundResource(R.drawable.form_live_alpha_grid_row);
            holder.away_score.setBackgroundResource(R.drawable.form_live_alpha_grid_row);
        }

        // Clearing first keeps rebinding from piling up icons. With no network the strip is simply
        // left empty.
        holder.frame_function.removeAllViews();
        if (ConstantUtil.isNetworkAvailable(context)) {
            ArrayList<Func> funcs = event.getIconList();
            for (int i = 0; i < funcs.size(); i++) {
                Func func = funcs.get(i);
                ImageView img = new ImageView(context);
                // The ImageView is brand new and not yet laid out, so the width and height passed
                // here are both 0.
                ThumbnailUtil.getInstance(context).loadThumbnail(img, img.getWidth(), img.getHeight(),
                        func.getNormalBtnImage());
                // Each icon carries its own Func in the tag, while its listener gets the whole
                // list, so a click can be matched to its entry.
                img.setTag(func);
                img.setOnClickListener(new MatchesOnFunctionClickListener(activity, funcs));
                holder.frame_function.addView(img);
            }
        }

        Attr attr = event.getSportNameField();
        setTextAttr(attr, holder.sport_text, TYPE_DEFAULT);

        // A red card shows only when the attr and its value exist and the value's text isn't "0".
        // For example, value 2 shows "2" plus the first background image, while value 0 hides both
        // views with INVISIBLE so the layout space stays reserved.
        attr = event.getHomeTeamRedCardField();
        log(TAG, "event.getHomeTeamRedCardField():" + attr);
        if (attr != null) {
            if (attr.getValue() != null && !attr.getValue().toString().equals("0")) {
                holder.home_redcard_text.setVisibility(View.VISIBLE);
                holder.home_redcard.setVisibility(View.VISIBLE);
                setTextAttr(attr, holder.home_redcard_text, TYPE_DEFAULT);
                ThumbnailUtil.getInstance(context).loadThumbnail(holder.home_redcard, holder.home_redcard.getWidth(),
                        holder.home_redcard.getHeight(), attr.getBgImgURLs()[0]);
            } else {
                holder.home_redcard_text.setVisibility(View.INVISIBLE);
                holder.home_redcard.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.home_redcard_text.setVisibility(View.INVISIBLE);
            holder.home_redcard.setVisibility(View.INVISIBLE);
        }
        attr = event.getHomeTeamNameField();
        setTextAttr(attr, holder.home_name, TYPE_DEFAULT);

        // Status 0 shows the start date in home_score and the start time; 1 or 3 show both scores;
        // 2 shows the description with the start time; 4 shows the description with the show time.
        // The casts assume home_score sits in a LinearLayout.
        if (event.getStatus() == 0) {
            attr = event.getStartDateField();
            setTextAttr(attr, holder.home_score, TYPE_DATE);
            ((LinearLayout.LayoutParams) holder.home_score.getLayoutParams()).setMargins(0, 0, 0, 0);
            holder.away_score.setVisibility(View.GONE);
            attr = event.getStartTimeField();
            setTextAttr(attr, holder.time, TYPE_TIME);
        } else if (event.getStatus() == 1 || event.getStatus() == 3) {
            attr = event.getHomeTeamScoreField();
            setTextAttr(attr, holder.home_score, TYPE_DEFAULT);
            ((LinearLayout.LayoutParams) holder.home_score.getLayoutParams()).setMargins(0, 0, -1, 0);
            attr = event.getAwayTeamScoreField();
            setTextAttr(attr, holder.away_score, TYPE_DEFAULT);
            holder.away_score.setVisibility(View.VISIBLE);
            attr = event.getShowTimeField();
            setTextAttr(attr, holder.time, TYPE_DEFAULT);
        } else if (event.getStatus() == 2) {
            attr = event.getDesc();
            setTextAttr(attr, holder.home_score, TYPE_DEFAULT);
            ((LinearLayout.LayoutParams) holder.home_score.getLayoutParams()).setMargins(0, 0, 0, 0);
            holder.away_score.setVisibility(View.GONE);
            attr = event.getStartTimeField();
            setTextAttr(attr, holder.time, TYPE_TIME);
        } else if(event.getStatus() == 4) {
            attr = event.getDesc();
            setTextAttr(attr, holder.home_score, TYPE_DEFAULT);
            ((LinearLayout.LayoutParams) holder.home_score.getLayoutParams()).setMargins(0, 0, 0, 0);
            holder.away_score.setVisibility(View.GONE);
            attr = event.getShowTimeField();
            setTextAttr(attr, holder.time, TYPE_DEFAULT);
        }

        // Type 0 hides the icon, 1 plays the animated drawable, 2 and 3 show static icons. Any
        // other value leaves the icon visible with whatever image it already had.
        if (event.getShowTimeType() == 0) {
            holder.time_icon.setVisibility(View.GONE);
        } else {
            holder.time_icon.setVisibility(View.VISIBLE);
            if (event.getShowTimeType() == 1) {
                holder.time_icon.setImageResource(R.anim.radio_drawable);

                // This local animation is the drawable just set on the view. setVisible(true,
                // true) restarts it from its first frame.
                final AnimationDrawable animation = (AnimationDrawable) holder.time_icon.getDrawable();
                animation.setCallback(holder.time_icon);
                animation.setVisible(true, true);

                // start() is posted to the view's queue so it runs after the current binding pass
                // rather than during it.
                holder.time_icon.post(new Runnable() {

                    public void run() {
                        animation.start();
                    }
                });
            } else if (event.getShowTimeType() == 2) {
                holder.time_icon.setImageResource(R.drawable.icon_rain);
            } else if (event.getShowTimeType() == 3) {
                holder.time_icon.setImageResource(R.drawable.icon_sessionbreak);
            }
        }
        attr = event.getAwayTeamNameField();
        setTextAttr(attr, holder.away_name, TYPE_DEFAULT);

        attr = event.getAwayTeamRedCardField();
        log(TAG, "event.getAwayTeamRedCardField():" + attr);
        if (attr != null) {
            if (attr.getValue() != null && !attr.getValue().toString().equals("0")) {
                holder.away_redcard_text.setVisibility(View.VISIBLE);
                holder.away_redcard.setVisibility(View.VISIBLE);
                setTextAttr(attr, holder.away_redcard_text, TYPE_DEFAULT);
                ThumbnailUtil.getInstance(context).loadThumbnail(holder.away_redcard, holder.away_redcard.getWidth(),
                        holder.away_redcard.getHeight(), attr.getBgImgURLs()[0]);
            } else {
                holder.away_redcard_text.setVisibility(View.INVISIBLE);
                holder.away_redcard.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.away_redcard_text.setVisibility(View.INVISIBLE);
            holder.away_redcard.setVisibility(View.INVISIBLE);
        }

        attr = event.getLastUpdateField();
        // The value must be a Long of epoch milliseconds; the result looks like "yyyy-MM-dd HH:mm
        // GMT+0800" for a device eight hours ahead of GMT.
        setTextAttr(attr, holder.lastUpdate, TYPE_FULL_DATE);
    }

    /**
     * A null attr leaves the TextView completely unchanged. A null or empty colour falls back to
     * opaque black; a non-empty colour must be a string Color.parseColor accepts, or it throws.
     */
    private static void setTextAttr(Attr attr, TextView text, int type) {
        if (attr != null) {
            if (attr.getFrontgroundColor() != null && !attr.getFrontgroundColor().isEmpty()){
                text.setTextColor(Color.parseColor(attr.getFrontgroundColor()));
            } else {
                text.setTextColor(Color.parseColor("#FF000000"));
            }
            if (attr.getFontSize() != null) {
                // Server font sizes are scaled down by 1.5; for example 18 becomes 12. A null size
                // keeps the current size.
                text.setTextSize((float)(attr.getFontSize() / 1.5));
            }
            // A null value keeps the old text. For the three date types the value is cast to Long,
            // so it must hold epoch milliseconds, and the formatting uses the device's default
            // time zone.
            if (attr.getValue() != null) {
                if (type == TYPE_DEFAULT) {
                    text.setText(attr.getValue().toString());
                } else if (type == TYPE_DATE) {
                    Date date = new Date((Long) attr.getValue());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM / dd",
                            new Locale(SharedPreferenceUtil.getInstance(context).getLocale()));
                    text.setText(simpleDateFormat.format(date));
                } else if (type == TYPE_TIME) {
                    Date date = new Date((Long) attr.getValue());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm",
                            new Locale(SharedPreferenceUtil.getInstance(context).getLocale()));
                    text.setText(simpleDateFormat.format(date));
                } else if (type == TYPE_FULL_DATE) {
                    Date date = new Date((Long) attr.getValue());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm ", new Locale("en_US"));
                    text.setText(simpleDateFormat.format(date) + "GMT" + getTimeZoneOffset());
                }
            }
        }
    }

    /**
     * Inflates the UM layout, fills the title and description, then starts a background server
     * check. The view is returned at once without waiting for that check, which only updates
     * ConstantUtil state, not this view.
     */
    public static View getUMView(Context context, LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.um_fragment, null);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(ConstantUtil.getTransString(context, context.getString(R.string.msg_um)));

        TextView um = (TextView) v.findViewById(R.id.um_text);

        // The translated description is used as a MessageFormat pattern, where {0} takes the start
        // and {1} the end.
        MessageFormat fmt = new MessageFormat(ConstantUtil.getTransString(context, context.getString(R.string.msg_umdesc)));
        if (ConstantUtil.getUMData() != null) {
            UMBean umData = ConstantUtil.getUMData();
            if (umData.getUmEnd() != null && umData.getUmStart() != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("en_US"));
                Date start = new Date(umData.getUmStart());
                Date end = new Date(umData.getUmEnd());

                Object[] args = { simpleDateFormat.format(start.getTime()), simpleDateFormat.format(end.getTime()) };
                um.setText(Html.fromHtml(fmt.format(args)));
            } else {
                // With either bound missing, no arguments are supplied, so any {0} or {1}
                // placeholders appear literally in the text. If getUMData is null, the text is
                // left as inflated.
                um.setText(Html.fromHtml(fmt.format(new Object[]{})));
            }
        }

        checkIsUm(context);

        return v;
    }

    /**
     * On a new thread, builds an adapter from the asset named by getBKSFile and the first default
     * adapter entry, then asks for UI locales. SUCCESS clears the UM flag; SERVER_UM with data
     * re-parses it into the existing UM bean; any other status changes nothing.
     */
    private static void checkIsUm(final Context context) {

        new Thread() {
            public void run() {
                InputStream is = null;
                // If the asset cannot be opened, the stack trace is printed and a null stream is
                // still passed to getAdapter.
                try {
                    is = context.getAssets().open(ConstantUtil.getBKSFile(context));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final MessengerAdapter adapter = MessengerAdapter.getAdapter(
                        ConstantUtil.getDefaultAdapter(context, SharedPreferenceUtil.getInstance(context).getSiteID())[0],
                        is, context.getString(R.string.passwd), false);
                adapter.setIdentifier(ConstantUtil.getSiteID(context), "APP_KEY_PLACEHOLDER",
                        SharedPreferenceUtil.getInstance(context).getRegistrationId(),
                        ConstantUtil.getResolution(context),
                        ConstantUtil.SVN_VERSION);
                try {
                    HttpResult result = adapter.getUILocales();
                    if (result.getServerStatus() == ServerStatus.SUCCESS) {
                        ConstantUtil.setUM(false);
                    } else if (result.getServerStatus() == ServerStatus.SERVER_UM && result.getData() != null) {
                        ConstantUtil.getUMData().parse(result.getData());
                    }
                } catch (NoDataException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // Logging is disabled.
    public static void log(String tag, String message) {
    }

    /**
     * Reports whether the status or any of the home/away red cards or scores differ. Each if/else
     * makes update sticky, so once true it stays true. For example, equal statuses and red cards
     * with home score "0" versus "1" turn true at the score step and remain true. Team names,
     * times and other fields are not compared.
     */
    public static boolean checkUpdate(Event oldEvent, Event newEvent) {

        boolean update = false;

        if(oldEvent.getStatus() != newEvent.getStatus()){
            update = true;
        }
         Attr oldAttr = oldEvent.getHomeTeamRedCardField();
        Attr newAttr = newEvent.getHomeTeamRedCardField();
        if(update || checkAttr(oldAttr, newAttr)){
            update = true;
        } else {
            update = false;
        }
        oldAttr = oldEvent.getAwayTeamRedCardField();
        newAttr = newEvent.getAwayTeamRedCardField();
        if(update || checkAttr(oldAttr, newAttr)){
            update = true;
        } else {
            update = false;
        }
        oldAttr = oldEvent.getHomeTeamScoreField();
        newAttr = newEvent.getHomeTeamScoreField();
        if(update || checkAttr(oldAttr, newAttr)){
            update = true;
        } else {
            update = false;
        }
        oldAttr = oldEvent.getAwayTeamScoreField();
        newAttr = newEvent.getAwayTeamScoreField();
        if(update || checkAttr(oldAttr, newAttr)){
            update = true;
        } else {
            update = false;
        }

       return update;
    }

    /**
     * Both attrs null means no change, and exactly one null means a change. With both present,
     * values are compared by their toString, so Integer 1 and String "1" count as equal; two null
     * values count as equal.
     */
    private static boolean checkAttr(Attr oldAttr, Attr newAttr){

        boolean update = false;
        if(oldAttr != null && newAttr == null){
            update = true;
        } else if(oldAttr == null && newAttr != null){
            update = true;
        } else if(oldAttr != null && newAttr != null) {
            if (oldAttr.getValue() == null && newAttr.getValue() != null) {
                update = true;
            } else if (oldAttr.getValue() != null && newAttr.getValue() == null) {
                update = true;
            } else if (oldAttr.getValue() != null && newAttr.getValue() != null
                    && !oldAttr.getValue().toString().equals(newAttr.getValue().toString())) {
                update = true;
            }
        }

        return update;
    }

    /**
     * Rebuilds the description exactly as getUMView does, on an already inflated view, without
     * touching the title or starting a server check. Use it after ConstantUtil's UM data changes.
     */
    public static void upDateUmView(View view, Context context) {

        TextView um = (TextView) view.findViewById(R.id.um_text);
        MessageFormat fmt = new MessageFormat(ConstantUtil.getTransString(context, context.getString(R.string.msg_umdesc)));
        if (ConstantUtil.getUMData() != null) {
            UMBean umData = ConstantUtil.getUMData();
            if (umData.getUmEnd() != null && umData.getUmStart() != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("en_US"));
                Date start = new Date(umData.getUmStart());
                Date end = new Date(umData.getUmEnd());

                Object[] args = { simpleDateFormat.format(start.getTime()), simpleDateFormat.format(end.getTime()) };
                um.setText(Html.fromHtml(fmt.format(args)));
            } else {
                um.setText(Html.fromHtml(fmt.format(new Object[]{})));
            }
        }
    }

    /**
     * The calendar's GMT zone has no effect on the result: a Date is an instant, and this
     * SimpleDateFormat uses the device default zone. "Z" therefore gives the device's current
     * offset, such as "+0800", including any daylight saving shift in force now.
     */
    public static String getTimeZoneOffset() {

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = calendar.getTime();
        DateFormat date = new SimpleDateFormat("Z");
        return date.format(currentLocalTime);
    }

    /**
     * Does nothing unless ConstantUtil reports UM. Any earlier countdown is cancelled first, so
     * only one is ever pending.
     */
    public static void startUMTimer(final Handler uiHandler, final MessengerAdapter adapter) {
        log(TAG, "startUMTimer:" + ConstantUtil.isUM());
        if (ConstantUtil.isUM()) {
            if (umTimer != null) {
                umTimer.cancel();
            }
            Long umEnd = ConstantUtil.getUMData().getUmEnd();
            // The countdown lasts until the UM end time. An end 90 seconds ahead gives 90000 ms,
            // while a missing or already passed end gives 1000 ms, so the server is checked after
            // about a second.
            long timestamp = umEnd != null ? umEnd - System.currentTimeMillis() : 0;
            if (timestamp <= 0) {
                timestamp = 1000;
            }
            UM = -1;
            RESTART_TIMER = -1;
            log(TAG, "timestamp:" + timestamp);
            startUMTimer = true;
            // Ticks every second only to log; all the work happens in onFinish.
            umTimer = new CountDownTimer(timestamp, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    log(TAG, "tick");
                }

                @Override
                public void onFinish() {
                    log(TAG, "onFinish:" + startUMTimer);
                    // The flag lets stopUMTimer keep a finishing timer from polling the server.
                    if (startUMTimer) {
                        // Message codes to send to the owning fragment's handler
                        if (uiHandler instanceof AccountFragment.UiHandler) {
                            UM = AccountFragment.UiHandler.UM;
                            RESTART_TIMER = AccountFragment.UiHandler.RESTART_TIMER;
                        } else if (uiHandler instanceof LiveFragment.UiHandler) {
                            UM = LiveFragment.UiHandler.UM;
                            RESTART_TIMER = LiveFragment.UiHandler.RESTART_TIMER;
                        } else if (uiHandler instanceof MessageCategoryFragment.UiHandler) {
                            UM = MessageCategoryFragment.UiHandler.UM;
                            RESTART_TIMER = MessageCategoryFragment.UiHandler.RESTART_TIMER;
                        } else if (uiHandler instanceof SettingFragment.UiHandler) {
                            UM = 2;
                            RESTART_TIMER = 0;
                        }
                        // The codes are copied into finals so a later startUMTimer resetting the
                        // static fields to -1 cannot change what this poll sends.
                        final int um = UM, restartTimer = RESTART_TIMER;
                        new Thread() {
                            public void run() {
                                try {
                                    // SUCCESS clears UM and sends the UM code. SERVER_UM re-parses
                                    // any new data and sends the restart code so the handler can
                                    // schedule another countdown, and both exceptions also request
                                    // a restart. Any other status sends nothing, which ends the
                                    // polling.
                                    HttpResult result = adapter.getUISettings("en_US");
                                    if (result.getServerStatus() == ServerStatus.SUCCESS) {
                                        ConstantUtil.setUM(false);
                                        uiHandler.sendEmptyMessage(um);
                                    } else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
                                        if (result.getData() != null) {
                                            ConstantUtil.getUMData().parse(result.getData());
                                        }
                                        uiHandler.sendEmptyMessage(restartTimer);
                                    }
                                } catch (NoDataException e) {
                                    e.printStackTrace();
                                    uiHandler.sendEmptyMessage(restartTimer);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    uiHandler.sendEmptyMessage(restartTimer);
                                }
                            };
                        }.start();
                    }
                }
            };
            umTimer.start();
        }
    }

    /**
     * Acts only once a timer has been created. The flag is cleared so an onFinish already under
     * way will not poll, and the umTimer reference is kept.
     */
    public static void stopUMTimer() {
        log(TAG, "stopUMTimer");
        if (umTimer != null) {
            umTimer.cancel();
            startUMTimer = false;
        }
    }
}
