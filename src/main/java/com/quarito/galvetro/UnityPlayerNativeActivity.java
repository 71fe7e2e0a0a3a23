/*
 * Hosts a Unity player inside a NativeActivity. It first shows a portrait splash screen with a
 * splash ad, then switches to landscape with a banner ad. onCreate stacks a splash image and a
 * full-size ad container in one FrameLayout. The player is inserted once the OBB expansion file
 * exists, either at once or after an AsyncTask copies it from the assets. Lifecycle and input
 * callbacks reach the player only after it exists, and mOnResume and mHasFocus let a late player
 * catch up. Each resume schedules an interstitial ad through mHandler ten seconds later.
 */
package com.quarito.galvetro;

import android.app.NativeActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvetro.AdInstance;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UnityPlayerNativeActivity extends NativeActivity{
	/**
	 * Stays null until addContentview runs, which may be after an extraction task, so every
	 * forwarding method checks it first.
	 */
	protected UnityPlayer mUnityPlayer;           // Unity Player
	/**
	 * True between onResume and onPause, so addContentview can resume a player created after
	 * onResume already ran.
	 */
	private boolean mOnResume;
    /**
     * Last window focus value, replayed to a player created after the focus change arrived.
     */
    private boolean mHasFocus;
    
    /**
     * Any message shows an interstitial; only what 0 is ever sent or removed.
     */
    private Handler mHandler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) {
			 AdInstance.showIntAd(UnityPlayerNativeActivity.this);
		}	
    };
	

    @Override protected void onCreate(Bundle savedInstanceState)
    {
    	// Window features must be requested before any content is set, so this precedes
    	// super.onCreate and setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Passing null detaches the NativeActivity's own surface callbacks, leaving the window to
        // the views added below.
        getWindow().takeSurface(null);                                  
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);          
        getWindow().setFormat(PixelFormat.RGB_565);
        
        MobclickAgent.setDebugMode(false);     
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setScenarioType(this,MobclickAgent.EScenarioType.E_UM_NORMAL);
        
        // Portrait holds only while the splash shows; splashEnd switches to sensor landscape.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTimestamp();
        mParentLayout = new FrameLayout(this);
        mBannerLayout = new FrameLayout(this); 
        
        Bitmap splashBit = getImageFromAssetsFile("splash1.png");
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(splashBit);
		//设置位置
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		//显示整个图片
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(metrics.widthPixels / 2 , metrics.widthPixels / 4 );
        params.gravity = Gravity.CENTER;
        mParentLayout.addView(imageView, 0, params);
        mParentLayout.setBackgroundColor(0xFF000102);
               
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
        // Full-size container handed to AdInstance for the splash ad, drawn above the image.
        mSplashLayout = new RelativeLayout(this);
        mParentLayout.addView(mSplashLayout, param);
        
        setContentView(mParentLayout);
        // Started before the ad request, so any OBB extraction runs while the splash is on screen.
        startNativePlayer();
        
        // A false result means no splash ad, so the splash ends here rather than waiting for a
        // callback.
        boolean ret = AdInstance.showSplashAd(this, mSplashLayout,mCallback);
        if(!ret){
        	splashEnd();
        }
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        if (mUnityPlayer != null)
            mUnityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mOnResume = false;
        // The interstitial message is dropped; onResume sends it again.
        mHandler.removeMessages(0);
        if(mUnityPlayer != null ) mUnityPlayer.pause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mOnResume = true;
        if (mUnityPlayer != null)
            mUnityPlayer.resume();
        Log.e("LBLog","onResume");
        // Removing first keeps one pending interstitial, and each resume restarts the ten-second
        // (10 * 1000 ms) countdown.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 10 * 1000);
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null)
            mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        if(mUnityPlayer != null ) mUnityPlayer.windowFocusChanged(hasFocus);
        Log.e("LBLog","onWindowFocusChanged");
    }

  	private boolean mFailedRetry = false;
	AdInstance.AdCallback mCallback = new AdInstance.AdCallback() {
		@Override
		public void onAdShow() {

		}

		@Override
		public void onAdDismissed() {
			splashEnd();
		}

		@Override
		public void onAdFailed() {
			// The first failure retries with the same container and callback; a second failure
			// ends the splash.
			if (!mFailedRetry) {
				mFailedRetry = true;
				AdInstance.showSplashAd(UnityPlayerNativeActivity.this,
						mSplashLayout, mCallback);
			} else {
				splashEnd();
			}
		}

		@Override
		public void onAdClicked() {
		}
	};
  
  	RelativeLayout mSplashLayout = null;
	FrameLayout mParentLayout = null;
	FrameLayout mBannerLayout = null;

	private void splashEnd() {
		Log.e("LBLog", "splashEnd");
		// Leaves the portrait lock set in onCreate for sensor-driven landscape.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		mParentLayout.removeView(mSplashLayout);
		// The banner is added one second after the splash container is removed.
		mParentLayout.postDelayed(new Runnable() {			
			@Override
			public void run() {
				 DisplayMetrics metrics = getResources().getDisplayMetrics();			        
				// Caps the banner at 300 dp: density 3.0 gives 900 px, kept on a 1080-pixel width
				// but cut to 800 on an 800-pixel width.
				int width = metrics.density * 300.0F > metrics.widthPixels ? metrics.widthPixels : (int) (metrics.density * 300.0F);
		        // show Banner 
		        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
		        // Anchored to the bottom-right corner over the game view.
		        param.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		        mParentLayout.addView(mBannerLayout, param);
		        AdInstance.addBannerView(UnityPlayerNativeActivity.this, mBannerLayout); 
			}
		}, 1000);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ACTION_MULTIPLE events would otherwise go to onKeyMultiple, which isn't overridden, so
		// they are injected here.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE && mUnityPlayer != null)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mUnityPlayer == null)
			return super.onKeyUp(keyCode, event);
		// The player's result is returned as whether the key was handled.
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mUnityPlayer == null)
			return super.onKeyDown(keyCode, event);
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mUnityPlayer == null)
			return super.onTouchEvent(event);
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (mUnityPlayer == null)
			return super.onGenericMotionEvent(event);
		return mUnityPlayer.injectEvent(event);
	}
  	
	// Starts Unity right away if the OBB is already in place, otherwise extracts it from the assets first.
	private void startNativePlayer() {		    
		String packageName = this.getPackageName();
		  // Stays 0 if the lookup throws, giving a name such as main.0.com.quarito.galvetro.obb.
		  int  versionCode = 0;
		  try {
			  versionCode = this.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		  } catch (Exception e) {
		  }  
		  File storageDir = Environment.getExternalStorageDirectory();
		  // Expected location is Android/obb/<package> under external storage, the same path
		  // extractMainObb builds.
		  File obbDir = new File(storageDir.toString() +  "/Android/obb/"  + packageName);
		  if(!obbDir.exists())
		     obbDir.mkdir();
		  // Version 5 of this package gives main.5.com.quarito.galvetro.obb; a new version code
		  // means a new file name and a fresh extraction.
		  File obbFile = new File(obbDir,"main."+versionCode+"."+packageName+".obb");
		if (obbFile.exists()) {
			addContentview();
		}else{
			doExtractTask();
		}
	    	     	
	}
	
	// Stores the time of the first launch once.
	private  void setTimestamp() {
		SharedPreferences prefs = this.getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		// "daynum" holds the stored timestamp text; the empty default marks a first launch.
		String  dayNum = prefs.getString("daynum", "");
		if (dayNum.isEmpty()) {			
			// Month/day/year with 24-hour time, in the default locale.
			SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			// commit writes synchronously, so the value is on disk before onCreate continues.
			prefs.edit().putString("daynum", sf.format(new Date())).commit();
		}
	}
	
	
	
	
	 // 此处为android 资源文件夹下的图片名
	private Bitmap getImageFromAssetsFile(String fileName) {
		// Stays null if the asset can't be opened; the ImageView then shows nothing.
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
	
	   ExtractTask mTask = null;
	   
	   
	private void doExtractTask() {
		// The null check allows one extraction task per activity instance.
		if (mTask == null) {
			mTask = new ExtractTask();
			mTask.execute(this);
		}
	}

	    public class ExtractTask extends AsyncTask<Context, Void, Void> {
	    	@Override
			protected Void doInBackground(Context... params) {
				Log.i("LBLog", "ExtractTask begin");
				extractMainObb(params[0]);
				AdInstance.fetchAdConfig(UnityPlayerNativeActivity.this);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				Log.i("LBLog", "ExtractTask finish");
				addContentview();
			}
		}	   
	   	private  void addContentview() {			
			// The null check makes repeated calls harmless.
			if (mUnityPlayer == null) {
			    mUnityPlayer = new UnityPlayer(this);
		    	// The status bar is hidden unless the player's settings store false under
		    	// "hide_status_bar".
		    	if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
		    		this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		    	ViewGroup.LayoutParams playerParams= new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		    	// Index 1 puts the player above the splash image but below the splash container or
		    	// banner, which come after it.
		    	mParentLayout.addView(mUnityPlayer, 1,playerParams);
		    	mUnityPlayer.requestFocus();
		        // If onResume ran before the player existed, this replays the resume and focus it
		        // missed.
		        if (mOnResume) {
		        	mUnityPlayer.resume();
		            mUnityPlayer.windowFocusChanged(mHasFocus);
		        }
			   Log.e("LBLog","addNativePlayer");			
			}		
	}
   
	   /**
	    * Static and driven only by the context, so it can run on the background thread; it returns
	    * early if the file is already present.
	    */
	   private static void extractMainObb(Context context) {
			try {
				String packageName =context.getPackageName();
				int versionCode  = context.getPackageManager().getPackageInfo(packageName,0).versionCode;
				File storageDir = Environment.getExternalStorageDirectory();
				File obbDir = new File(storageDir.toString() + "/Android/obb/"
						+ packageName);
				if (!obbDir.exists())
					obbDir.mkdir();
				File obbFile = new File(obbDir, "main." + versionCode + "."
						+ packageName + ".obb");

				if (obbFile.exists()) {
					return;
				}
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					is = context.getAssets().open("main.obb");
					fos = new FileOutputStream(obbFile);
					byte[] buf = new byte[1024];
					int len = -1;
					// Copies in 1 KB chunks until read returns -1 at the end of the asset.
					while ((len = is.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A partial copy is removed, so the next launch extracts it again.
					obbFile.delete();
				} finally {
					// Both streams are closed on success or failure; errors while closing are
					// ignored.
					try {
						if (is != null)
							is.close();
						if (fos != null)
							fos.close();
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
  
}
