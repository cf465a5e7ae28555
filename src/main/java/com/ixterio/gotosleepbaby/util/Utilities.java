package com.ixterio.gotosleepbaby.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixterio.gotosleepbaby.BaseActivity;
import com.ixterio.gotosleepbaby.BuildConfig;
import com.ixterio.gotosleepbaby.R;

import es.dmoral.toasty.Toasty;

public class Utilities {

	
	public static class ReviewHolder{
		public int runCnt = 0;
    	public boolean rated = false;
	}

	/**
	 * Checks the size of the screen
	 * @param activity the activity to base the check on.
	 * @param minWidthDP the minimum width to check for (in DP).
	 * @return {@code true} if the screen in which the specified activity is displayed is at least
	 * as wide as the specified width, {@code false} otherwise.
	 */
	private static boolean isScreenWideEnough(final Activity activity, final int minWidthDP)
	{
		// Converts dp to pixels with the display density and truncates. For example, 728dp at
		// density 2.0 gives 1456 px.
		final int minWidthPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthDP, activity.getResources().getDisplayMetrics());
		final DisplayMetrics dm = activity.getResources().getDisplayMetrics();

		// widthPixels is the width in the current orientation, so rotating the device can change
		// the result.
		if ((dm.widthPixels >= minWidthPX)) {
			return true;
		}

