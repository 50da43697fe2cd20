/*
 * Clickable text span that, when tapped, asks the stored accessibility node to run the stored
 * action, passing this span's id in a Bundle.
 */
package accessibility.span;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * 标识一个ClickableSpan项，该项点击时发送无障碍点击服务的回调
 *
 */
public final class AccessibleSpan extends ClickableSpan {

	/** 点击项当前所属的点击区域id */
	private final int spanId;

	/** 可访问项的回调类 */
	private final AccessibilityNodeInfoCompat callback;

	/** 点击事件类型 */
	private final int actionId;

	/**
	 * 构造方法
	 *
	 * @param spanId 当前项当前所属的点击区域id
	 * @param cb 点击项的回调类
	 * @param actId 点击事件类型
	 */
	public AccessibleSpan(int spanId, AccessibilityNodeInfoCompat cb, int actId) {
		this.spanId = spanId;
		callback = cb;
		actionId = actId;
	}

	@Override
	public void onClick(View widget) {
		Bundle arguments = new Bundle();
		// The node's action handler reads the span id back under this exact key name.
		arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
		callback.performAction(actionId, arguments);
	}
}
