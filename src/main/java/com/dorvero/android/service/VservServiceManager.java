/*
 * Wraps the launch of UnityPlayerNativeActivity with interstitial ads from VmaxAdView: one ad
 * while starting and one when the user comes back to leave. onCreate fills vservConfigBundle with
 * fixed string settings and turns them into flags. onResume then reaches myOnResume, either
 * directly or through a network dialog. myOnResume uses currentInstance (START or END) and a set
 * of boolean flags to choose between these steps: showing a loading screen, caching or showing an
 * ad, launching the game activity, showing a thank-you screen, or finishing. Callbacks of the
 * listener built in adListenerInitialization update the same flags and call myOnResume again, so
 * lifecycle methods and ad callbacks drive one shared state machine. shouldCallAd gates each ad on
 * a persisted countdown, an optional preference flag checked by shouldBlockAds, and the operator
 * prefixes in shouldExcludeMcc.
 */
package com.dorvero.android.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prime31.UnityPlayerNativeActivity;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxAdListener;

import java.util.concurrent.TimeUnit;

public class VservServiceManager extends Activity
{
	private static final String TAG_VSERV_LAUNCH_AND_EXIT_ADS = "117";
	private TextView loadingText;
	private TextView thankYouMsg;
	private static final String TAG_STATUS = "status", TAG_AD_POSITION = "adposition", TAG_INFO = "info";

	/**
	 * Layout params that fill the parent, rebuilt each time loadWaitingScreen or
	 * loadThankYouScreen builds a screen.
	 */
	private RelativeLayout.LayoutParams vmaxrlp;
	private static final String START = "start", END = "end";
	/**
	 * Root of the current loading or thank-you screen; it stays null until one of those methods
	 * runs, and it is emptied before the start ad is shown.
	 */
	private RelativeLayout vmaxRelativeLayout;
	/**
	 * Both mContext and context hold this activity; context is set in onCreate before myOnCreate,
	 * and mContext is set only after the bundle is filled.
	 */
	private Context mContext;
	private Context context;
	/**
	 * Ad view for the start phase; a new one is built on each start request.
	 */
	private VmaxAdView adObject_start;
	/**
	 * Ad view for the exit phase, cached while the game activity runs and shown on return; finish
	 * clears it once the exit ad has been shown.
	 */
	private VmaxAdView adObject_end;
	public Bundle vservConfigBundle;
	public boolean vmax;
	/**
	 * Parsed from the bundle in initVservServices; with both false, ads run at start and at exit.
	 */
	public boolean showAdOnlyAtStart = false, showAdOnlyAtExit = false;
	int askMeLaterCount = 0;
	boolean userAskMeLater = false;
	boolean userAccepted = false;
	private VmaxAdListener mAdListener;
	/**
	 * True when vmax is on and the mode is not start-only; if false, the path without a start ad
	 * finishes this activity before it launches the game.
	 */
	private boolean keepInstanceAlive = false;
	/**
	 * START until the game activity is launched or the activity is restored from saved state, then
	 * END; it picks which ad object, bundle keys and branches apply.
	 */
	private String currentInstance = START;

	/**
	 * Set once the start ad has loaded, been dismissed or failed, so later resumes stop requesting
	 * it.
	 */
	private boolean isStartAdShown = false;
	/**
	 * Set once the exit ad has loaded or failed to cache, which stops myOnResume from showing it
	 * again.
	 */
	private boolean isExitAdShown = false;
	private String vmaxLoadingText = "Loading...";
	private String vmaxThankyouText = "Thank you!";

	/**
	 * True when onCreate received a saved state, which sends the flow straight to the END phase.
	 */
	private boolean wasActivityKilledBySystem = false;

