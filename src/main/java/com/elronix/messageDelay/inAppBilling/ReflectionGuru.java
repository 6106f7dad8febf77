/*
 * Holds two methods that each return at once without using their argument.
 */
package com.elronix.messageDelay.inAppBilling;

import android.app.Activity;

public class ReflectionGuru {
	
	public void checkForPremiumAndPrompt(Activity activity) {
		return;
	}
	
	public void premiumUserResult(boolean isPremium) {
		return;
	}
	
}
