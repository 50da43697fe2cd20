/*
 * WebView that, on every scroll change, classifies its position as top, bottom, both or neither
 * and reports each change of that state to a listener. The bottom is found by scaling the content
 * height, minus a ten-unit allowance, by contentScale and comparing the result with the view
 * height plus the scroll offset. The state is tracked from construction, but the listener is
 * called only after enableScrollCallbacks, so changes before then are recorded without being
 * reported.
 */
package com.renvetro.kdi02.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.util.EventListener;

public class ScrollCheckWebView extends WebView {

    // region スクロール状態
    /**
     * スクロールの表示状態<br>
     * -1: 初期値<br>
     * 0: 先頭でも末尾でもない<br>
     * 1: 先頭かつ末尾<br>
     * 2: 先頭<br>
     * 3: 末尾<br>
     * <br>
     */
    public int scrollState = -1;
    // endregion

    // region コンテンツ倍率
    private float contentScale = 1.0f;
    // endregion

    // region コンストラクタ
    public ScrollCheckWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    // endregion

    // region 初期化
    private void initialize() {
        listenerEnabled = false;
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // 初期拡大率を仮設定
        this.setWebViewContentsScale(metrics.density);
    }
    // endregion

    // region コールバック有効状態指定
    public void enableScrollCallbacks() {
        this.listenerEnabled = true;
    }
    // endregion

    // region スクロール変更ハンドリング
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Example with content height 500, scale 2.0 and view height 800: trimming gives 490,
        // which scales to 980. At scrollY 150, 980 - 800 - 150 = 30 is positive, so state is 0. At
        // scrollY 180 the sum reaches 0, so state is 3.
        int htmlHeight = this.getContentHeight();

        // Heights of 10 or less are left as they are, so the trim never makes the value negative.
        if (htmlHeight > 10) {
            // 最終行を大凡に除去
            htmlHeight -= 10;
        }

        final boolean scrollTop = this.getScrollY() <= 0;
        final boolean scrollBottom =
            (int) (htmlHeight * this.contentScale) -
                this.getHeight() -
                this.getScrollY() <= 0;

        int state;
        // Content short enough to fit in the view is at the top and the bottom at once, which
        // gives state 1.
        if (scrollTop && scrollBottom) {
            state = 1;
        } else if (scrollTop) {
            state = 2;
        } else if (scrollBottom) {
            state = 3;
        } else {
            state = 0;
        }

        // スクロールステータスの変化を確認
        if (this.scrollState != state) {
            this.scrollState = state;
            // リスナーは無効な場合は配信しない
            if (this.listenerEnabled && this.listener != null) {
                this.listener.onScrollStateChanged(state);
            }
        }
    }
    // endregion

    // region スクロールステータス変更リスナー
    /**
     * スクロールステータス変更リスナー<br>
     * <br>
     */
    public interface ScrollPositionListener extends EventListener {
        void onScrollStateChanged(int scrollState);
    }

    private ScrollPositionListener listener = null;
    // endregion

    private boolean listenerEnabled = false;

    public void setScrollPositionListener(ScrollPositionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the screen density set at construction. The next scroll change multiplies the
     * content height by this value when testing for the bottom.
     */
    public void setWebViewContentsScale(float scale) {
        this.contentScale = scale;
    }
}
