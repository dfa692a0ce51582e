/*
 * Robolectric tests that drive several custom views and helpers directly and then check the
 * visible result: a text view that keeps its focus, a scrim drawn into a bitmap, nested scrolling
 * from a web view to its parent, a helper that starts animations, and Glide finding its module in
 * the manifest. Each test builds its own objects from the shared application context.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scrollingTextViewStaysFocusedForItsMarquee() {
        ScrollingTextView view = new ScrollingTextView(app);
        // Both ways of losing focus are tried before the check.
        view.onWindowFocusChanged(false);
        view.clearFocus();
        assertTrue(view.isFocused());
    }

    @Test
    public void scrimInsetsLayoutDrawsItsScrimOverTheInsetsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // With a top inset of 10 and a bottom inset of 20 on a 100-pixel-high layout, the red
        // scrim should cover rows 0 to 9 and 80 to 99. Row 5 and row 90 fall inside it, and row 50
        // falls between.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void nestedScrollWebViewPassesAVerticalDragToItsParent() {
        final List<String> calls = new ArrayList<String>();
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                // Accepting only the vertical axis lets the web view's vertical drag start a
                // nested scroll with this parent.
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                calls.add("pre " + dy);
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(app, null);
        parent.addView(webView);
        touch(webView, MotionEvent.ACTION_DOWN, 500);
        touch(webView, MotionEvent.ACTION_MOVE, 530);
        // Moving from y 500 to 530 gives -30. The parent is offered -30 first, consumes nothing,
        // and then gets all -30 as unconsumed.
        assertEquals("[pre -30, scroll 0 -30]", calls.toString());
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The x position stays at 10, so only the vertical position changes between events.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    @Test
    public void animationStarterStartsItsAnimationButSkipsAGoneView() {
        Animation animation = new AlphaAnimation(0f, 1f);
        View shown = new View(app);
        View gone = new View(app);
        gone.setVisibility(View.GONE);
        new AnimationStarter(shown, animation).run();
        // The same animation instance is passed to both views, so the null check shows the gone
        // view was skipped, not given a copy.
        new AnimationStarter(gone, animation).run();
        assertSame(animation, shown.getAnimation());
        assertNull(gone.getAnimation());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() {
        // The parser reads GlideModule entries from the manifest's meta-data, and exactly one is
        // expected.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
