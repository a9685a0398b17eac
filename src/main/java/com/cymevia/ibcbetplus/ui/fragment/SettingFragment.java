/*
 * Shows a settings screen whose checkboxes and rows mirror a shared settings object, and sends
 * each toggle change to a server through a messenger adapter. onCreate builds the adapter.
 * onCreateView either inflates the settings layout, where initView fills the rows and setEvent
 * wires listeners, or shows a maintenance view with a polling timer. Row taps in onClick flip the
 * matching checkbox, so every change goes through onCheckedChanged. That method updates the
 * in-memory settings, saves one preference key and starts updateSettings on a worker thread. The
 * worker reports back only through UiHandler messages, which run on the main thread and drive
 * toasts, online/offline mode and fragment replacement in MainActivity.
 */
package com.cymevia.ibcbetplus.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.LocaleBean;
import tw.cymevia.atlas.bean.SettingParam;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.NoDataException;

/**
 * The fragment is its own listener for checkbox changes and for row clicks, so both callbacks find
 * their source by comparing the view with the cached fields.
 */
public class SettingFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Tag passed to CommonOperationUtil.log for every log line in this class.
     */
    private final String TAG = "SettingFragment";

    private TextView title;

    private TextView offLine;

    private TextView info;

    private RelativeLayout notify_frame;

    private RelativeLayout notifications;

    private RelativeLayout sound;

    private RelativeLayout broadcast;

    private RelativeLayout announcement;

    private RelativeLayout personal_message;

    private RelativeLayout language_frame;

    private RelativeLayout password_frame;

    private RelativeLayout change_password;

    private RelativeLayout feedback_frame;

    private RelativeLayout feedback;

    private RelativeLayout contact_us;

    private RelativeLayout about_us;

    private CheckBox notificationsCheck;

    private CheckBox soundCheck;

    private CheckBox broadcastCheck;

    private CheckBox announcementCheck;

    private CheckBox personalMessageCheck;

    private RelativeLayout language;

    private RelativeLayout password;

    private CheckBox passwordCheck;

    private TextView language_current;

    /**
     * Created in onCreate, before any view exists, because onCreateView may start the maintenance
     * timer with it straight away.
     */
    private UiHandler uiHandler;

    /**
     * Stays null when opening the keystore asset in onCreate throws, because that IOException is
     * only printed.
     */
    private MessengerAdapter adapter = null;

    /**
     * onSaveInstanceState clears this, so the next onResume skips one SET_CURRENT_FRAGMENT report
     * and then sets it back to true.
     */
    private boolean fSetCurrentFragment = true;
    /**
     * Marks a password checkbox change made by code rather than by the user. While it is true, an
     * unchecking callback skips the save, the password wipe and the server update.
     */
    private boolean changeByPasswordFragment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new UiHandler(this);
        try {
            // The keystore asset is opened first because the adapter factory takes its stream
            // together with the passphrase from the string resources. Only the first element of
            // the array returned for the stored site id is used.
            InputStream is = getActivity().getAssets().open(
                    ConstantUtil.getBKSFile(getActivity()));
            adapter = MessengerAdapter.getAdapter(
                    ConstantUtil.getDefaultAdapter(getActivity(),
                            SharedPreferenceUtil.getInstance(getActivity())
                                    .getSiteID())[0], is,
                    getString(R.string.passwd), false);
            // Gives the adapter the client's identity: the site id, a fixed key literal, the
            // stored push registration id, the screen resolution and the build version constant.
            adapter.setIdentifier(ConstantUtil.getSiteID(getActivity()),
                    "develop_key_004",
                    SharedPreferenceUtil.getInstance(getActivity())
                            .getRegistrationId(),
                    ConstantUtil.getResolution(getActivity()),
                    ConstantUtil.SVN_VERSION);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = null;
        CommonOperationUtil.log(TAG,
                "ConstantUtil.isUM():" + ConstantUtil.isUM());
        // In maintenance mode the settings layout is never inflated, so initView and setEvent do
        // not run and the row and checkbox fields stay unset. The timer started here is stopped in
        // onStop and started again in onResume.
        if (!ConstantUtil.isUM()) {
            v = inflater.inflate(R.layout.setting_fragment, null);
            // initView must run before setEvent because setEvent attaches listeners to the fields
            // that initView assigns. This order also means the first setChecked calls in initView
            // fire no callbacks.
            initView(v);
            setEvent(v);
        } else {
            v = CommonOperationUtil.getUMView(getActivity(), inflater);
            CommonOperationUtil.startUMTimer(uiHandler, adapter);
        }
        return v;
    }

    private void setEvent(View v) {
        // Routes all six checkboxes to onCheckedChanged and the eleven rows to onClick. A tap on a
        // toggle row still ends in onCheckedChanged, because onClick flips that row's checkbox.
        notificationsCheck.setOnCheckedChangeListener(this);
        soundCheck.setOnCheckedChangeListener(this);
        broadcastCheck.setOnCheckedChangeListener(this);
        announcementCheck.setOnCheckedChangeListener(this);
        personalMessageCheck.setOnCheckedChangeListener(this);
        passwordCheck.setOnCheckedChangeListener(this);

        change_password.setOnClickListener(this);
        language.setOnClickListener(this);
        feedback.setOnClickListener(this);
        contact_us.setOnClickListener(this);
        about_us.setOnClickListener(this);
        notifications.setOnClickListener(this);
        sound.setOnClickListener(this);
        broadcast.setOnClickListener(this);
        announcement.setOnClickListener(this);
        personal_message.setOnClickListener(this);

        password.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        // The maintenance timer is stopped on every stop, whichever mode the view was built in,
        // and onResume starts it again.
        CommonOperationUtil.log(TAG, "onStop");
        super.onStop();
        CommonOperationUtil.stopUMTimer();
    }

    /**
     * Reads every label through ConstantUtil.getTransString and every checkbox state from
     * ConstantUtil.getSettings, so a later call from refresh picks up changed text or settings. On
     * that later call the setEvent listeners are already attached, so a setChecked that changes a
     * box's state also runs onCheckedChanged.
     */
    private void initView(View v) {

        title = (TextView) v.findViewById(R.id.title);
        title.setText(ConstantUtil.getTransString(getActivity(),
                getString(R.string.setting_title)));
        offLine = (TextView) v.findViewById(R.id.offline);
        offLine.setText(ConstantUtil.getTransString(getActivity(),
                getString(R.string.btn_offline)));
        info = (TextView) v.findViewById(R.id.info);
        info.setText(ConstantUtil.getTransString(getActivity(),
                getString(R.string.msg_disclaimer)));
        notify_frame = (RelativeLayout) v.findViewById(R.id.notify_frame);
        notifications = (RelativeLayout) notify_frame
                .findViewById(R.id.notifications);
        notificationsCheck = (CheckBox) notifications
                .findViewById(R.id.notificationsCheckBox);
        // On the first call the stored states are applied before setEvent attaches listeners, so
        // building the screen sends nothing to the server.
        notificationsCheck.setChecked(ConstantUtil.getSettings(getActivity())
                .isEnableNotification());
        ((TextView) notifications.findViewById(R.id.notificationsText))
                .setText(ConstantUtil.getTransString(getActivity(),
                        getString(R.string.setting_push)));
        sound = (RelativeLayout) notify_frame.findViewById(R.id.sound);
        soundCheck = (CheckBox) sound.findViewById(R.id.soundCheckBox);
        soundCheck.setChecked(ConstantUtil.getSettings(getActivity())
                .isEnableSound());
        ((TextView) sound.findViewById(R.id.soundText)).setText(ConstantUtil
                .getTransString(getActivity(),
                        getString(R.string.setting_sound)));
        broadcast = (RelativeLayout) notify_frame.findViewById(R.id.broadcast);
        broadcastCheck = (CheckBox) broadcast
                .findViewById(R.id.broadcastCheckBox);
        broadcastCheck.setChecked(ConstantUtil.getSettings(getActivity())
                .isEnableAlert());
        ((TextView) broadcast.findViewById(R.id.broadcastText))
                .setText(ConstantUtil.getTransString(getActivity(),
                        getString(R.string.setting_alert)));
        announcement = (RelativeLayout) notify_frame
                .findViewById(R.id.announcement);
        announcementCheck = (CheckBox) announcement
                .findViewById(R.id.announcementCheckBox);
        announcementCheck.setChecked(ConstantUtil.getSettings(getActivity())
                .isEnableAnnouncement());
        ((TextView) announcement.findViewById(R.id.announcementText))
                .setText(ConstantUtil.getTransString(getActivity(),
                        getString(R.string.setting_announce)));
        personal_message = (RelativeLayout) notify_frame
                .findViewById(R.id.personal_message);
        personalMessageCheck = (CheckBox) personal_message
                .findViewById(R.id.personalMessageCheckBox);
        personalMessageCheck.setChecked(ConstantUtil
                .getSettings(getActivity()).isEnablePersonalMessage());
        ((TextView) personal_message.findViewById(R.id.personalMessageText))
                .setText(ConstantUtil.getTransString(getActivity(),
                        getString(R.string.message_personal)));

        // With notifications off, the four child rows are hidden and the parent row uses the form
        // background rather than form_top. onCheckedChanged applies the same pair of states when
        // this toggle changes.
        if (!ConstantUtil.getSettings(getActivity()).isEnableNotification()) {
            notifications.setBackgroundResource(R.drawable.form);
            sound.setVisibility(View.GONE);
            broadcast.setVisibility(View.GONE);
            announcement.setVisibility(View.GONE);
            personal_message.setVisibility(View.GONE);
        }

        language_frame = (RelativeLayout) v.findViewById(R.id.language_frame);
        language = (RelativeLayout) language_frame.findViewById(R.id.language);
        ((TextView) language.findViewById(R.id.languageText))
                .setText(ConstantUtil.getTransString(getActivity(),
                        getString(R.string.setting_language)));

        // Shows the display name for the stored locale key, or an empty string when getLocaleName
        // finds no match.
        language_current = (TextView) language_frame
                .findViewById(R.id.language_current);
        ((TextView) language_current.findViewById(R.id.language_current))
                .setText(getLocaleName());

        password_frame = (RelativeLayout) v.findViewById(R.id.password_frame);

        password = (RelativeLayout) password_frame.findViewById(R.id.password);
        passwordCheck = (CheckBox) password
                .findViewById(R.id.passwordCheckBox);
        passwordCheck.setChecked(ConstantUtil.getSettings(getActivity())
                .isEnablePassword());
        CommonOperationUtil.log(TAG,
                "set check:"
                        + ConstantUtil.getSettings(getActivity())
                        .isEnablePassword());
        ((TextView) password.findViewById(R.id.passwordText))
                .setText(ConstantUtil.getTransString(getActivity(),
                        getString(R.string.setting_password)));
        change_password = (RelativeLayout) password_frame
                .findViewById(R.id.change_password);
        // The password group follows the same rule: with no password set, change_password is
        // hidden and the password row uses the form background.
        if (!ConstantUtil.getSettings(getActivity()).isEnablePassword()) {
            password.setBackgroundResource(R.drawable.form);
            change_password.setVisibility(View.GONE);
        }
        ((TextView) change_password.findViewById(R.id.changePasswordText))
                .setText(ConstantUtil.getTransString(getActivity(),
                        getString(R.string.setting_changepassword)));

        feedback_frame = (RelativeLayout) v.findViewById(R.id.feedback_frame);
        feedback = (RelativeLayout) feedback_frame.findViewById(R.id.feedback);
        ((TextView) feedback.findViewById(R.id.feedbackText)).setText(ConstantUtil
                .getTransString(getActivity(),
                        getString(R.string.setting_feedback)));
        contact_us = (RelativeLayout) feedback_frame
                .findViewById(R.id.contact_us);
        ((TextView) contact_us.findViewById(R.id.contactUsText))
                .setText(ConstantUtil.getTransString(getActivity(),
                        getString(R.string.setting_contact)));
        about_us = (RelativeLayout) feedback_frame.findViewById(R.id.about_us);
        ((TextView) about_us.findViewById(R.id.aboutUsText)).setText(ConstantUtil
                .getTransString(getActivity(),
                        getString(R.string.setting_about)));

        // Controls are enabled only when the network is up and offline mode is off; otherwise the
        // offline banner is shown and the toggles are disabled. about_us and the five notification
        // child rows are in neither list, so their enabled state is left as it was.
        if (ConstantUtil.isNetworkAvailable(getActivity())
                && !ConstantUtil.isOfflineMode()) {
            offLine.setVisibility(View.GONE);
            notify_frame.setEnabled(true);
            language.setEnabled(true);
            password_frame.setEnabled(true);
            feedback.setEnabled(true);
            contact_us.setEnabled(true);
            notificationsCheck.setEnabled(true);
            soundCheck.setEnabled(true);
            broadcastCheck.setEnabled(true);
            announcementCheck.setEnabled(true);
            personalMessageCheck.setEnabled(true);
            passwordCheck.setEnabled(true);
        } else {
            offLine.setVisibility(View.VISIBLE);
            notify_frame.setEnabled(false);
            language.setEnabled(false);
            password_frame.setEnabled(false);
            feedback.setEnabled(false);
            contact_us.setEnabled(false);
            notificationsCheck.setEnabled(false);
            soundCheck.setEnabled(false);
            broadcastCheck.setEnabled(false);
            announcementCheck.setEnabled(false);
            personalMessageCheck.setEnabled(false);
            passwordCheck.setEnabled(false);
        }
    }

    /**
     * Searches the locale list in order for the entry whose key equals the stored locale, and the
     * first match wins. It returns an empty string when nothing matches, which includes a null
     * stored locale, since equals(null) is false. For example, if the stored key matches the
     * second entry, that entry's name is returned after two comparisons.
     */
    private String getLocaleName() {
        String locale = ConstantUtil.getSettings(getActivity()).getLocale();
        ArrayList<LocaleBean> locales = ConstantUtil.getLocales(getActivity());

        String name = "";
        for (LocaleBean localeBean : locales) {
            if (localeBean.getLocaleKey().equals(locale)) {
                name = localeBean.getLocaleName();
                break;
            }
        }
        return name;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Every update carries the app version, the Android release and the stored locale, plus
        // the one flag that changed. No other flag field of the param is set.
        SettingParam param = new SettingParam();
        param.setAppVerion(ConstantUtil.getAppVersionName(getActivity()));
        param.setDeviceVersion(Build.VERSION.RELEASE);
        param.setLocale(SharedPreferenceUtil.getInstance(getActivity())
                .getLocale());

        CommonOperationUtil.log(TAG, "trigger check event:" + isChecked);
        // Each toggle branch keeps the same order: update the shared in-memory settings, save one
        // preference key, copy the value into param, then upload. For example, unchecking sound
        // sets enableSound false, saves is_enable_sound as false and sends a param with
        // enableSound false.
        if (buttonView.equals(notificationsCheck)) {
            CommonOperationUtil.log(TAG,
                    "trigger check event notificationsCheck");
            ConstantUtil.getSettings(getActivity()).setEnableNotification(
                    isChecked);

            // Reads back the value just written, so the row layout follows the settings object
            // just as in initView.
            if (ConstantUtil.getSettings(getActivity()).isEnableNotification()) {
                notifications.setBackgroundResource(R.drawable.form_top);
                sound.setVisibility(View.VISIBLE);
                broadcast.setVisibility(View.VISIBLE);
                announcement.setVisibility(View.VISIBLE);
                personal_message.setVisibility(View.VISIBLE);
            } else {
                notifications.setBackgroundResource(R.drawable.form);
                sound.setVisibility(View.GONE);
                broadcast.setVisibility(View.GONE);
                announcement.setVisibility(View.GONE);
                personal_message.setVisibility(View.GONE);
            }
            SharedPreferenceUtil.getInstance(getActivity()).saveSingleSettings(
                    "is_enable_notifications", isChecked);
            param.setEnableNotification(isChecked);
            updateSettings(param);
        } else if (buttonView.equals(soundCheck)) {
            CommonOperationUtil.log(TAG, "trigger check event soundCheck");
            ConstantUtil.getSettings(getActivity()).setEnableSound(isChecked);
            SharedPreferenceUtil.getInstance(getActivity()).saveSingleSettings(
                    "is_enable_sound", isChecked);
            param.setEnableSound(isChecked);
            updateSettings(param);
        } else if (buttonView.equals(broadcastCheck)) {
            CommonOperationUtil.log(TAG,
                    "trigger check event broadcastCheck:" + isChecked);
            ConstantUtil.getSettings(getActivity()).setEnableAlert(isChecked);
            SharedPreferenceUtil.getInstance(getActivity()).saveSingleSettings(
                    "is_enable_alert", isChecked);
            param.setEnableAlert(isChecked);
            updateSettings(param);
        } else if (buttonView.equals(announcementCheck)) {
            CommonOperationUtil.log(TAG,
                    "trigger check event announcementCheck");
            ConstantUtil.getSettings(getActivity()).setEnableAnnouncement(
                    isChecked);
            SharedPreferenceUtil.getInstance(getActivity()).saveSingleSettings(
                    "is_enable_announcements", isChecked);
            param.setEnableAnnouncement(isChecked);
            updateSettings(param);
        } else if (buttonView.equals(personalMessageCheck)) {
            CommonOperationUtil.log(TAG,
                    "trigger check event personalMessageCheck");
            ConstantUtil.getSettings(getActivity()).setEnablePersonalMessage(
                    isChecked);
            SharedPreferenceUtil.getInstance(getActivity()).saveSingleSettings(
                    "is_enable_personal_messenger", isChecked);
            param.setEnablePersonalMessage(isChecked);
            updateSettings(param);
        } else if (buttonView.equals(passwordCheck)) {
            // After a tab switch during password setup, uncheck without saving
            if (ConstantUtil.changeTabWhenSetPassword
                    && !changeByPasswordFragment) {
                // Reached when the shared flag records a tab switch during password setup and the
                // change was not made by code. changeByPasswordFragment is set before
                // setChecked(false), so the nested callback (isChecked false) collapses the row
                // and just clears that marker. If the box is already unchecked, no nested callback
                // runs, and the marker stays set until onResume or the next checked change clears
                // it.
                CommonOperationUtil.log(TAG,
                        "ConstantUtil.changeTabWhenSetPassword:"
                                + ConstantUtil.changeTabWhenSetPassword);
                // The shared flag is cleared before setChecked so that the nested callback cannot
                // take this branch again.
                ConstantUtil.changeTabWhenSetPassword = false;
                CommonOperationUtil.log(TAG,
                        "ConstantUtil.changeTabWhenSetPassword:"
                                + ConstantUtil.changeTabWhenSetPassword);
                changeByPasswordFragment = true;
                passwordCheck.setChecked(false);
                return;
            }
            CommonOperationUtil.log(TAG,
                    "buttonView.equals(passwordCheck):" + isChecked);
            // Checking only opens SetPasswrodFragment in the settings container with a named
            // back-stack entry; nothing is saved or uploaded here.
            if (isChecked) {
                changeByPasswordFragment = false;
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.setting_fragment,
                                new SetPasswrodFragment(),
                                "SetPasswrodFragment")
                        .addToBackStack("SetPasswrodFragment")
                        .commit();
            } else {
                // Unchecking always collapses the change-password row. Only a user change clears
                // the stored password, saves the flag as false and uploads. It also shows a
                // progress indicator, which handleMessage hides when any reply message other than
                // SET_CURRENT_FRAGMENT arrives.
                password.setBackgroundResource(R.drawable.form);
                change_password.setVisibility(View.GONE);
                if (!changeByPasswordFragment) {
                    SharedPreferenceUtil.getInstance(getActivity())
                            .saveSingleSettings("is_enable_password",
                                    isChecked);
                    SharedPreferenceUtil.getInstance(getActivity())
                            .savePassword("");
                    param.setEnablePassword(isChecked);
                    ConstantUtil.getSettings(getActivity()).setEnablePassword(
                            false);
                    CommonOperationUtil.showProgress(getActivity());
                    updateSettings(param);
                } else {
                    // A change made by code uses up the marker here, so the next user change is
                    // saved normally.
                    changeByPasswordFragment = false;
                }
            }
        }
    }

    /**
     * Runs the blocking network call on a new plain thread and passes each outcome to uiHandler,
     * because views may only be touched on the main thread. Each status branch and each caught
     * exception posts at least one message, so a progress indicator shown before the call gets
     * hidden.
     */
    private void updateSettings(final SettingParam param) {
        new Thread() {
            public void run() {
                super.run();
                try {
                    HttpResult result = adapter.updateSettings(param);
                    // Success reports online mode first, then UPDATE_SETTING_SUCCESS. That message
                    // has no case of its own and only hides the progress indicator.
                    if (result.getServerStatus() == ServerStatus.SUCCESS) {
                        uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
                        uiHandler
                                .sendEmptyMessage(UiHandler.UPDATE_SETTING_SUCCESS);

                    } else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
                        // The maintenance status also counts as online. The UM flag and its data
                        // are set here on the worker thread before the UM message is posted, so
                        // the new SettingFragment created for that message sees isUM true in
                        // onCreateView and builds the maintenance view.
                        uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
                        ConstantUtil.setUM(true);
                        if (result.getData() != null) {
                            ConstantUtil.getUMData().parse(result.getData());
                        }
                        uiHandler.sendEmptyMessage(UiHandler.UM);
                    } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
                        // A timeout only shows a toast and leaves the online/offline mode alone,
                        // while SERVER_ERROR switches the host to offline mode without a toast.
                        uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                    } else if (result.getServerStatus() == ServerStatus.SERVER_ERROR) {
                        uiHandler.sendEmptyMessage(UiHandler.SET_OFFLINE);
                    } else {
                        // Any other status shows the server's content text, subject to
                        // ConstantUtil.showErrorMessage in the handler.
                        uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, result.getContent()).sendToTarget();
                    }
                } catch (NoDataException e) {
                    e.printStackTrace();
                    // An empty-data failure and a JSON parse failure both use the same error
                    // toast, carrying the exception message.
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage()).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Restores the expanded password group, with form_top on the password row and change_password
     * visible. This undoes the collapse done in onCheckedChanged.
     */
    public void showChangePasswrodItem() {
        password.setBackgroundResource(R.drawable.form_top);
        change_password.setVisibility(View.VISIBLE);
    }

    /**
     * Re-syncs the checkbox with the stored password setting. The marker is raised around
     * setChecked, so an unchecking callback that results skips the save, the wipe and the upload.
     * A checking callback still opens SetPasswrodFragment. The marker is lowered afterwards in
     * either case, and no callback runs at all when the box already matches.
     */
    public void resetPasswordCheckBox() {
        CommonOperationUtil.log(TAG, "resestPasswordCheckBox");
        changeByPasswordFragment = true;
        passwordCheck.setChecked(ConstantUtil.getSettings(getActivity())
                .isEnablePassword());
        changeByPasswordFragment = false;
    }

    @Override
    public void onClick(View v) {

        if (v.equals(feedback)) {
            // Each navigation row replaces the settings container with a new fragment and adds a
            // named back-stack entry, so Back returns to this screen.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.setting_fragment, new FeedBackFragment(),
                            "FeedBackFragment")
                    .addToBackStack("FeedBackFragment").commit();
        } else if (v.equals(contact_us)) {
            // Passes a fixed address to whichever app handles the VIEW action.
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("http://contact.example/ti/p/ContactId"));
            startActivity(intent);

        } else if (v.equals(about_us)) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.setting_fragment, new AboutUsFragment(),
                            "AboutUsFragment")
                    .addToBackStack("AboutUsFragment").commit();
        } else if (v.equals(language)) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.setting_fragment, new LanguageFragment(),
                            "LanguageFragment")
                    .addToBackStack("LanguageFragment").commit();
        } else if (v.equals(change_password)) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.setting_fragment, new SetPasswrodFragment(),
                            "SetPasswrodFragment")
                    .addToBackStack("SetPasswrodFragment")
                    .commit();
        } else if (v.equals(notifications)) {
            // Toggle rows flip their checkbox (the ternary is plain negation) instead of changing
            // settings directly, so the change takes the same path as a tap on the box. For
            // example, tapping the notifications row while its box is checked calls
            // setChecked(false). The callback then hides the four child rows, saves
            // is_enable_notifications as false and uploads.
            notificationsCheck.setChecked(notificationsCheck.isChecked() ? false
                    : true);
        } else if (v.equals(sound)) {
            soundCheck.setChecked(soundCheck.isChecked() ? false : true);
        } else if (v.equals(broadcast)) {
            broadcastCheck.setChecked(broadcastCheck.isChecked() ? false : true);
        } else if (v.equals(announcement)) {
            announcementCheck.setChecked(announcementCheck.isChecked() ? false
                    : true);
        } else if (v.equals(personal_message)) {
            personalMessageCheck
                    .setChecked(personalMessageCheck.isChecked() ? false : true);
        } else if (v.equals(password)) {
            passwordCheck.setChecked(passwordCheck.isChecked() ? false : true);
        }
    }

    public void refresh() {
        // Rebuilds the labels, checkbox states and online/offline enabling on the existing view.
        // setEvent is not called again because the listeners stay attached to the same views.
        CommonOperationUtil.log(TAG, "refresh");
        initView(getView());
    }

    @Override
    public void onResume() {
        CommonOperationUtil.log(TAG, "onResume");
        super.onResume();
        // A leftover code-change marker is dropped when the screen comes back, so the first user
        // change to the password setting after resuming is saved.
        changeByPasswordFragment = false;
        // Reports this fragment to MainActivity as the current one through the handler rather than
        // directly. The first resume after a saved instance state only restores the flag.
        if (fSetCurrentFragment) {
            uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT)
                    .sendToTarget();
        } else {
            fSetCurrentFragment = true;
        }
        // Restarts the maintenance timer that onStop stopped; RESTART_TIMER messages then keep it
        // running.
        CommonOperationUtil.startUMTimer(uiHandler, adapter);
    }

    /**
     * Holds the fragment strongly and checks getActivity before acting, so messages that arrive
     * after the fragment is detached are dropped. Every case except SET_CURRENT_FRAGMENT also
     * hides the shared progress indicator. The mode, UM and current-fragment cases cast the
     * activity to MainActivity, so the host must be that class.
     */
    public static class UiHandler extends Handler {
        public static final int TOAST_TIME_OUT_MESSAGE = 1;
        public static final int TOAST_SYSTEM_ERROR_MESSAGE = 2;
        public static final int UM = 3;
        public static final int SET_OFFLINE = 4;
        public static final int SET_ONLINE = 5;
        public static final int RESTART_TIMER = 6;
        public static final int SET_CURRENT_FRAGMENT = 7;
        /**
         * Zero has no case; it exists so that a successful update still reaches the hide-progress
         * step.
         */
        public static final int UPDATE_SETTING_SUCCESS = 0;
        private SettingFragment settingFregment = null;

        public UiHandler(SettingFragment settingFregment) {
            this.settingFregment = settingFregment;
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if (settingFregment.getActivity() != null) {
                switch (msg.what) {
                    case TOAST_TIME_OUT_MESSAGE:
                        Toast.makeText(
                                settingFregment.getActivity(),
                                ConstantUtil.getTransString(settingFregment.getActivity(), settingFregment.getString(R.string.msg_fetchfail)),
                                Toast.LENGTH_LONG).show();
                        break;
                    case TOAST_SYSTEM_ERROR_MESSAGE:
                        // With showErrorMessage on, the raw text in msg.obj is shown, and nothing
                        // when it is null. Otherwise a translated generic message is shown,
                        // whatever the payload.
                        if (ConstantUtil.showErrorMessage) {
                            if (msg.obj != null)
                                Toast.makeText(settingFregment.getActivity(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(settingFregment.getActivity(),
                                    ConstantUtil.getTransString(settingFregment.getActivity(),
                                            settingFregment.getString(R.string.msg_exception)),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Puts a new SettingFragment into the tab content container and clears the
                    // host's back stack, which drops any sub-screen opened from here. The new
                    // instance builds its view in maintenance mode.
                    case UM:
                        settingFregment
                                .getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.realtabcontent,
                                        new SettingFragment(),
                                        "SettingFragment").commit();
                        ((MainActivity) settingFregment.getActivity())
                                .clearAllBackStack();
                        break;
                    case SET_OFFLINE:
                        ((MainActivity) settingFregment.getActivity())
                                .setOfflineMode();
                        break;
                    case SET_ONLINE:
                        ((MainActivity) settingFregment.getActivity())
                                .setOnlineMode();
                        break;
                    case RESTART_TIMER:
                        // Refreshes the maintenance view and schedules the next tick through this
                        // same handler, so the timer re-arms itself on each message until onStop
                        // calls stopUMTimer.
                        CommonOperationUtil.upDateUmView(
                                settingFregment.getView(),
                                settingFregment.getActivity());
                        CommonOperationUtil.startUMTimer(this,
                                settingFregment.adapter);
                        break;
                    case SET_CURRENT_FRAGMENT:
                        ((MainActivity) settingFregment.getActivity())
                                .setCurrentFragment(settingFregment);
                        break;
                    default:
                        break;
                }
                // SET_CURRENT_FRAGMENT is excluded because onResume posts it, not a network reply.
                if (msg.what != SET_CURRENT_FRAGMENT) {
                    CommonOperationUtil.hideProgress();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the only place that clears the flag; onResume reads it once and sets it back to
        // true.
        fSetCurrentFragment = false;
    }
}
