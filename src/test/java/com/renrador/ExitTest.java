package com.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import stubs.CameraStub;

/** Job 16: leave the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ExitTest {
	@Rule
	public TemporaryFolder card = new TemporaryFolder();
	private CameraStub camera;
	private A2_PreviewAndRecordModeActivity a2;

	@After
	public void stop() {
		// MyData.username_youtube is static, so the address set in a test would otherwise reach
		// later tests in the same JVM.
		MyData.username_youtube = "";
		AppHost.stop();
	}

	/**
	 * The second press ends the process with System.exit(0). The test stops that exit with a
	 * SecurityManager: Java 17 still lets one be set at run time (deprecated by JEP 411, with a
	 * warning on stderr; Java 18 to 23 need -Djava.security.manager=allow, and Java 24 has none).
	 * Robolectric intercepts no System.exit, and the app's classes are not instrumented.
	 */
	@Test
	public void backTwiceSavesPreferencesAndExits() throws Exception {
		AppHost.wifi("CameraStub");
		camera = AppHost.camera(card.getRoot());
		a2 = (A2_PreviewAndRecordModeActivity) AppHost.next(AppHost.start(A1_LoginActivity.class), 10000);
		// The YouTube account the user signed in with on A3, kept only in memory until saved.
		MyData.username_youtube = "user@example.com";
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first press is consumed and only warns; the activity stays.
		assertTrue(a2.dispatchKeyEvent(back));
		assertEquals("Press again to exit !", ShadowToast.getTextOfLatestToast());
		assertFalse(a2.isFinishing());

		// Kept so the finally block can put it back.
		SecurityManager none = System.getSecurityManager();
		int[] exit = {-1};
		System.setSecurityManager(new SecurityManager() {
			// Allows every other check, including the setSecurityManager call in the finally
			// block.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The status is recorded and the exit refused; the exception unwinds back through
				// dispatchKeyEvent.
				exit[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			a2.dispatchKeyEvent(back);
			// Reached only if the second press did not call System.exit.
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals(0, exit[0]);
		} finally {
			System.setSecurityManager(none);
		}
		// Both checks pass only if finishing and saving ran before System.exit, because the
		// refused exit stopped the code after it.
		assertTrue(a2.isFinishing());
		assertEquals("user@example.com", a2.getSharedPreferences(a2.getPackageName(), Context.MODE_PRIVATE).getString("username_youtube", null));
	}
}
