package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner view. It fetches nothing: it shows a plain placeholder
 * with the word "Advert", and loadAd tells its listener onReceiveAd afterwards on the main
 * thread, as the real service answers later.
 */
public class AdView extends TextView implements Ad {

	private AdListener mListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Advert");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setMinHeight(50);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onReceiveAd(AdView.this);
				}
			}
		});
	}

	public void destroy() {
		mListener = null;
	}
}
