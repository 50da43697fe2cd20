/*
 * Checks that CompatResources loads a color state list and a drawable, and that when SDK_INT is
 * lowered to 22 it inflates a color state list once, returns the cached instance on later calls
 * and wraps a plain color resource as a single-color list.
 */
package ui.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;

import androidx.appcompat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompatResourcesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A negative attribute means the state is absent, so this set describes a disabled view.
	 */
	private static final int[] DISABLED = {-android.R.attr.state_enabled};

	@After
	public void restoreSdk() {
		// SDK_INT is a static field shared by the whole run, so a lowered value is put back to 35
		// after each test.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	private void assertPrimaryTextList(ColorStateList csl) {
		// The list must resolve to the default primary text color when enabled and to the disabled
		// one when not.
		assertEquals(context.getColor(R.color.primary_text_default_material_light), csl.getDefaultColor());
		assertEquals(context.getColor(R.color.primary_text_disabled_material_light),
				csl.getColorForState(DISABLED, 0));
	}

	@Test
	public void loadsColorStateListAndDrawable() {
		assertPrimaryTextList(CompatResources.getColorStateList(context, R.color.abc_primary_text_material_light));
		assertNotNull(CompatResources.getDrawable(context, R.drawable.abc_ic_ab_back_material));
	}

	@Test
	public void belowApi23InflatesOnceAndCachesAndPlainColorsFallBack() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		ColorStateList csl = CompatResources.getColorStateList(context, R.color.abc_primary_text_material_light);
		assertPrimaryTextList(csl);
		// The same instance on the second call shows the inflated list is cached.
		assertSame(csl, CompatResources.getColorStateList(context, R.color.abc_primary_text_material_light));
		assertEquals(Color.BLACK, CompatResources.getColorStateList(context, android.R.color.black).getDefaultColor());
	}
}
