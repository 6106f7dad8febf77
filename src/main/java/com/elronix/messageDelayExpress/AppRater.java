/*
 * Decides on each app launch whether to ask the user to rate the app. It keeps its state in the
 * "apprater" preferences: a launch count, the first launch time and a dontshowagain flag. The
 * prompt appears once there have been at least 10 launches and at least 5 days have passed since
 * the first launch. It stops for good after a rate button or "No" is pressed. "Later" only resets
 * the count, so the prompt returns after 10 more launches.
 */
package com.elronix.messageDelayExpress;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elronix.messageDelay.analytics.AnalyticsWrapper;

public class AppRater {
		private final static String APP_TITLE = "Message Delay Express";
	    private final static String APP_PNAME = "com.elronix.messageDelayExpress";
	   
	    private final static int DAYS_UNTIL_PROMPT = 5;
	    private final static int LAUNCHES_UNTIL_PROMPT = 10;
	    
	    /**
	     * Call this once per launch. It increments the count and commits the preferences even when
	     * no prompt is shown.
	     */
	    public static void app_launched(Context context) {
	        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	        if (prefs.getBoolean("dontshowagain", false )) { return ; }
	        
	        SharedPreferences.Editor editor = prefs.edit();
	        
	        // Increment launch counter
	        long launch_count = prefs.getLong("launch_count", 0) + 1;
	        editor.putLong("launch_count", launch_count);
	        
	        // Get date of first launch
	        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
	        // A stored 0 means no first launch has been recorded yet, so the current launch
	        // becomes the first.
	        if (date_firstLaunch == 0) {
	            date_firstLaunch = System.currentTimeMillis();
	            editor.putLong("date_firstlaunch", date_firstLaunch);
	        }
	        
	        // Wait at least n days before opening
	        if (launch_count >= LAUNCHES_UNTIL_PROMPT) { 
	        	// The delay is int arithmetic: 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, which
	        	// fits in an int. It is then added to the long first-launch time.
	        	if (System.currentTimeMillis() >= date_firstLaunch + 
	                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
	           		 // The dialog does not block, so the commit below runs at once and saves the
	           		 // new count and date. Later button presses write through the same editor.
	           		 showRateDialog(context, editor);
	            }
	        }
	        
	        editor.commit();
	    }   
	  
	    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
	        // Reports the dialog as opened; each button handler reports it as closed.
	        AnalyticsWrapper.getSingleton().screenOpened(AppRater.class.getSimpleName());
	        
	        final Dialog dialog = new Dialog(context);
	        dialog.setTitle("Rate " + APP_TITLE);
	       
	        View view = LayoutInflater.from(context).inflate(R.layout.dialog_rate_me, null);
	        
	        Button bRateMeGoogle = (Button) view.findViewById(R.id.rm_RateMe);
	        bRateMeGoogle.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // The flag is set whether or not a store app opened. When no app handles the
	                // market link, only a toast is shown.
	                try {context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));}
	                catch (ActivityNotFoundException anfe) {
	            		Toast.makeText(context, "Could not launch Google Play", Toast.LENGTH_SHORT).show();
	                }
	                AppRater.dontShowAgain(editor);
	                dialog.dismiss();
	                AnalyticsWrapper.getSingleton().screenClosed(AppRater.class.getSimpleName());
	            }
	        });
	        
	        Button bRateMeSlideMe = (Button) view.findViewById(R.id.rm_RateMeSlideMe);
	        bRateMeSlideMe.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                try {context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sam://details?bundleId=YOUR_SLIDEME_BUNDLE_ID")));}
	                catch (ActivityNotFoundException anfe) {
	            		Toast.makeText(context, "Could not launch SlideMe", Toast.LENGTH_SHORT).show();
	                }
	                AppRater.dontShowAgain(editor);
	                dialog.dismiss();
	                AnalyticsWrapper.getSingleton().screenClosed(AppRater.class.getSimpleName());
	            }
	        });
	        
	        Button bRateMeAmazon = (Button) view.findViewById(R.id.rm_RateMeAmazon);
	        bRateMeAmazon.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                try {context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + APP_PNAME)));}
	                catch (ActivityNotFoundException anfe) {
	            		Toast.makeText(context, "Could not launch Amazon Appstore", Toast.LENGTH_SHORT).show();
	                }
	                AppRater.dontShowAgain(editor);
	                dialog.dismiss();
	                AnalyticsWrapper.getSingleton().screenClosed(AppRater.class.getSimpleName());
	            }
	        });
	        
	        // Only the Google Play button is shown
	        bRateMeGoogle.setVisibility(View.GONE);
	        bRateMeAmazon.setVisibility(View.GONE);
	        bRateMeSlideMe.setVisibility(View.GONE);
	        // Made visible last so that it overrides the GONE set just above.
	        bRateMeGoogle.setVisibility(View.VISIBLE);
	        
	        Button bRateMeLater = (Button) view.findViewById(R.id.rm_Later);
	        bRateMeLater.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // The first launch time is kept. Once 10 more launches pass, the 5-day test
	                // already holds, and the prompt shows again.
	                editor.putLong("launch_count", 0);
	    	        editor.commit();
	                dialog.dismiss();
	        		AnalyticsWrapper.getSingleton().screenClosed(AppRater.class.getSimpleName());
	            }
	        });
	        
	        Button bRateMeNo = (Button) view.findViewById(R.id.rm_No);
	        bRateMeNo.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                AppRater.dontShowAgain(editor);
	                dialog.dismiss();
	        		AnalyticsWrapper.getSingleton().screenClosed(AppRater.class.getSimpleName());
	            }
	        });
	        
	        dialog.setContentView(view);
	        dialog.show();
	    }    
	    
	    
	    /**
	     * The flag makes app_launched return at once on every later launch; a null editor leaves
	     * it unset.
	     */
	    private static void dontShowAgain(SharedPreferences.Editor editor) {
	      
	    	if (editor != null) {
		        editor.putBoolean("dontshowagain", true);
		        editor.commit();
	    	}
	    }
	}
