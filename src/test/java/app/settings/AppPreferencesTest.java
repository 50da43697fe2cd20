/*
 * Tests the app settings kept in the default SharedPreferences: the stored app version, the
 * installation id, and the saved device address. Before each test the preferences are cleared, the
 * version is reloaded from the context, and the cached installation id is dropped. Each test
 * therefore starts with nothing stored and nothing cached.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import app.bluetooth.DeviceAddressStore;
import app.common.AppVersion;
import app.common.InstallationId;

/** Settings stored in the default preferences under keys read from string resources. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Zeroes the parts that getVersionParts returns, then loads the version from the context
		// again.
		Arrays.fill(AppVersion.getVersionParts(), 0);
		AppVersion.loadVersion(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the clear has finished before the test body reads
		// anything.
		prefs.edit().clear().commit();
		// Without this, getDeviceInfo could return an id cached by an earlier test instead of
		// creating or reading one.
		forgetCachedId();
	}

	@Test
	public void checkAppVersionStoresVersionAndInstallationId() throws Exception {
		AppPreferences.checkAppVersion(context);

		assertEquals("1.0.0.0", prefs.getString("app_version", null));
		String id = AppPreferences.getDeviceInfo(context);
		// Parsing the id with UUID.fromString and printing it back must reproduce it, so the id is
		// a canonical UUID string.
		assertEquals(id, UUID.fromString(id).toString());
		// A new process (no cached id) reads the same id back from the INSTALLATION file.
		forgetCachedId();
		assertEquals(id, AppPreferences.getDeviceInfo(context));
	}

	private static void forgetCachedId() throws Exception {
		// cachedId is private and static, so reflection reaches it, and set takes null as its
		// target object.
		Field cached = InstallationId.class.getDeclaredField("cachedId");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	@Test
	public void checkAppVersionReplacesChangedVersion() {
		// An older stored version is overwritten with the current one.
		prefs.edit().putString("app_version", "0.9.0.0").commit();
		AppPreferences.checkAppVersion(context);
		assertEquals("1.0.0.0", AppPreferences.getAppVersion(context));
	}

	@Test(expected = IllegalArgumentException.class)
	public void checkAppVersionRejectsNullContext() {
		AppPreferences.checkAppVersion(null);
	}

	@Test
	public void deviceAddressStoreSavesAndClears() {
		DeviceAddressStore.saveAddress(context, "00:11:22:33:44:55");
		assertEquals("00:11:22:33:44:55", prefs.getString("saved_address", null));
		assertEquals("00:11:22:33:44:55", DeviceAddressStore.getSavedAddress(context));

		// Saving null removes the key entirely rather than storing an empty value.
		DeviceAddressStore.saveAddress(context, null);
		assertNull(DeviceAddressStore.getSavedAddress(context));
		assertFalse(prefs.contains("saved_address"));
	}
}
