/*
 * Shows a dialog for a set of Func entries and handles every click inside it. A view tagged with a
 * Func opens the dialog, unless its normal tab image is empty, in which case the link opens in an
 * external app instead. createDialog builds one image per Func: tab images go into one row and
 * play-now buttons into another, and each Func's page is loaded into a WebView with custom
 * headers. onClick switches tabs using index-aligned lists. A CountDownTimer keeps reloading the
 * current WebView until the dialog is dismissed.
 */
package com.cymevia.ibcbetplus.ui.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cymevia.ibcbetplus.R;
import com.cymevia.ibcbetplus.utils.CommonOperationUtil;
import com.cymevia.ibcbetplus.utils.ConstantUtil;
import com.cymevia.ibcbetplus.utils.SharedPreferenceUtil;
import com.cymevia.ibcbetplus.utils.ThumbnailUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.cymevia.atlas.bean.Func;

public class MatchesOnFunctionClickListener implements View.OnClickListener {

    private final String TAG = MatchesOnFunctionClickListener.class.getSimpleName();
    private WebView webview;
    private Dialog dialog;
    private Activity activity;
    private ImageView close;
    private ArrayList<Func> funcs;
    private ArrayList<ImageView> imgList;

    // Reloads the web view once a minute and restarts itself when finished
    private CountDownTimer reloadTimer = new CountDownTimer(ConstantUtil.reloadTimeInterval, ConstantUtil.reloadTimeInterval) {
        @Override
        public void onTick(long millisUntilFinished) {
            // This reads the field at each tick, so it reloads whichever WebView the latest
            // createDialog assigned.
            webview.reload();
        }

        @Override
        public void onFinish() {
            this.start();
        }
    };


    public MatchesOnFunctionClickListener(Activity activity, ArrayList<Func> funcs) {
        this.activity = activity;
        this.funcs = funcs;
        imgList = new ArrayList<>();
        // Calling funcs.size() here means a null list fails at construction time.
        CommonOperationUtil.log(TAG, "Create MatchesOnFunctionClickListener:" + funcs.size());
    }

    /**
     * Every click on a dialog image comes back to this listener's onClick. Entries in imgList are
     * added in the same order as funcs, so onClick can pair image i with Func i.
     */
    private void createDialog(Func initilFunc) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        // For example, a display height of 1920 gives a dialog height of 1536, the 0.8 share taken
        // below.
        final int height = display.getHeight();

        // Clearing keeps imgList aligned with funcs when the dialog is rebuilt for a new initial
        // Func.
        imgList.clear();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = activity.getLayoutInflater().inflate(R.layout.detail_dialog, null);
        close = (ImageView) v.findViewById(R.id.close);
        close.setOnClickListener(this);

        LinearLayout functionFrame = (LinearLayout)v.findViewById(R.id.funcs);
        LinearLayout play_now_frame = (LinearLayout)v.findViewById(R.id.play_now_frame);

        for(Func func:funcs){
            ImageView img = new ImageView(activity);
            // The initial Func is matched by its selected tab image rather than by reference. It
            // always goes into the tab row without a tag, even if its normal tab image is empty.
            if(initilFunc.getSelectedTabImage().equals(func.getSelectedTabImage())){
                ThumbnailUtil.getInstance(activity).loadThumbnail(img,img.getWidth(),img.getHeight(),func.getSelectedTabImage());
                functionFrame.addView(img);
                imgList.add(img);
            }else{
                // An empty normal tab image marks a play-now button. Only these images get the
                // Func as a tag, which routes their clicks to the tagged branch of onClick.
                if(func.getNormalTabImage().equals("")){
                    ThumbnailUtil.getInstance(activity).loadThumbnail(img,img.getWidth(),img.getHeight(),func.getNormalBtnImage());
                    play_now_frame.addView(img);
                    img.setTag(func);
                    imgList.add(img);
                }else{
                    ThumbnailUtil.getInstance(activity).loadThumbnail(img,img.getWidth(),img.getHeight(),func.getNormalTabImage());
                    functionFrame.addView(img);
                    imgList.add(img);
                }

            }
            img.setOnClickListener(this);
        }