		return false;
	}

	public static AlertDialog.Builder createThemedAlertDialog(Context context) {
		return new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
	}
	
	/**
	 * Fits the size of the specified banner view according to the specified activity display size.
	 * @param activity the activity in which the views are displayed.
	 * @param adView banner view which displays the banner ads.
	 */
	public static void fitBannerAds(final Activity activity, final AdView adView)
	{
		final AdSize size;
		// Checks the widest size first and takes the first fit: LEADERBOARD needs 728dp and
		// FULL_BANNER 468dp, otherwise BANNER is used.
		if (Utilities.isScreenWideEnough(activity, 728)){
			size = AdSize.LEADERBOARD;
		}else if (Utilities.isScreenWideEnough(activity, 468)) {
			size = AdSize.FULL_BANNER;
		}else{
			size = AdSize.BANNER;
		}

		adView.setAdSize(size);
	}
	
	/**
	 * Gets the relevant data (from shared prefs) of this app, for the app to make decisions
	 * based on whether to open rating dialog
	 */
	public static ReviewHolder getAppReviewData(Context context)
	{
		ReviewHolder data = new ReviewHolder();
		SharedPreferences prefs;   
		// The same file used for run count, rating and permission-request flags.
		prefs = context.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
		//restore the variables
		data.runCnt = prefs.getInt("runCnt", 1);
		data.rated = prefs.getBoolean("rated", false);
		return data;
	}
	
	
	/**
	 * Gets whether the rationale has already been displayed at least once
	 * results might be used to decide whether to display the rationale
	 */
	public static boolean getRationaleDisplayStatus(Context context, String permission) {
	    // A separate file whose keys are the permission strings themselves.
	    SharedPreferences genPrefs = context.getSharedPreferences(
	            "GENERIC_PREFERENCES", Context.MODE_PRIVATE);

	    return genPrefs.getBoolean(permission, false);
	}
	
	/**
	 * Checks whether the user selected "never ask again" for a permission, by comparing the stored
	 * rationale display status with the current one
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public static boolean neverAskAgainSelected(Activity act, String permission){

	    final boolean prevShouldShowStatus = getRationaleDisplayStatus(act, permission);
	    final boolean currShouldShowStatus = act.shouldShowRequestPermissionRationale( permission);

	    // Returns true whenever the stored flag and the current rationale flag differ, in either
	    // direction. For example, stored true and currently false counts as "never ask again".
	    if (prevShouldShowStatus != currShouldShowStatus){
	        return true;
	    }

	    return false;
	}
	
	/**
	 * Stores the status of a permission request for the rationale display (should display or not)
	 * If sets to true, means that we show the rationale next time, if needed.
	 */
	public static void setShouldShowStatus(Context context, String permission) {
	    SharedPreferences genPrefs = context.getSharedPreferences(
	            "GENERIC_PREFERENCES", Context.MODE_PRIVATE);

	    SharedPreferences.Editor editor = genPrefs.edit();
	    // Always writes true; nothing here ever resets the flag to false.
	    editor.putBoolean(permission, true);

	    // Apply the edits
	    editor.commit();
	}
	
	/**
	 * Gets whether need to show a request for a permission, using preferences
	 */
	public static boolean needToShowPermissionRequest(Context context, String prefsPermission) {
	    SharedPreferences prefs = context.getSharedPreferences(
	            "GTSBpreferences", Context.MODE_PRIVATE);

	    // Defaults to true, so the request keeps being shown until setDontShowPermissionRequest
	    // stores false.
	    return prefs.getBoolean(prefsPermission, true);
	}

	/**
	 * Stores that the user doesn't want to be shown a request for a certain permission anymore
	 */
	public static void setDontShowPermissionRequest(Context context, String prefsPermission) {
	    SharedPreferences prefs = context.getSharedPreferences(
	            "GTSBpreferences", Context.MODE_PRIVATE);

	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(prefsPermission, false);

	    // Apply the edits
	    editor.apply();
	}
	
	public static void storeRated(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("rated", true);
		editor.apply();
	}
	
	/**
	 * Stores the current app version code and increments the run counter.
	 */
	public static void storeAppVersionCodeAndRunCounter(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
		//get the current run counter
		int runCnt= prefs.getInt("runCnt", 0);
		//store the latest app version code
		SharedPreferences.Editor editor = prefs.edit();
		// getStoredAppVersionCode returns this version code after any run and 0 before the first
		// one.
		editor.putInt("APP_VERSION_CODE", BuildConfig.VERSION_CODE);
		editor.putInt("runCnt", runCnt+1);
		editor.apply();
	}
	
	/**
	 * Gets the stored app version code
	 * @return the stored app version code, or 0 if none was stored.
	 */
	public static int getStoredAppVersionCode(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("GTSBpreferences", Context.MODE_PRIVATE);
		return prefs.getInt("APP_VERSION_CODE", 0);
	}

	public static boolean isPostNotificationAllowed(Context context) {
		// Below API 33 posting notifications needs no runtime permission.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}

		return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED;
	}

	public static void showTermsOfUseDialog(@NonNull final Activity activity, boolean manageOptionsOn) {
		final Context context = activity;
		final AlertDialog.Builder dlgTermsOfUse = createThemedAlertDialog(context);
		LayoutInflater inflater = activity.getLayoutInflater();
		final View dialogView;
		try {
			dialogView = inflater.inflate(R.layout.terms_of_use_dlg, null);

			dlgTermsOfUse.setView(dialogView);
		}catch(Exception e) {
			// If inflation fails, the method returns without showing anything.
			return;
		}

		WebView wv= prepareWebViewPage(context, dialogView);

		dlgTermsOfUse.setPositiveButton(activity.getResources().getString(R.string.buttonOK),
				new DialogInterface.OnClickListener(){ 
		    		public void onClick(DialogInterface dialog, int which){ 
		    			dialog.dismiss();
		    		}
		 		});

		//Switch of Personalized Ads
		SwitchCompat swPersonalizedAds = dialogView.findViewById(R.id.personalized_ads_switch);
		boolean nonPersonalizationStatus = BaseActivity.getNonPersonalizationAdsStatus(activity);
		// The switch reflects the non-personalization status, and each toggle stores the new
		// checked value as that status.
		swPersonalizedAds.setChecked(nonPersonalizationStatus);
		swPersonalizedAds.setOnCheckedChangeListener((compoundButton, nonPersonalized) -> {
			BaseActivity.storeNonPersonalizationAdsStatus(activity, nonPersonalized);
		});


		final AlertDialog alert = dlgTermsOfUse.create();

		SpannableString txt = new SpannableString(activity.getString(R.string.requestRemoveData));
		txt.setSpan(new UnderlineSpan(), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView clearAnalyticsData = dialogView.findViewById(R.id.clear_analytics_data);
		clearAnalyticsData.setText(txt);
		clearAnalyticsData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
				analytics.resetAnalyticsData();
				Toasty.success(context, R.string.dataRemoved).show();
			}
		});

		// Without this flag the manage-options view keeps the visibility set in the layout.
		if (manageOptionsOn) {
			txt = new SpannableString(activity.getString(R.string.manageOptions));
			txt.setSpan(new UnderlineSpan(), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView manageOptions = dialogView.findViewById(R.id.manage_options);
			manageOptions.setText(txt);
			manageOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Code to show privacy options form
					UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> showFormError(activity, formError));
				}
			});

			manageOptions.setVisibility(View.VISIBLE);
		}

		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Compares only the simple name of the direct superclass, so only activities that
				// extend BaseActivity directly get the refresh. BaseActivity itself and deeper
				// subclasses skip it, and the cast below relies on this check.
				if (activity.getClass().getSuperclass().getSimpleName().equals(BaseActivity.class.getSimpleName())) {
					//Set the mute/unmute button status
					((BaseActivity)activity).setMuteButton();
					//Get the ads personalization switch status and switch ads personalization
					((BaseActivity)activity).switchAdsPersonalization();
				}
				//Clean up the web view, to clean its memory
				wv.stopLoading();
				wv.clearHistory();
				wv.clearCache(true);
				wv.destroy();
			}
		});


		// The dialog cannot be cancelled, so only the OK button dismisses it, and every close goes
		// through the dismiss listener below.
		alert.setCancelable(false);
		alert.setOwnerActivity(activity);
		alert.show();
	}

	/**
	 * Shows the error of the privacy options form, if there is one
	 */
	@MainThread
	private static void showFormError(Activity activity, FormError formError) {
		// A null error means the form completed without an error, so nothing is shown.
		if (formError != null) {
			Toasty.info(activity, formError.getMessage()).show();
		}

	}

	/**
	 * Used to view the Terms of Use web page.
	 */
	public static WebView prepareWebViewPage(Context context, View dialogView)
	{
		WebView myWebView = dialogView.findViewById(R.id.webview);

		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		myWebView.setWebViewClient(new WebViewClient());
		myWebView.getSettings().setLoadsImagesAutomatically(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		//This is how the terms.html may check what's the current theme - light or dark.
		//So the text may be shown with correct color according to the implementation
		int currentUiMode = (context.getResources().getConfiguration().uiMode& Configuration.UI_MODE_NIGHT_MASK);
        String suffix = "";
        // Night mode gives "?s=0"; day or undefined gives "?s=1". Any other value leaves the
        // suffix empty.
        switch (currentUiMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using the dark theme
                suffix = "?s=0";
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
            	suffix = "?s=1";
            	break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED: 
                // Night mode is unknown, default to the light theme
            	suffix = "?s=1";
            	break;
        }
		String site = "file:///android_res/raw/terms_of_use.html"+suffix;
		myWebView.loadUrl(site);
		
		return myWebView;
	}
}
