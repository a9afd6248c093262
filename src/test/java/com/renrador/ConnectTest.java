package com.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: connect on start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ConnectTest {
	@Test
	public void withoutWifiShowsCanNotConnect() {
		A1_LoginActivity a1 = Robolectric.buildActivity(A1_LoginActivity.class).setup().get();
		AppHost.idleUntil(() -> AppHost.alert() != null, 5000);
		AlertDialog alert = AppHost.alert();
		assertNotNull(alert);
		assertEquals(a1.getString(R.string.can_not_connect), shadowOf(alert).getMessage().toString());
	}
}