        webview = (WebView) v.findViewById(R.id.webview);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // URLs that do not start with the site base plus "/" return false, so the WebView
                // loads them itself without the extra headers. Same-site URLs are reloaded with
                // the header set and return true.
                if (!url.startsWith(ConstantUtil.getDefaultAdapter(activity, SharedPreferenceUtil.getInstance(activity).getSiteID())[0] + "/")) {
                    return false;
                }
                Map<String, String> headers = new HashMap<String, String>();
                CommonOperationUtil.log(TAG, SharedPreferenceUtil.getInstance(activity).getRegistrationId() + "  " + ConstantUtil.getResolution(activity) + "  " + ConstantUtil.getSiteID(activity));
                headers.put("Authorization", "AUTHORIZATION_KEY_PLACEHOLDER");
                headers.put("UUID", SharedPreferenceUtil.getInstance(activity).getRegistrationId());
                headers.put("Resolution", ConstantUtil.getResolution(activity));
                headers.put("SiteID", "" + ConstantUtil.getSiteID(activity));
                headers.put("tz", CommonOperationUtil.getTimeZoneOffset());
                view.loadUrl(url, headers);
                return true;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load rather than proceeding.
                handler.cancel();
            }
        });


        dialog.setContentView(v);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) (height * 0.8);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The close button calls dialog.cancel(), which also dismisses the dialog, so this
                // stops the reload timer on every way the dialog closes.
                reloadTimer.cancel();
            }
        });

        Handler handler = new Handler();
        // The first page load is posted to the handler so it runs after the current call stack,
        // once the dialog has been shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "AUTHORIZATION_KEY_PLACEHOLDER");
                headers.put("UUID", SharedPreferenceUtil.getInstance(activity).getRegistrationId());
                headers.put("Resolution", ConstantUtil.getResolution(activity));
                headers.put("SiteID", "" + ConstantUtil.getSiteID(activity));
                headers.put("tz", CommonOperationUtil.getTimeZoneOffset());
                CommonOperationUtil.log(TAG, SharedPreferenceUtil.getInstance(activity).getRegistrationId() + "  " + ConstantUtil.getResolution(activity) + "  " + ConstantUtil.getSiteID(activity));
                CommonOperationUtil.log(TAG,ConstantUtil.getDefaultAdapter(activity, SharedPreferenceUtil.getInstance(activity).getSiteID())[0] + initilFunc.getLink());
                // The page URL is the site base, then "/OneServer", then the Func link; the log
                // line above leaves out "/OneServer".
                webview.loadUrl(ConstantUtil.getDefaultAdapter(activity, SharedPreferenceUtil.getInstance(activity).getSiteID())[0] + "/OneServer" + initilFunc.getLink(), headers);
            }
        });
        reloadTimer.start();


    }


    @Override
    public void onClick(View view) {
        if(view.getTag() == null) {
            if (view.equals(close)) {
                dialog.cancel();
            } else {

                for (int i = 0; i < imgList.size(); i++) {
                    // The clicked image takes its Func's selected tab image and loads that Func's
                    // page. All other images go back to their normal tab image.
                    if (imgList.get(i).equals(view)) {
                        ThumbnailUtil.getInstance(activity).loadThumbnail(imgList.get(i), imgList.get(i).getWidth(), imgList.get(i).getHeight(), funcs.get(i).getSelectedTabImage());
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "AUTHORIZATION_KEY_PLACEHOLDER");
                        headers.put("UUID", SharedPreferenceUtil.getInstance(activity).getRegistrationId());
                        headers.put("Resolution", ConstantUtil.getResolution(activity));
                        headers.put("SiteID", "" + ConstantUtil.getSiteID(activity));
                        headers.put("tz", CommonOperationUtil.getTimeZoneOffset());
                        webview.loadUrl(ConstantUtil.getDefaultAdapter(activity, SharedPreferenceUtil.getInstance(activity).getSiteID())[0] + "/OneServer" + funcs.get(i).getLink(), headers);

                    } else {
                        // Play-now images have an empty normal tab image, so they are skipped and
                        // keep their button image.
                        if (!funcs.get(i).getNormalTabImage().equals("")) {
                            ThumbnailUtil.getInstance(activity).loadThumbnail(imgList.get(i), imgList.get(i).getWidth(), imgList.get(i).getHeight(), funcs.get(i).getNormalTabImage());
                        }
                    }
                }

            }
        }else{
            Func func = (Func)view.getTag();
            if(func.getNormalTabImage().equals("")){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The link is appended to the site's play base and handed to whatever app handles
                // ACTION_VIEW.
                intent.setData(Uri.parse(ConstantUtil.getDefaultPlay(activity, SharedPreferenceUtil.getInstance(activity).getSiteID())[0] + func.getLink()));
                activity.startActivity(intent);
            }else{

                // In offline mode the click does nothing.
                if(!ConstantUtil.isOfflineMode()) {
                    createDialog((Func) view.getTag());
                }
            }

        }


    }
}
