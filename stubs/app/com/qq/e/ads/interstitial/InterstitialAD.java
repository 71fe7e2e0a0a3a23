// Stand-in for the GDT ad SDK's interstitial (ads are not rebuilt here): answers no ad, or with
// AdStandIn.fill receives one that shows as a red placeholder pop-up.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.qq.e.ads.AdStandIn;

public class InterstitialAD {
    private static final String TAG = "GDT";
    private final Activity mActivity;
    private AbstractInterstitialADListener mListener;
    private Dialog mPopup;

    public InterstitialAD(Activity activity, String appId, String posId) {
        mActivity = activity;
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        Log.i(TAG, "InterstitialAD load");
        AdStandIn.later(() -> {
            if (AdStandIn.fill) {
                mListener.onADReceive();
            } else {
                mListener.onNoAD(AdStandIn.NO_AD);
            }
        }, 0);
    }

    public void showAsPopupWindow() {
        mPopup = new Dialog(mActivity);
        mPopup.setContentView(AdStandIn.placeholder(mActivity, 0xFFB02030, () -> mListener.onADClicked()));
        mPopup.show();
    }

    public void destory() {
        Log.i(TAG, "InterstitialAD destroyed");
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }
}
