/*
 * Robolectric tests of version parsing and of the memory-class and service-running checks; the
 * shadow package manager and activity manager supply the values read.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** AppVersion, MemoryClassChecker, ServiceChecker. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The version parts array is shared static state; zeroing it stops one test's parse from
		// leaking into the next.
		Arrays.fill(AppVersion.getVersionParts(), 0);
	}

	@Test
	public void loadVersionReadsManifestVersionName() {
		AppVersion.loadVersion(context);
		assertEquals("1.0.0.0", AppVersion.formatVersion());
	}

	@Test
	public void nonNumericPartKeepsPreviousValue() {
		PackageInfo info = shadowOf(context.getPackageManager())
				.getInternalMutablePackageInfo(context.getPackageName());
		info.versionName = "7.8.9.10";
		AppVersion.loadVersion(context);
		// 2 replaces 7, x and beta fail to parse so 8 and 9 stay, and the missing fourth part
		// leaves 10: the result is 2.8.9.10.
		info.versionName = "2.x.beta";
		AppVersion.loadVersion(context);
		assertEquals("2.8.9.10", AppVersion.formatVersion());
	}

	@Test
	public void highMemoryFrom48Mb() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// 48 is the threshold: 48 counts as high memory, 47 does not.
		shadowOf(am).setMemoryClass(48);
		MemoryClassChecker.checkMemoryClass(context);
		assertTrue(MemoryClassChecker.isHighMemory());
		shadowOf(am).setMemoryClass(47);
		MemoryClassChecker.checkMemoryClass(context);
		assertFalse(MemoryClassChecker.isHighMemory());
	}

	@Test
	public void serviceRunningIsTheStoredFlagOnApi26AndLater() {
		// On API 26 and later the check returns the stored flag, whatever class is passed.
		ServiceChecker.setRunningState(true);
		assertTrue(ServiceChecker.isServiceRunning(context, Object.class));
		ServiceChecker.setRunningState(false);
		assertFalse(ServiceChecker.isServiceRunning(context, Object.class));
	}
}
