/*
 * Checks with Robolectric that clicking an AccessibleSpan performs its action on the wrapped node
 * and passes the span id under ACCESSIBILITY_CLICKABLE_SPAN_ID. The shadow node records each
 * performed action with its argument bundle, and the test reads that record back.
 */
package accessibility.span;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessibleSpanTest {

	@Test
	public void clickPerformsTheActionOnTheNodeWithTheSpanId() {
		AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
		new AccessibleSpan(7, AccessibilityNodeInfoCompat.wrap(node), AccessibilityNodeInfo.ACTION_CLICK)
				.onClick(new View(RuntimeEnvironment.getApplication()));

		// Exactly one recorded action shows the click performs its action once and adds no others.
		List<Pair<Integer, Bundle>> performed = shadowOf(node).getPerformedActionsWithArgs();
		assertEquals(1, performed.size());
		assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) performed.get(0).first);
		assertEquals(7, performed.get(0).second.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
	}
}
