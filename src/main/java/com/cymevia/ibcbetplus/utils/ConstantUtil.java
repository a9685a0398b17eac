package com.cymevia.ibcbetplus.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;

import com.cymevia.ibcbetplus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.cymevia.atlas.bean.Account;
import tw.cymevia.atlas.bean.Accounts;
import tw.cymevia.atlas.bean.LocaleBean;
import tw.cymevia.atlas.bean.Locales;
import tw.cymevia.atlas.bean.Settings;
import tw.cymevia.atlas.bean.TransMap;
import tw.cymevia.atlas.bean.UMBean;

public class ConstantUtil {
    public static final String ADAPTER_URL = "https://adapter.example:8443";
    public static final String PLAY_URL = "http://play01.example,http://play02.example,http://play03.example,http://play04.example,http://play05.example,http://play06.example,http://play07.example,http://play08.example,http://play09.example,http://play10.example,http://play11.example,http://play12.example,http://play13.example,http://play14.example,http://play15.example,http://play16.example,http://play17.example,http://play18.example,http://play19.example,http://play20.example,http://play21.example,http://play22.example,http://play23.example,http://play24.example,http://play25.example,http://play26.example,http://play27.example,http://play28.example,http://play29.example,http://play30.example,http://play31.example";
    public static final String DOMAIN_CONTEXT = "/OneServer";
    public static final String LINE_URL = "http://line.naver.jp/ti/p/example";
    public static final boolean showLog = false;
    public static final boolean showContact = true;
    public static final int SVN_VERSION = 671;
    public static final String TAG = "ConstantUtil";
    public static final int site_id = 4120;
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String DEVELOP_KEY = "develop_key_004";
    public static final int DEVICE_TYPE = 2;
    public static final int type = 1;
    /**
     * 60 * 1000 ms = 60000 ms, one minute; the long suffix keeps it a long.
     */
    public static final long reloadTimeInterval = 60 * 1000l;
    public static final String KEY_FROM_MAINACTIVITY = "KEY_FROM_MAINACTIVITY";
    public static final String KEY_ALIVES = "KEY_ALIVES";
    public static final String KEY_LIVES = "KEY_LIVES";
    public static final String KEY_SPORT_LIST = "KEY_SPORT_LIST";
    public static final String KEY_SPORT = "KEY_SPORT";
    public static final String KEY_LEAGUES = "KEY_LEAGUES";
    public static final String KEY_TYPE = "KEY_TYPE";
    public static final String KEY_ACCOUNT = "KEY_ACCOUNT";
    public static final String KEY_COLOR = "KEY_COLOR";

    public static final String thumbFolder = "IBCBET_IMG";

    private static TreeMap<String, String> transMap = null;
    private static ArrayList<LocaleBean> locales = null;
    private static Settings setting = null;
    private static Accounts accounts = null;
    private static String resolution = null;
    private static float density = 0;
    private static boolean isOfflineMode = false;
    private static boolean isUM = false;
    /**
     * Starts non-null, so getUMData never returns null unless something reassigns it.
     */
    private static UMBean umData = new UMBean();

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean showErrorMessage = false;
    public static boolean changeTabWhenSetPassword = false;
    public static int[] STRING_MESSAGE_CATEGORIES = {R.string.message_personal, R.string.message_general, R.string.message_special};

    /**
     * site_type 0 selects the production keystore file, and 1 or 2 the QA one. Any other value
     * saves an empty file name.
     */
    public static void initialTestSiteData(Context context, int site_type, int site) {
        String bksFile = "";
        switch (site_type) {
            case 0:
                bksFile = "cymevia.bks";
                break;

            case 1:
            case 2:
                bksFile = "cymevia_qa.bks";
                break;
        }
        SharedPreferenceUtil.getInstance(context).saveSiteID(site);
        SharedPreferenceUtil.getInstance(context).saveBKSFile(bksFile);
    }

    public static String getSenderID() {
        return SENDER_ID;
    }

    /**
     * A list saved in preferences is split on ";", but the built-in ADAPTER_URL is split on ",".
     * Both separators must be kept as they are. The saved list always wins while it is non-empty.
     */
    public static String[] getDefaultAdapter(Context context, int siteID) {
        String[] domain_arry = null;
        if (!SharedPreferenceUtil.getInstance(context).getAdapterDomainList().isEmpty()) {
            domain_arry = SharedPreferenceUtil.getInstance(context).getAdapterDomainList().split(";");
        } else {
            domain_arry = ADAPTER_URL.split(",");
        }
        return domain_arry;
    }

    /**
     * Same rule as getDefaultAdapter. A saved list split on ";" wins; otherwise PLAY_URL is split
     * on ",", giving 31 entries.
     */
    public static String[] getDefaultPlay(Context context, int siteID) {
        String[] domain_arry = null;
        if (!SharedPreferenceUtil.getInstance(context).getPlayDomainList().isEmpty()) {
            domain_arry = SharedPreferenceUtil.getInstance(context).getPlayDomainList().split(";");
        } else {
            domain_arry = PLAY_URL.split(",");
        }
        return domain_arry;
    }

    public static UMBean getUMData() {
        return umData;
    }

    public static void setTransMap(TreeMap<String, String> transMap) {
        ConstantUtil.transMap = transMap;
    }

