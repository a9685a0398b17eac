/*
 * A screen for turning on a four-digit numeric app password: the user types the password twice, it
 * is checked locally, then a SettingParam with password enabled is sent through a MessengerAdapter
 * on a background thread. That thread never touches views. It posts codes to UiHandler, which runs
 * on the main thread to show toasts, switch online or offline mode, store the password, or swap in
 * a SettingFragment when the server reports UM. The hasSetPassword flag is shared between the
 * request thread and onStop. When it is false on stop, the parent settings screen's password
 * checkbox is reset.
 */
package com.cymevia.ibcbetplus.ui.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.ui.activity.MainActivity;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import tw.cymevia.atlas.adapter.MessengerAdapter;
import tw.cymevia.atlas.bean.SettingParam;
import tw.cymevia.atlas.conn.HttpResult;
import tw.cymevia.atlas.consts.ServerStatus;
import tw.cymevia.atlas.throwable.NoDataException;

public class SetPasswrodFragment extends Fragment implements View.OnClickListener,
        TextWatcher {

    private static final String TAG = "SetPasswrodFragment";

    private TextView title;
    private TextView offLine;
    private Button back;
    private EditText password;
    private EditText confirm_password;
    private Button submit;
    private UiHandler uiHandler;

    /**
     * Built once in onCreate and used only by updateSettings. It stays null if opening the BKS
     * asset throws IOException.
     */
    private MessengerAdapter adapter = null;

    /**
     * Assigned only when the delayed keyboard request in initView runs, so onClick can hide the
     * keyboard only after that has happened.
     */
    private InputMethodManager imm;
    /**
     * Written by the request thread and read by onStop on the main thread, so it is volatile.
     * False on stop means the parent's password checkbox is reset.
     */
    private volatile boolean hasSetPassword = false;
    /**
     * Cleared in onSaveInstanceState so the next onResume skips the SET_CURRENT_FRAGMENT message
     * once, then set true again for later resumes.
     */
    private boolean fSetCurrentFragment = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new UiHandler(this);
        // The asset stream must open before the adapter is built, because getAdapter takes it
        // together with the passwd string.
        try {
            InputStream inputStream = getActivity().getAssets().open(
                    ConstantUtil.getBKSFile(getActivity()));
            // Takes element 0 of the default adapter array for the site ID held in shared
            // preferences.
            adapter = MessengerAdapter.getAdapter(ConstantUtil
                    .getDefaultAdapter(
                            getActivity(),
                            SharedPreferenceUtil.getInstance(getActivity())
                                    .getSiteID())[0], inputStream,
                    getString(R.string.passwd),
                    false);
            adapter.setIdentifier(
                    ConstantUtil.getSiteID(getActivity()),
                    "YOUR_DEVELOPER_KEY",
                    SharedPreferenceUtil.getInstance(getActivity())
                            .getRegistrationId(),
                    ConstantUtil.getResolution(getActivity()), ConstantUtil.SVN_VERSION);
        } catch (IOException e) {
            // The failure is only printed. Creation continues with adapter still null.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = null;
        // In UM mode a shared UM view is returned instead, so initView and setEvent never run and
        // the view fields stay null.
        if (!ConstantUtil.isUM()) {
            v = inflater.inflate(R.layout.set_password_fragment, null);
            initView(v);
            setEvent(v);
        } else {
            v = CommonOperationUtil.getUMView(getActivity(), inflater);
        }

        return v;
    }

    private void setEvent(View v) {
        back.setOnClickListener(this);
        submit.setOnClickListener(this);
        confirm_password.addTextChangedListener(this);
        password.addTextChangedListener(this);
        password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initView(View v) {
        title = (TextView) v.findViewById(R.id.title);
        title.setText(ConstantUtil.getTransString(getActivity(),
                getString(R.string.setting_password)));
        offLine = (TextView) v.findViewById(R.id.offline);
        offLine.setText(ConstantUtil.getTransString(getActivity(),
                getActivity().getString(R.string.btn_offline)));
        back = (Button) v.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        password = (EditText) v.findViewById(R.id.password);
        password.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        password.setHint(ConstantUtil.getTransString(getActivity(),
                getString(R.string.setting_inputpassword)));
        // The keyboard is asked for 200 ms later, after the view is laid out. The getActivity
        // check skips it if the fragment was detached within that delay.
        password.requestFocusFromTouch();
        password.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(password, 0);
                }
            }
        }, 200);

        confirm_password = (EditText) v.findViewById(R.id.confirm_password);
        confirm_password.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        confirm_password.setHint(ConstantUtil.getTransString(getActivity(),
                getString(R.string.setting_confirmpassword)));
        submit = (Button) v.findViewById(R.id.submit);
        submit.setText(ConstantUtil.getTransString(getActivity(),
                getString(R.string.btn_submit)));
        // Submit always starts disabled. afterTextChanged enables it only once both fields hold
        // non-blank text.
        submit.setEnabled(false);
        // Without a network, or in offline mode, both fields are disabled and the offline label is
        // shown, so no password can be entered.
        if (ConstantUtil.isNetworkAvailable(getActivity())
                && !ConstantUtil.isOfflineMode()) {

            offLine.setVisibility(View.GONE);
            password.setEnabled(true);
            confirm_password.setEnabled(true);
            submit.setEnabled(false);
        } else {
            offLine.setVisibility(View.VISIBLE);
            password.setEnabled(false);
            confirm_password.setEnabled(false);
            submit.setEnabled(false);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Runs before the switch, so the keyboard is hidden for any click, not only for submit.
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(confirm_password.getWindowToken(), 0);
        }
        switch (v.getId()) {
            case R.id.back:
                // Going back without saving unticks the parent SettingFragment's password
                // checkbox, when MainActivity reports a parent, before popping this screen.
                if (((MainActivity) getActivity()).getParentFragment() != null) {
                    ((SettingFragment) ((MainActivity) getActivity()).getParentFragment())
                            .resetPasswordCheckBox();
                }
                ((MainActivity) getActivity()).onBackPressed();
                break;
            case R.id.submit:
                // Checks run in order: both fields must parse as int, then both must be four
                // characters and equal. Examples: "1234"/"1234" sends the update; "1234"/"1243"
                // shows the not-match toast; "123"/"123" shows the input-password prompt; "12ab"
                // fails the first check.
                if (checkPasswordIsNumber()) {
                    if (checktPassword()) {
                        SettingParam param = new SettingParam();
                        param.setEnablePassword(true);
                        // Besides the password flag, the request carries app version, OS release
                        // and the stored locale.
                        param.setAppVerion(ConstantUtil
                                .getAppVersionName(getActivity()));
                        param.setDeviceVersion(android.os.Build.VERSION.RELEASE);
                        param.setLocale(SharedPreferenceUtil
                                .getInstance(getActivity()).getLocale());
                        updateSettings(param);
                    } else if (password.getText().length() == 4 && confirm_password.getText().length() == 4) {
                        Toast.makeText(
                                getActivity(),
                                ConstantUtil.getTransString(getActivity(),
                                        getString(R.string.msg_passwordnotmatch)),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(
                                getActivity(),
                                ConstantUtil.getTransString(getActivity(),
                                        getString(R.string.setting_inputpassword)),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            ConstantUtil.getTransString(getActivity(),
                                    getString(R.string.msg_passwordnotmatch)),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for an empty field or any non-digit text, so
     * either field failing gives false.
     */
    private boolean checkPasswordIsNumber() {
        boolean fCheckPassword = false;
        try {
            Integer.parseInt(password.getText().toString());
            Integer.parseInt(confirm_password.getText().toString());
            fCheckPassword = true;

        } catch (NumberFormatException e) {
            fCheckPassword = false;
        }
        return fCheckPassword;
    }

    /**
     * Length is checked before content, so a match of any other length, such as "12345"/"12345",
     * still returns false.
     */
    private boolean checktPassword() {
        boolean fCheckPassword = false;
        if (password.getText().length() == 4 && confirm_password.getText().length() == 4) {
            if (password.getText().toString().equals(confirm_password.getText().toString())) {
                fCheckPassword = true;
            }
        }
        return fCheckPassword;
    }

    private void updateSettings(final SettingParam param) {
        // The progress dialog shown here is hidden by UiHandler after any message except
        // SET_CURRENT_FRAGMENT.
        CommonOperationUtil.showProgress(getActivity());
        // The network call runs off the main thread. Every outcome, including the two caught
        // exceptions, is reported through uiHandler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Set true before the call so that an onStop during the request does not reset
                    // the parent checkbox.
                    hasSetPassword = true;
                    HttpResult result = adapter.updateSettings(param);
                    // After the call, the flag holds true only when the server returned SUCCESS.
                    hasSetPassword = result.getServerStatus() == ServerStatus.SUCCESS;
                    if (result.getServerStatus() == ServerStatus.SUCCESS) {
                        // SET_ONLINE is queued before UPDATE_SETTING_SUCCESS, so online mode is
                        // set before the success handling pops this screen.
                        uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
                        uiHandler.sendEmptyMessage(UiHandler.UPDATE_SETTING_SUCCESS);
                    } else if (result.getServerStatus() == ServerStatus.SERVER_UM) {
                        uiHandler.sendEmptyMessage(UiHandler.SET_ONLINE);
                        // The UM flag and any UM data are stored on this thread before the UM
                        // message is posted, so the handler sees them when it swaps fragments.
                        ConstantUtil.setUM(true);
                        if (result.getData() != null) {
                            ConstantUtil.getUMData().parse(result.getData());
                        }
                        uiHandler.sendEmptyMessage(UiHandler.UM);
                    } else if (result.getServerStatus() == ServerStatus.SERVER_ERROR) {
                        uiHandler.sendEmptyMessage(UiHandler.SET_OFFLINE);
                    } else if (result.getServerStatus() == ServerStatus.CONNECTION_TIMEOUT) {
                        uiHandler.sendEmptyMessage(UiHandler.TOAST_TIME_OUT_MESSAGE);
                    } else {
                        // The server's content text travels as msg.obj. It is shown as-is only
                        // when ConstantUtil.showErrorMessage is set.
                        uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE,
                                result.getContent()).sendToTarget();
                    }
                } catch (NoDataException e) {
                    e.printStackTrace();
                    // A NoDataException also clears the flag, so a later onStop resets the parent
                    // checkbox.
                    hasSetPassword = false;
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage())
                            .sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    uiHandler.obtainMessage(UiHandler.TOAST_SYSTEM_ERROR_MESSAGE, e.getMessage())
                            .sendToTarget();
                }

            }
        }.start();
    }

    /**
     * Re-runs initView on the current view to redo translated texts, enabled states and the
     * keyboard request.
     */
    public void refresh() {
        initView(getView());
    }

    /**
     * Static nested class holding the fragment explicitly. Each case reads state from it on the
     * main thread.
     */
    private static class UiHandler extends Handler {

        public static final int UPDATE_SETTING_SUCCESS = 0;
        public static final int TOAST_TIME_OUT_MESSAGE = 1;
        public static final int TOAST_SYSTEM_ERROR_MESSAGE = 2;
        public static final int UM = 3;
        public static final int SET_OFFLINE = 4;
        public static final int SET_ONLINE = 5;
        public static final int SET_CURRENT_FRAGMENT = 6;
        private SetPasswrodFragment setPasswordFregment;

        public UiHandler(SetPasswrodFragment setPasswordFregment) {
            this.setPasswordFregment = setPasswordFregment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages arriving after the fragment has detached are dropped entirely, including
            // the progress hide below.
            if (setPasswordFregment.getActivity() != null) {
                switch (msg.what) {
                    case SET_CURRENT_FRAGMENT:
                        ((MainActivity) setPasswordFregment.getActivity())
                                .setCurrentFragment(setPasswordFregment);
                        break;
                    case UPDATE_SETTING_SUCCESS:
                        if (((MainActivity) setPasswordFregment.getActivity())
                                .getParentFragment() != null) {
                            ((SettingFragment) ((MainActivity) setPasswordFregment.getActivity())
                                    .getParentFragment()).showChangePasswrodItem();
                        }
                        ConstantUtil.getSettings(setPasswordFregment.getActivity())
                                .setEnablePassword(true);
                        // The password saved is read from the field when this message is handled,
                        // not from the value that was sent.
                        SharedPreferenceUtil.getInstance(setPasswordFregment.getActivity())
                                .savePassword(setPasswordFregment.password.getText().toString());
                        SharedPreferenceUtil.getInstance(setPasswordFregment.getActivity())
                                .saveSingleSettings("is_enable_password", true);
                        ((MainActivity) setPasswordFregment.getActivity()).onBackPressed();
                        break;
                    case UM:
                        // In UM mode this screen is replaced in realtabcontent by a new
                        // SettingFragment, and all back stack entries are cleared.
                        FragmentTransaction transaction = setPasswordFregment.getFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.realtabcontent, new SettingFragment(),
                                "SettingFragment");
                        transaction.commit();
                        ((MainActivity) setPasswordFregment.getActivity()).clearAllBackStack();
                        break;
                    case TOAST_TIME_OUT_MESSAGE:
                        Toast.makeText(setPasswordFregment.getActivity(),
                                ConstantUtil.getTransString(setPasswordFregment
                                        .getActivity(), setPasswordFregment
                                        .getString(R.string.msg_fetchfail)),
                                Toast.LENGTH_LONG).show();
                        break;
                    case TOAST_SYSTEM_ERROR_MESSAGE:
                        // When showErrorMessage is set and msg.obj is null, no toast appears at
                        // all. When it is off, a generic translated exception message is shown.
                        if (ConstantUtil.showErrorMessage) {
                            if (msg.obj != null) {
                                Toast.makeText(setPasswordFregment.getActivity(), msg.obj.toString(),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(setPasswordFregment.getActivity(), ConstantUtil
                                    .getTransString(setPasswordFregment.getActivity(),
                                            setPasswordFregment
                                                    .getString(R.string.msg_exception)),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    case SET_OFFLINE:
                        if (setPasswordFregment.getActivity() != null) {
                            ((MainActivity) setPasswordFregment.getActivity()).setOfflineMode();
                        }
                        break;
                    case SET_ONLINE:
                        if (setPasswordFregment.getActivity() != null) {
                            ((MainActivity) setPasswordFregment.getActivity()).setOnlineMode();
                        }
                        break;
                    default:
                        break;
                }
                // SET_CURRENT_FRAGMENT is sent from onResume with no progress showing, so it must
                // not hide a dialog that belongs to a pending request.
                if (msg.what != SET_CURRENT_FRAGMENT) {
                    CommonOperationUtil.hideProgress();
                }
            }
        }
    }

    @Override
    public void onResume() {
        CommonOperationUtil.log(TAG, "onResume()");
        super.onResume();
        // Registers this fragment as current in MainActivity on each resume, except the first
        // resume after a saved state.
        if (fSetCurrentFragment) {
            uiHandler.obtainMessage(UiHandler.SET_CURRENT_FRAGMENT).sendToTarget();
        } else {
            fSetCurrentFragment = true;
        }

    }

    @Override
    public void onStop() {
        CommonOperationUtil.log(TAG, "onStop()");
        super.onStop();

        // Leaving the screen in any way without a successful or pending request unticks the parent
        // checkbox. Errors such as a missing or wrong activity type are caught and printed.
        if (!hasSetPassword) {
            try {
                if (((MainActivity) getActivity()).getParentFragment() != null) {
                    ((SettingFragment) ((MainActivity) getActivity()).getParentFragment())
                            .resetPasswordCheckBox();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Text that is only whitespace counts as empty, so submit stays disabled.
        if (confirm_password.getText().toString().trim().length() > 0
                && password.getText().toString().trim().length() > 0) {
            submit.setEnabled(true);
        } else {
            submit.setEnabled(false);
        }
        // Typing the fourth character into the password field moves focus to the confirm field.
        // For example, "123" then "4" jumps to the confirm field.
        if (password.isFocused() && password.getText().toString().length() == 4) {
            confirm_password.requestFocusFromTouch();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the resume that follows state saving from re-sending SET_CURRENT_FRAGMENT.
        fSetCurrentFragment = false;
    }

}
