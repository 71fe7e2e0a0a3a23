/*
 * Shows splash, banner and delayed interstitial ads through the com.qq.e ad SDK and records each
 * ad event with MobclickAgent. Every public entry point first asks okToShowAd, which may read an
 * ad_type switch. Each ad builder reads its app id and position id from the SharedPreferences file
 * named after the package. fetchAdConfig fills that same file from a remote JSON document at most
 * once a day, and only ad calls made after its commit see the new values. Interstitials go through
 * one static pending task and one static retry flag, which all callers share.
 */
package com.galvetro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInstance {

    /**
     * Receives the outcome of a splash ad. Only addQQSplashAd calls it, passing on each SDK
     * listener event to the matching method.
     */
    public interface AdCallback {
        public void onAdShow();
        public void onAdClicked();
        public void onAdFailed();
        public void onAdDismissed();
    }

    static private String TAG = "AdInstance";
    /**
     * Set once an interstitial load has failed and a retry is queued. It is cleared at the start
     * of each scheduled show, so each schedule gets at most one retry.
     */
    static private boolean mIntFailedRetred = false;
    /**
     * The one interstitial show waiting on a decor view, kept so the next showIntAd can remove it
     * before posting a new one.
     */
    static private Runnable mIntAdTask = null;

    /**
     * Returns false only when okToShowAd refuses. Otherwise it returns true even if the SDK later
     * finds no ad, which is reported through adCallback.onAdFailed instead. adCallback must not be
     * null, because every listener event calls it.
     */
    public static boolean showSplashAd(final Activity activity, final ViewGroup adsParent, final AdCallback adCallback)
    {
        if ( !okToShowAd(activity) )
        {
            return false;
        }

        return addQQSplashAd(activity, adsParent, adCallback);
    }

    /**
     * Replaces whatever is in bannerpanel with a new banner, but only when ads are allowed.
     */
    public static void addBannerView(Activity activity, ViewGroup bannerpanel)
    {
        if ( !okToShowAd(activity) )
        {
            return;
        }

        addQQBannerView(activity, bannerpanel);
    }

    public static void showIntAd(final Activity activity)
    {
        if ( !okToShowAd(activity) )
        {
            return;
        }

        // The delay comes from the no_action_delay that fetchAdConfig stored. A served value of
        // 60000 would show the interstitial one minute after this call instead of after 180000 ms.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int no_action_delay = prefs.getInt("no_action_delay", 1000 * 60 * 3); // 3 minutes
        Log.i(TAG, "QQ Int Ad Delay for :" + no_action_delay);

        // Posting on the decor view runs the show on the UI thread after the delay. A show still
        // pending from an earlier call is dropped, so only one interstitial is queued.
        View decorView = activity.getWindow().getDecorView();
        decorView.removeCallbacks(mIntAdTask);
        mIntAdTask = new Runnable() {
            @Override
            public void run() {
                // allow one retry per scheduled interstitial
                mIntFailedRetred = false;
                showQQInterstitialAd(activity);
            }
        };
        decorView.postDelayed(mIntAdTask, no_action_delay);
    }


    /**
     * If either the stored app key or the splash position id is empty, both are replaced by fixed
     * literal ids, so the pair always comes from one source.
     */
    private static boolean addQQSplashAd(final Activity activity, ViewGroup adsPanel, final AdCallback callback)
    {
        Log.d(TAG, "addQQSplashAd");
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String appId = prefs.getString("qq_app_key", "");

        String posId = prefs.getString("qq_splash_id", "");
        if( posId.isEmpty() || appId.isEmpty() )
        {
            posId = "YOUR_QQ_SPLASH_POS_ID";
            appId = "YOUR_QQ_APP_ID";
            Log.d(TAG, "addQQSplashAd key not set");
        }

        // Creating the SplashAD starts loading, and the same panel is passed for both view
        // arguments. Each SDK callback logs, records a MobclickAgent event where one is named and
        // passes on to callback; ticks are only logged.
        new SplashAD(activity, adsPanel, adsPanel, appId, posId, new SplashADListener() {
            @Override
            public void onADPresent() {
                Log.i(TAG, "qq SplashADPresent");
                MobclickAgent.onEvent(activity, "QQSplashAdShow");
                callback.onAdShow();
            }

            @Override
            public void onADClicked() {
                Log.i(TAG, "qq SplashADClicked");
                MobclickAgent.onEvent(activity, "QQSplashAdClick");
                callback.onAdClicked();
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                Log.i(TAG, "SplashADTick " + millisUntilFinished + "ms");
            }

            @Override
            public void onADDismissed() {
                Log.i(TAG, "qq SplashADDismissed");
                callback.onAdDismissed();
            }

            @Override
            public void onNoAD(int eCode) {
                Log.i(TAG, "qq LoadSplashADFail, eCode=" + eCode);
                MobclickAgent.onEvent(activity, "QQSplashAdFailed");
                callback.onAdFailed();
            }
        }, 0);
        return true;
    }

    /**
     * Reached both from the scheduled task and from its own retry. It checks okToShowAd again, so
     * a switch stored during the delay still applies.
     */
    static private void showQQInterstitialAd(final Activity activity)
    {
        if ( !okToShowAd(activity) )
        {
            return;
        }

        // 1. 初始化InterstitialAd
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String appId = prefs.getString("qq_app_key", "");
        String posId = prefs.getString("qq_int_id", "");
        if( posId.isEmpty() || appId.isEmpty() )
        {
            posId = "YOUR_QQ_INTERSTITIAL_POS_ID";
            appId = "YOUR_QQ_APP_ID";
            Log.d(TAG, "addQQInthAd key not set");
        }
        final InterstitialAD iad = new InterstitialAD(activity, appId, posId);

        // 2. 设置广告监听器
        iad.setADListener(new AbstractInterstitialADListener() {
            @Override
            public void onNoAD(int errorCode) {
                Log.i(TAG, "qq LoadInterstitialAd Fail:" + errorCode);
                MobclickAgent.onEvent(activity, "QQNoADInt");
                // The first failure posts another attempt 3000 ms later and sets the flag, so a
                // second failure in the same cycle only records the event. This retry is posted on
                // its own rather than through mIntAdTask, so a later showIntAd does not remove it.
                if( !mIntFailedRetred )
                {
                    activity.getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showQQInterstitialAd(activity);
                        }
                    }, 1000 * 3);

                    mIntFailedRetred = true;
                }
            }

            @Override
            public void onADReceive() {
                MobclickAgent.onEvent(activity, "QQADShowInt");
                Log.i(TAG, "showQQInterstitialAd onADReceive:");
                // The interstitial appears only here, as soon as loading finishes.
                iad.showAsPopupWindow();
            }

            @Override
            public void onADClicked() {
                // A click destroys the ad object at once, before the event is recorded.
                iad.destory();
                MobclickAgent.onEvent(activity, "QQADClickInt");
                Log.i(TAG, "showQQInterstitialAd QQADClickInt:");
            }
        });

        // 3. 拉取广告
        iad.loadAD();
    }


    /**
     * Uses the same empty-id fallback as the other builders. It starts loading before attaching
     * the banner and clears adView first, so repeated calls leave only one banner.
     */
    private static View addQQBannerView(final Activity activity, ViewGroup adView)
    {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String appId = prefs.getString("qq_app_key", "");

        String posId = prefs.getString("qq_banner_id", "");
        if( posId.isEmpty() || appId.isEmpty() )
        {
            posId = "YOUR_QQ_BANNER_POS_ID";
            appId = "YOUR_QQ_APP_ID";
            Log.d(TAG, "getQQBannerView key not set");
        }

        BannerView bv  = new BannerView(activity, ADSize.BANNER, appId, posId);
        // Passes 30 to the SDK's refresh setting, so the banner reloads without further calls from
        // here.
        bv.setRefresh(30);
        bv.setADListener(new AbstractBannerADListener() {
            @Override
            public void onNoAD(int errorCode) {
                MobclickAgent.onEvent(activity, "QQNoAD");
                Log.i(TAG,"BannerNoAD，eCode=" + errorCode);
            }
            @Override
            public void onADReceiv() {
                MobclickAgent.onEvent(activity, "QQADShow");
                Log.i(TAG,"ONBannerReceive");
            }
        });
        bv.loadAD();

        // 设置AdView的ViewGroup容器，view为bannerView

        adView.removeAllViews();
        // The banner's width matches the container and its height wraps the banner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        adView.addView(bv, params);

        return bv;
    }



    /**
     * Makes at most one attempt per 24 hours: with the default ts of 0 the first call always
     * fetches, while a call 23 hours after the last attempt returns at once. The new timestamp is
     * staged before the request and committed at the end whatever happens, so failed attempts also
     * wait a day. The network I/O blocks the calling thread.
     */
    public static void fetchAdConfig(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        long ts = prefs.getLong("LastCheckTimestamp", 0);
        long current = System.currentTimeMillis();

        // 1000*60*60*24 is 86,400,000, which fits in an int before it is widened to long for the
        // comparison.
        if( current - ts < 1000 * 60 * 60 * 24 * 1 /* 1天 */ )
        {
            return;
        }

        // A config_url stored in prefs overrides the built-in address.
        String urlPath = prefs.getString("config_url", "https://www.adconfig.example/download/config");
        StringBuilder result = new StringBuilder();
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        Log.d(TAG,"MyAsyncTask doInBackground:");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastCheckTimestamp", current);

        try {
            URL url = new URL(urlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(60 * 1000);
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            // Any status other than 200 skips parsing, but the timestamp is still committed below.
            if (code == 200) {
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                reader = new BufferedReader(in);
                String line = reader.readLine();
                while (line != null) {
                    result.append(line);
                    line = reader.readLine();
                }

                try {
                    JSONObject jsonObj = new JSONObject(result.toString());

                    // getInt throws if ad_type is missing or not a number. That jumps to the
                    // JSONException handler and skips all later keys. The commit here also writes
                    // the staged timestamp.
                    int mAdType = jsonObj.getInt("ad_type");
                    editor.putInt("ad_type", mAdType).commit();
                    Log.d(TAG, "getSwitch:" + mAdType);

                    if (jsonObj.has("no_action_delay")) {
                        int no_action_delay = jsonObj.getInt("no_action_delay");
                        editor.putInt("no_action_delay", no_action_delay);
                    }

                    // Position ids are stored only when qq_app_key is present, so a document with
                    // ids but no app key changes no ids.
                    if( jsonObj.has("qq_app_key") )
                    {
                        String id = jsonObj.getString("qq_app_key");
                        editor.putString("qq_app_key", id);

                        if( jsonObj.has("qq_int_id") )
                        {
                            id = jsonObj.getString("qq_int_id");
                            editor.putString("qq_int_id", id);
                        }

                        if( jsonObj.has("qq_splash_id") )
                        {
                            id = jsonObj.getString("qq_splash_id");
                            editor.putString("qq_splash_id", id);
                        }

                        if( jsonObj.has("qq_banner_id") )
                        {
                            id = jsonObj.getString("qq_banner_id");
                            editor.putString("qq_banner_id", id);
                        }
                    }
                } catch (JSONException e) {
                    System.out.println("Json parse error");
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "MyAsyncTask doInBackground: fetch failed");
            }
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Runs whenever no uncaught error escaped above, including after network exceptions that
        // were swallowed. It saves the timestamp and any values staged on the editor.
        editor.commit();
    }

    /**
     * If the fixed timestamp parses and is earlier than now, this returns true without reading
     * prefs. Otherwise an ad_type of 0 blocks ads and any other value allows them; 0 is also the
     * default when fetchAdConfig never stored one.
     */
    static private boolean okToShowAd(Activity activity)
    {
        String dateString_01 = "2017-08-05 11:11:11";
        Date date_01 = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try
        {
            date_01 = sdf.parse(dateString_01);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }


        Date dNow = new Date( );
        if (date_01 == null || !date_01.before(dNow))
        {
            // Mode 0 is Context.MODE_PRIVATE, so this is the same file the other methods use.
            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
            int mAdType = prefs.getInt("ad_type", 0);
            if (mAdType == 0) {
                return false;
            }
        }

        return true;
    }
}