	/**
	 * Vmax
	 */
	private boolean ad_cached = false;
	/**
	 * True while the exit ad is being cached; myOnResume then waits on a loading screen instead of
	 * finishing.
	 */
	private boolean isCaching_in_progress = false;
	/**
	 * True from the start-ad request until it loads or fails; it keeps repeated onResume calls
	 * from building a second request.
	 */
	private boolean isLoading_in_progress = false;
	/**
	 * Set when the user returns before the exit ad is cached, so the cache callbacks run
	 * myOnResume again.
	 */
	private boolean showAdOnceCached = false;
	/**
	 * True while an ad is on screen; onPause and onKeyDown forward to the ad view only then.
	 */
	private boolean isAdLoaded = false;
	/**
	 * Makes willDismissOverlay continue the flow once per dismissal; it is reset only when the
	 * exit ad finishes caching.
	 */
	private boolean isAdDismissed = false;
	/**
	 * Set while the user has left to interact with an ad or the activity paused over it; the next
	 * myOnResume resumes the ad view instead of starting a new step.
	 */
	private boolean isAd_in_Background = false;
	private boolean isPause = false;
	/**
	 * Time of the start-ad request, used to keep the loading screen up for at least four seconds.
	 */
	public long beginTime = 0L;
	/**
	 * Whole seconds still to wait before showing the start ad, read by the delay thread in
	 * adViewDidCacheAd.
	 */
	public long waitdiff = 0L;

	public static void showLog(final String logStr)
	{
		Log.d("vserv", logStr);
	}

