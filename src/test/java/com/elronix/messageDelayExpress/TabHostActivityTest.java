package com.elronix.messageDelayExpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabHostActivityTest {

	@Test
	public void startsOnHomeWhoseCreateButtonOpensTheEditor() {
		TabHostActivity activity = Robolectric.buildActivity(TabHostActivity.class).setup().get();

		Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home");
		assertTrue(home instanceof Home);

		home.getView().findViewById(R.id.cmCreateBut).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextEditor.class.getName(), started.getComponent().getClassName());
	}
}