    /**
     * Returns the key itself when no translation exists. The table is built lazily from the saved
     * UI settings.
     */
    public static String getTransString(Context context, String key) {
        String value = key;
        if (transMap == null) {
            String jsonString = SharedPreferenceUtil.getInstance(context).getUiSettings();
            try {
                setTransMap((TreeMap<String, String>) new TransMap(new JSONObject(jsonString)).getTransMap());
            } catch (JSONException e) {
                e.printStackTrace();
                return value;
            }
        }
        if (transMap.get(key) != null) {
            value = transMap.get(key);
        }
        return value;
    }

    public static void setLocales(ArrayList<LocaleBean> locales) {
        ConstantUtil.locales = locales;
    }


    /**
     * Settings is created before parsing, so a parse failure still caches a non-null, unparsed
     * object. Later calls return it without retrying.
     */
    public static Settings getSettings(Context context) {
        if (setting == null) {
            setting = new Settings();
            try {
                setting.parse(new JSONObject(SharedPreferenceUtil.getInstance(context).getSettings()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return setting;
    }

    public static void setSettings(Settings setting) {
        ConstantUtil.setting = setting;
    }

    /**
     * If parsing fails, locales stays null and null is returned. The parse is tried again on the
     * next call.
     */
    public static ArrayList<LocaleBean> getLocales(Context context) {
        if (locales == null) {
            try {
                Locales localeList = new Locales(new JSONObject(SharedPreferenceUtil.getInstance(context).getLocaleList()));
                setLocales(localeList.getList());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return locales;
    }

    /**
     * Only the first task whose base activity belongs to this package is checked. The result is
     * true only if it runs strictly more than matchingTasks activities. Returns false when no such
     * task exists.
     */
    public static boolean isIntentAvailable(Context context, int matchingTasks) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                if (task.numRunning > matchingTasks)
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    /**
     * Reports false when there is no connectivity service, no active network, or the network is
     * not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        if (context.getSystemService(Context.CONNECTIVITY_SERVICE) != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    /**
     * Both sides must be under 1500 px to use the density buckets; otherwise the result is always
     * "xxhdpi". For example, 720x1280 at density 2.0 gives "xhdpi", while 1080x1920 gives "xxhdpi"
     * whatever the density.
     */
    public static void setDensity(Display display, float density) {
        ConstantUtil.density = density;
        int width = display.getWidth();
        int height = display.getHeight();
        if (width < 1500 && height < 1500) {

            if (density <= 1.0f) {
                resolution = "mdpi";
            } else if (density <= 1.5) {
                resolution = "hdpi";
            } else if (density <= 2.0f) {
                resolution = "xhdpi";
            } else if (density > 2.0f) {
                resolution = "xxhdpi";
            }
        } else {
            resolution = "xxhdpi";
        }
    }

    public static String getBKSFile(Context context) {
        return SharedPreferenceUtil.getInstance(context).getBKSFile();
    }

    public static int getSiteID(Context context) {
        return SharedPreferenceUtil.getInstance(context).getSiteID();
    }


    /**
     * Null means "not set yet"; the value is read from preferences once and then cached.
     */
    public static String getResolution(Context context) {
        if (resolution == null) {
            resolution = SharedPreferenceUtil.getInstance(context).getResolution();
        }
        return resolution;
    }

    /**
     * Zero means "not set yet", so the stored density is read from preferences. If that value is
     * also 0, it is read again on every call.
     */
    public static float getDensity(Context context) {
        if (density == 0) {
            density = SharedPreferenceUtil.getInstance(context).getDensity();
        }
        return density;
    }

    public static void setAccounts(Accounts accounts) {
        ConstantUtil.accounts = accounts;
    }

    public static Accounts getAccounts() {
        return accounts;
    }

    public static boolean isOfflineMode() {
        return isOfflineMode;
    }

    public static void setOfflineMode(boolean isOfflineMode) {
        ConstantUtil.isOfflineMode = isOfflineMode;
    }

    public static boolean isUM() {
        return isUM;
    }

    public static void setUM(boolean isUM) {
        ConstantUtil.isUM = isUM;
    }

    /**
     * A missing package is turned into a RuntimeException, unlike getAppVersionName, which returns
     * "NA".
     */
    public static int getAppVersionCode(Context mContext) {
        try {
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getAppVersionName(Context context) {
        String versionName = "NA";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Total = general announcement badge + special announcement badge + each account's message
     * badge. Returns 0 for null accounts.
     */
    public static int calculateMessages(Accounts accounts) {
        if (accounts == null)
            return 0;
        ArrayList<Account> accountList = accounts.getList();
        int messageCount = 0;
        messageCount += accounts.getBadgeAnnc();
        messageCount += accounts.getBadgeSpAnnc();
        for (Account account : accountList) {
            messageCount += account.getBagdeMsg();
        }

        return messageCount;
    }

    /**
     * Sums each account's match badge; returns 0 for null accounts.
     */
    public static int calculateMatches(Accounts accounts) {
        if (accounts == null)
            return 0;
        ArrayList<Account> accountList = accounts.getList();
        int badge_match = 0;
        for (Account account : accountList) {
            badge_match += account.getBadgeMatch();
        }
        return badge_match;
    }

}