	/**
	 * Pauses only the ad view of the current phase and only while an ad is loaded, marking it as
	 * in the background so myOnResume later resumes it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		isPause = true;

		/**
		 * Vmax
		 */
		if (vmax)
		{
			if (isAdLoaded)
			{
				isAd_in_Background = true;

				if (currentInstance.equals(START))
				{
					if (adObject_start != null)
						adObject_start.onPause();
				}
				else
				{
					if (adObject_end != null)
						adObject_end.onPause();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		isPause = false;

		/** 
		 * This condition checks whether internet is there or not
		 * in case the user wants to display mandatory view 
		 **/
		if (currentInstance.equals(START) && Boolean.parseBoolean(vservConfigBundle.getString("viewMandatory")) && vmax && !showAdOnlyAtExit && !isStartAdShown && !(isNetworkConnected()))
		{
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setMessage("Data Connection Unavailable");

			alertDialogBuilder.setCancelable(false);

			alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int id)
				{
					dialog.dismiss();
					// Retry checks again and shows the same builder when still offline, so the
					// dialog repeats until a connection appears or Close finishes the activity.
					if (isNetworkConnected())
					{
						myOnResume();
					}
					else
					{
						alertDialogBuilder.show();
					}
				}
			});
			alertDialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int id)
				{
					dialog.dismiss();
					finish();
				}
			});

			alertDialogBuilder.show();
		}
		else
		{
			myOnResume();
		}

	}

	/**
	 * Builds a full-screen layout with centred blinking text; any exception, such as a missing
	 * "vmax_blink" resource whose id of 0 makes loadAnimation throw, is swallowed and leaves the
	 * current screen unchanged.
	 */
	private void loadWaitingScreen()
	{
		try
		{
			showLog("wrapper: loadWaitingScreen ");
			loadingText = new TextView(context);
			loadingText.setText(vmaxLoadingText);

			int animBlinkId = context.getResources().getIdentifier("vmax_blink", "drawable", context.getPackageName());

			Animation animBlink = AnimationUtils.loadAnimation(getApplicationContext(), animBlinkId);
			if (isTablet(context))
			{
				// The one-argument setTextSize also uses sp, so tablets get 32sp and other devices
				// 22sp.
				loadingText.setTextSize(32);
			}
			else
			{
				loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			}
			loadingText.startAnimation(animBlink);

			vmaxRelativeLayout = new RelativeLayout(this);
			vmaxrlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingText.setLayoutParams(params);
			vmaxRelativeLayout.addView(loadingText);
			setContentView(vmaxRelativeLayout, vmaxrlp);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Compares the screen-size bits of screenLayout, so both large and xlarge layouts count as
	 * tablets.
	 */
	public boolean isTablet(final Context context)
	{
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Zero or negative values are returned as-is, cast to int; others are scaled by the system
	 * display density and rounded, e.g. 10dp at density 1.5 gives 15px.
	 */
	public static int convertDpToPixel(final float dp)
	{
		if (dp <= 0)
		{
			return (int) dp;
		}

		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}

	/**
	 * Shows the thank-you text in the same layout style as the loading screen, then a background
	 * thread waits 2000 ms and finishes the activity.
	 */
	private void loadThankYouScreen()
	{
		try
		{
			showLog("wrapper: loadThankYouScreen ");
			thankYouMsg = new TextView(context);
			thankYouMsg.setText(vmaxThankyouText);
			if (isTablet(context))
			{
				thankYouMsg.setTextSize(32);
			}
			else
			{
				thankYouMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			}

			vmaxRelativeLayout = new RelativeLayout(this);
			vmaxrlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			thankYouMsg.setLayoutParams(params);
			vmaxRelativeLayout.addView(thankYouMsg);
			setContentView(vmaxRelativeLayout, vmaxrlp);

			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						sleep(2000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					finish();
				}
			}.start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The central step that every resume, retry and ad callback funnels into; its branch depends
	 * on currentInstance and the ad flags, so the order of the checks decides priority.
	 */
	private void myOnResume()
	{   
		showLog("inside my on Resume");
		if (currentInstance.equals(START))
		{
			// First pass with a start ad due: show the loading screen, note the request time, and
			// start caching; adViewDidCacheAd shows the ad once it is ready.
			if (vmax && !showAdOnlyAtExit && !isStartAdShown && shouldCallAd() && !isLoading_in_progress)
			{
				loadWaitingScreen();
				beginTime = System.currentTimeMillis();
				showLog("wrapper:calling start ad");
				adListenerInitialization();
				adObject_start = new VmaxAdView(this, vservConfigBundle.getString("adspotId"), VmaxAdView.UX_INTERSTITIAL);
				adObject_start.setAdListener(mAdListener);
				// Only the exact strings "landscape" and "portrait" force an orientation; any
				// other value caches with the library's default.
				if (vservConfigBundle.getString("screenOrientation_start").equals("landscape"))
				{
					adObject_start.cacheAdWithOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else if (vservConfigBundle.getString("screenOrientation_start").equals("portrait"))
				{
					adObject_start.cacheAdWithOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else
				{
					adObject_start.cacheAd();
				}
				isLoading_in_progress = true;
			}
			else if (vmax && showAdOnlyAtExit && !isStartAdShown && !isLoading_in_progress)
			{
				// Switched before shouldCallAd so that the _end count, block and operator keys are
				// the ones read.
				currentInstance = END;

				showLog("wrapper:calling end ad");
				if (shouldCallAd())
				{
					adListenerInitialization();
					adObject_end = new VmaxAdView(this, vservConfigBundle.getString("adspotId_end"), VmaxAdView.UX_INTERSTITIAL);
					adObject_end.setAdListener(mAdListener);

					if (vservConfigBundle.getString("screenOrientation_end").equals("landscape"))
					{
						adObject_end.cacheAdWithOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					else if (vservConfigBundle.getString("screenOrientation_end").equals("portrait"))
					{
						adObject_end.cacheAdWithOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					else
					{
						adObject_end.cacheAd();
					}
					isCaching_in_progress = true;
				}
				startDeveloperActivity();
			}
			/**
			 * To handle case when ad is in background 
			 */
			else if (vmax && isAd_in_Background)
			{
				if (adObject_start != null)
					adObject_start.onResume();
			}
			else if (!isLoading_in_progress)
			{
				currentInstance = END;

				showLog("else start dev act");
				if (!keepInstanceAlive)
				{
					showLog("else start dev act keepInstanceAlive");
					finish();
				}

				// Only when neither only-mode is set; in exit-only mode the earlier branch already
				// cached the exit ad.
				if (vmax && !showAdOnlyAtStart && !showAdOnlyAtExit && !isExitAdShown && shouldCallAd())
				{
					adListenerInitialization();
					adObject_end = new VmaxAdView(this, vservConfigBundle.getString("adspotId_end"), VmaxAdView.UX_INTERSTITIAL);
					adObject_end.setAdListener(mAdListener);

					if (adObject_end != null)
					{
						if (vservConfigBundle.getString("screenOrientation_end").equals("landscape"))
						{
							adObject_end.cacheAdWithOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						else if (vservConfigBundle.getString("screenOrientation_end").equals("portrait"))
						{
							adObject_end.cacheAdWithOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						else
						{
							adObject_end.cacheAd();
						}
						isCaching_in_progress = true;
					}
				}
				startDeveloperActivity();
			}
		}
		else if (currentInstance.equals(END))
		{
			showLog("myOnResume show end ins");
			// The exit ad is ready and not yet shown, so show it now.
			if (vmax && !showAdOnlyAtStart && !isExitAdShown && ad_cached)
			{
				showLog("myOnResume show cached ad 1");
				if (adObject_end != null)
				{
					adObject_end.showAd();
				}
			}
			else if (vmax && isCaching_in_progress)
			{
				loadWaitingScreen();
				showAdOnceCached = true;
			}
			/**
			 * To handle case when ad is in background 
			 */
			else if (vmax && isAd_in_Background)
			{
				if (adObject_end != null)
					adObject_end.onResume();
			}
			else if (ad_cached)
			{
				showLog("myOnResume show end ins 1");
				loadThankYouScreen();
			}
			else
			{
				showLog("myOnResume show end ins 2");
				finish();
			}
		}
	}
	
	/**
	 * After the base finish, the ad view references are dropped only in the END phase and only
	 * once the exit ad was shown.
	 */
	@Override
	public void finish()
	{
		super.finish();
		showLog("finish called wasActivityKilledBySystem= "+ wasActivityKilledBySystem);
		if (currentInstance.equals(END))
		{
			if (vmax && isExitAdShown)
			{
				showLog("finish called vserv objects killed= ");
				adObject_end = null;
				adObject_start = null;
			
			}
		}
	}

	/**
	 * Starts the game activity with a plain explicit intent; this activity stays below it unless
	 * it has been finished.
	 */
	private void startDeveloperActivity()
	{
		final Intent appIntent = new Intent(mContext, UnityPlayerNativeActivity.class);
		mContext.startActivity(appIntent);
	}

	/**
	 * A non-null saved state means the system re-created this activity, and the flow then resumes
	 * in the END phase.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = this;
		if (savedInstanceState != null){
			wasActivityKilledBySystem = true;
		}
		myOnCreate();
	}

	/**
	 * Fills the config bundle with fixed strings that initVservServices, shouldCallAd,
	 * shouldBlockAds, shouldExcludeMcc and myOnResume read back; any exception is swallowed.
	 */
	private void myOnCreate()
	{
		try
		{
			if (wasActivityKilledBySystem){
				currentInstance = END;
			}

			vservConfigBundle = new Bundle();

			vservConfigBundle.putString("serviceVersions", "VS_BB_A-AN-3.4.0");
			vservConfigBundle.putString("launcherActivityName", "com/prime31/UnityPlayerNativeActivity");
			vservConfigBundle.putString("original_permissions", "READ_PHONE_STATE|WRITE_EXTERNAL_STORAGE|INTERNET|BILLING|WAKE_LOCK|READ_EXTERNAL_STORAGE");
			vservConfigBundle.putString("gui_version", "2.8.2");
			vservConfigBundle.putString("vmax", "true");
			vservConfigBundle.putString("showAdOnlyAtStart", "false");
			vservConfigBundle.putString("showAdOnlyAtExit", "false");
			vservConfigBundle.putString("adspotId", "<adspotId_start>");
			vservConfigBundle.putString("adspotId_end", "<adspotId_end>");
			vservConfigBundle.putString("viewMandatory", "false");
			// Seed for the persisted countdown in shouldCallAd; "0" lets ads run from the first
			// launch.
			vservConfigBundle.putString("startAfterCount_start", "0");
			vservConfigBundle.putString("startAfterCount_end", "0");

			// With "false", shouldBlockAds is skipped and only the operator check can stop an ad.
			vservConfigBundle.putString("blockAds_start", "false");
			vservConfigBundle.putString("blockAds_end", "false");
			vservConfigBundle.putString("blockAdsMode_start", "No");
			vservConfigBundle.putString("blockAdsMode_end", "No");

			// Preference file, flag key, type and comparison value that shouldBlockAds uses for
			// each phase.
			vservConfigBundle.putString("preferenceName_start", "showAds");
			vservConfigBundle.putString("preferenceName_end", "showAds");
			vservConfigBundle.putString("flagName_start", "stopPreAd");
			vservConfigBundle.putString("flagName_end", "stopPostAd");
			vservConfigBundle.putString("flagDataType_start", "boolean");
			vservConfigBundle.putString("flagDataType_end", "boolean");
			vservConfigBundle.putString("flagValueToCompare_start", "true");
			vservConfigBundle.putString("flagValueToCompare_end", "true");
			vservConfigBundle.putString("showAdsOnNoFlags_start", "true");
			vservConfigBundle.putString("showAdsOnNoFlags_end", "true");

			// An empty list makes shouldExcludeMcc return false without querying the telephony
			// service.
			vservConfigBundle.putString("mccExclusionList_start", "");
			vservConfigBundle.putString("mccExclusionList_end", "");
			
			vservConfigBundle.putString("screenOrientation_start", "<screenOrientation_start>");
			vservConfigBundle.putString("screenOrientation_end", "<screenOrientation_end>");

			// These override the field defaults through initVservServices.
			vservConfigBundle.putString("loadingText", "Loading...");
			vservConfigBundle.putString("thankYouMsg", "Thank You!");
			
			
			// Set before decideServiceFlow; isNetworkConnected, the network dialog and
			// startDeveloperActivity all use it.
			mContext = this;

			decideServiceFlow();
		}
		catch (Exception e)
		{

		}
	}

	private void decideServiceFlow()
	{
		showLog("Inside decideServiceFlow ");
		initVservServices();
	}

	/**
	 * vmax is only ever set to true here, so any other bundle value leaves the default false and
	 * disables every ad branch.
	 */
	private void initVservServices()
	{
		showLog("inside initVservServices");

		if (Boolean.parseBoolean(vservConfigBundle.getString("vmax")))
		{
			vmax = Boolean.parseBoolean(vservConfigBundle.getString("vmax"));
		}

		if (vservConfigBundle.containsKey("loadingText"))
		{
			vmaxLoadingText = vservConfigBundle.getString("loadingText");
		}
		if (vservConfigBundle.containsKey("thankYouMsg"))
		{
			vmaxThankyouText = vservConfigBundle.getString("thankYouMsg");
		}
		// A missing key parses as false, because Boolean.parseBoolean returns false for null.
		showAdOnlyAtStart = Boolean.parseBoolean(vservConfigBundle.getString("showAdOnlyAtStart"));
		showAdOnlyAtExit = Boolean.parseBoolean(vservConfigBundle.getString("showAdOnlyAtExit"));
		// Keep this activity alive so the exit ad can be shown when the user returns from the game activity.
		if (vmax && !showAdOnlyAtStart)
		{
			keepInstanceAlive = true;
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Back is always consumed: with an ad on screen it goes to the current phase's ad view,
	 * otherwise it is dropped, so it never reaches the default handling that would close this
	 * activity.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean handled = false;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				if (vmax)
				{
					if (isAdLoaded)
					{
						if (currentInstance.equals(START))
						{
							if (adObject_start != null)
								adObject_start.onBackPressed();
						}
						else
						{
							if (adObject_end != null)
								adObject_end.onBackPressed();
						}
					}
				}
				handled = true;
			// The Back case falls through here harmlessly; any other key is not handled and goes
			// to the base class.
			default:
				break;
		}

		if (!handled)
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		showLog("calling onStart");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		showLog("Inside on Stop");
	}

	/**
	 * Decides whether the current phase's ad may be requested; a persisted countdown is checked
	 * first, then the block flag and operator checks.
	 */
	@SuppressLint("InlinedApi")
	private boolean shouldCallAd()
	{
		boolean validateCount = false;
		int startAfterCount = 0;
		int startAfterCountPreference;
		SharedPreferences preferences;
		String sharedPrefAdsCount, blockAds;
		sharedPrefAdsCount = "startAfterCount_start";
		blockAds = "blockAds_start";
		if (currentInstance.equals(END))
		{
			sharedPrefAdsCount = "startAfterCount_end";
			blockAds = "blockAds_end";
		}

		// Values with a sign or other non-digits, such as "-1", leave the count at 0.
		if (!TextUtils.isEmpty(vservConfigBundle.getString(sharedPrefAdsCount)))
		{
			if (TextUtils.isDigitsOnly(vservConfigBundle.getString(sharedPrefAdsCount)))
			{
				startAfterCount = Integer.parseInt(vservConfigBundle.getString(sharedPrefAdsCount));
			}
		}

		// Multi-process mode is requested from API 11 on so the stored count is read fresh; older
		// versions fall back to private mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    preferences = getSharedPreferences("wrapper_vserv_startAfterCount", Context.MODE_MULTI_PROCESS);
		    
		} else {
			preferences = getSharedPreferences("wrapper_vserv_startAfterCount", Context.MODE_PRIVATE);
		    
		}
		

		// The bundle value is only the default for the first read; later runs use the stored
		// count, e.g. a seed of "2" gives false, false, then a real check on the third call.
		startAfterCountPreference = preferences.getInt(sharedPrefAdsCount, startAfterCount);
		if (startAfterCountPreference > 0)
		{
			// Stores the decremented count synchronously with commit and skips the ad for this
			// run.
			preferences.edit().putInt(sharedPrefAdsCount, startAfterCountPreference - 1).commit();
			validateCount = false;
		}
		else
		{
			// With blocking enabled, the ad is allowed only if no block flag matches and the
			// operator is not excluded.
			if (Boolean.parseBoolean(vservConfigBundle.getString(blockAds)))
			{
				if (!shouldBlockAds())
				{
					if (!shouldExcludeMcc())
					{
						validateCount = true;
					}
				}
				else
				{
					validateCount = false;
				}
			}
			else
			{
				if (!shouldExcludeMcc())
				{
					validateCount = true;
				}
			}

		}

		return validateCount;
	}

	/**
	 * Opens the phase's preference file and blocks the ad when the stored flag equals
	 * flagValueToCompare under the declared type, e.g. stopPreAd stored as true against "true".
	 */
	@SuppressLint("InlinedApi")
	private boolean shouldBlockAds()
	{
		boolean shouldBlockAds = false;
		String sharedPreference_adFlag = null, sharedPreference_name = null, sharedPreference_type = null, sharedPreference_key_value = null, ads_allowed_on_flag_absent = null;

		if (currentInstance.equals(START))
		{
			sharedPreference_name = vservConfigBundle.getString("preferenceName_start");
			sharedPreference_adFlag = vservConfigBundle.getString("flagName_start");
			sharedPreference_type = vservConfigBundle.getString("flagDataType_start");
			sharedPreference_key_value = vservConfigBundle.getString("flagValueToCompare_start");
			ads_allowed_on_flag_absent = vservConfigBundle.getString("showAdsOnNoFlags_start");
		}
		else
		{
			sharedPreference_name = vservConfigBundle.getString("preferenceName_end");
			sharedPreference_adFlag = vservConfigBundle.getString("flagName_end");
			sharedPreference_type = vservConfigBundle.getString("flagDataType_end");
			sharedPreference_key_value = vservConfigBundle.getString("flagValueToCompare_end");
			ads_allowed_on_flag_absent = vservConfigBundle.getString("showAdsOnNoFlags_end");
		}
		SharedPreferences prefgame;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			prefgame = getSharedPreferences(sharedPreference_name, Context.MODE_MULTI_PROCESS);
		    
		} else {
			prefgame = getSharedPreferences(sharedPreference_name, Context.MODE_PRIVATE);
		    
		}
		if (prefgame.contains(sharedPreference_adFlag))
		{
			// Type names match case-insensitively; an unknown type never blocks.
			if (sharedPreference_type.equalsIgnoreCase("boolean"))
			{
				boolean app_value = Boolean.parseBoolean(sharedPreference_key_value);
				boolean sp_value = prefgame.getBoolean(sharedPreference_adFlag, false);
				if (sp_value == app_value)
				{
					shouldBlockAds = true;
				}
			}
			else if (sharedPreference_type.equalsIgnoreCase("int"))
			{
				int app_value = Integer.parseInt(sharedPreference_key_value);
				int sp_value = prefgame.getInt(sharedPreference_adFlag, 0);
				if (sp_value == app_value)
				{
					shouldBlockAds = true;
				}
			}
			else if (sharedPreference_type.equalsIgnoreCase("String"))
			{
				String app_value = sharedPreference_key_value;
				String sp_value = prefgame.getString(sharedPreference_adFlag, "");
				// For strings, an empty stored value never blocks, even if the comparison value is
				// empty.
				if (sp_value.length() > 0 && sp_value.equals(app_value))
				{
					shouldBlockAds = true;
				}
			}
			else if (sharedPreference_type.equalsIgnoreCase("float"))
			{
				float app_value = Float.parseFloat(sharedPreference_key_value);
				float sp_value = prefgame.getFloat(sharedPreference_adFlag, 0);
				if (sp_value == app_value)
				{
					shouldBlockAds = true;
				}
			}
			else if (sharedPreference_type.equalsIgnoreCase("long"))
			{
				long app_value = Long.parseLong(sharedPreference_key_value);
				long sp_value = prefgame.getLong(sharedPreference_adFlag, 0);
				if (sp_value == app_value)
					shouldBlockAds = true;
			}
		}
		else
		{
			// With the flag absent, the ad is blocked only when showAdsOnNoFlags is not "true".
			if (!Boolean.parseBoolean(ads_allowed_on_flag_absent))
			{
				shouldBlockAds = true;
			}
		}
		return shouldBlockAds;
	}

	/**
	 * Returns true when the network operator code (MCC followed by MNC) equals or starts with any
	 * comma-separated entry, e.g. "123" matches "12345"; an empty operator code or any exception
	 * counts as not excluded.
	 */
	private boolean shouldExcludeMcc()
	{
		try
		{
			String mccExclusionKey = "mccExclusionList_start";
			if (currentInstance.equals(END))
			{
				mccExclusionKey = "mccExclusionList_end";
			}

			String mccExclusionList = vservConfigBundle.getString(mccExclusionKey);
			if (!TextUtils.isEmpty(mccExclusionList))
			{
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = telephonyManager.getNetworkOperator();
				if (!TextUtils.isEmpty(networkOperator))
				{
					// An empty entry in the middle of the list, as in "123,,456", matches any
					// operator code, because every string starts with "".
					String allMccs[] = mccExclusionList.split("\\,");
					for (int i = 0; i < allMccs.length; i++)
					{
						if ((networkOperator.equals(allMccs[i])) || (networkOperator.startsWith(allMccs[i])))
						{
							return true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{

		}
		return false;
	}

	/**
	 * Reports offline unless the package holds both INTERNET and ACCESS_NETWORK_STATE and there is
	 * a connected active network.
	 */
	private boolean isNetworkConnected()
	{
		PackageManager pm = mContext.getPackageManager();
		if (((pm.checkPermission(android.Manifest.permission.INTERNET, getPackageName())) == PackageManager.PERMISSION_GRANTED) && ((pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, getPackageName())) == PackageManager.PERMISSION_GRANTED))
		{
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null)
				return ni.isConnected();
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * XORs each character with the key character at the same index modulo the key length, so
	 * applying it twice with the same key restores the input; null data gives null, and non-empty
	 * data needs a non-empty key.
	 */
	private String xOrString(String data, String key)
	{
		if (data != null)
		{
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < data.length(); i++)
			{
				buff.append((char) ((data.charAt(i)) ^ (key.charAt(i % key.length()))));
			}
			return buff.toString();
		}
		return null;
	}

	/**
	 * Replaces mAdListener before each new ad view; its callbacks read currentInstance when they
	 * fire, not when the listener was built.
	 */
	private void adListenerInitialization()
	{
		mAdListener = new VmaxAdListener()
		{
			@Override
			public void didInteractWithAd(VmaxAdView adView)
			{
				isAd_in_Background = true;

			}

			@Override
			public void adViewDidLoadAd(VmaxAdView adView)
			{
				if (currentInstance.equals(START))
				{
					isStartAdShown = true;
					isLoading_in_progress = false;
				}
				else if (vmax)
				{
					isExitAdShown = true;
				}
				isAdLoaded = true;
			}

			@Override
			public void willPresentOverlay(VmaxAdView adView)
			{

			}

			// Clears the loading screen in the start phase, then continues the flow only if the
			// activity is in the foreground; otherwise onResume continues it later.
			@Override
			public void willDismissOverlay(VmaxAdView adView)
			{
				isAd_in_Background = false;
				isAdLoaded = false;

				if (currentInstance.equals(START))
				{
					vmaxRelativeLayout.removeAllViews();
					setContentView(vmaxRelativeLayout);
					isStartAdShown = true;
				}
				
				// Continue the flow only while in the foreground and only once per dismissal
				if(!isPause){
					// After a start-ad dismissal, isAdDismissed stays true until the exit ad
					// caches, so a later dismissal re-enters myOnResume only once that has
					// happened.
					if(!isAdDismissed){
						isAdDismissed = true;
						// In the start phase this lands in the branch that switches to END and
						// launches the game; in the end phase it reaches the thank-you screen.
						myOnResume();
					}
				}
			}

			// Start ad: shown no sooner than four whole seconds after the request. Exit ad: marked
			// ready for the next return.
			@Override
			public void adViewDidCacheAd(VmaxAdView adView)
			{
				if (currentInstance.equals(START))
				{
					if (adObject_start != null)
					{
						long endTime = System.currentTimeMillis();
						long diff = endTime - beginTime;

						// toSeconds truncates, e.g. caching after 1500 ms gives 1 second, a
						// waitdiff of 3, and the ad shows about 4500 ms after the request.
						if (TimeUnit.MILLISECONDS.toSeconds(diff) < 4)
						{
							try
							{
								waitdiff = 4 - TimeUnit.MILLISECONDS.toSeconds(diff);

								new Thread()
								{
									@Override
									public void run()
									{
										try
										{
											sleep(waitdiff*1000);
										}
										catch (InterruptedException e)
										{
											e.printStackTrace();
										}
								      // The delay runs on a worker thread, so showAd is posted
								      // back to the UI thread.
								      runOnUiThread(new Runnable()
							            {
								              @Override
								              public void run() {
								                // This method runs in the same thread as the UI.    
								               adObject_start.showAd();
								              }
							            });
									}
								}.start();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							// No delay is needed, so the loading screen is cleared and the ad is
							// shown right away.
							if(vmaxRelativeLayout!=null){
								vmaxRelativeLayout.removeAllViews();
								setContentView(vmaxRelativeLayout);
							}
							adObject_start.showAd();
						}
					}
				}
				else
				{
					// Resetting isAdDismissed lets the exit ad's dismissal re-enter myOnResume; if
					// the user is already waiting, the ad is shown now.
					isCaching_in_progress = false;
					ad_cached = true;
					isAdDismissed = false;
					if (showAdOnceCached)
					{
						showAdOnceCached = false;
						myOnResume();
					}
				}

			}

			@Override
			public VmaxAdView didFailedToLoadAd(String error)
			{
				isAd_in_Background = false;
				isAdLoaded = false;

				if (currentInstance.equals(START))
				{
					isStartAdShown = true;
					isLoading_in_progress = false;
					myOnResume();
				}
				return null;
			}

			@Override
			public VmaxAdView didFailedToCacheAd(String error)
			{
				isCaching_in_progress = false;
				ad_cached = false;
				isAd_in_Background = false;
				isAdLoaded = false;

				if (currentInstance.equals(START))
				{
					isStartAdShown = true;
					isLoading_in_progress = false;
					myOnResume();
				}
				else
				{
					isExitAdShown = true;
					if (showAdOnceCached)
					{
						showAdOnceCached = false;
						myOnResume();
					}
				}
				return null;
			}

			@Override
			public void willLeaveApp(VmaxAdView adView)
			{
			}

			@Override
			public void onVideoCompleted()
			{
			}

		};

	}

}
