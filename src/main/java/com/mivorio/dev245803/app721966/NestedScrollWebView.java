/*
 * A WebView that takes part in nested scrolling as a child. Every NestedScrollingChild method is
 * forwarded to a NestedScrollingChildHelper created in both constructors. onTouchEvent turns each
 * vertical drag into a pre-scroll and a scroll dispatch to the parent, then hands a shifted copy
 * of the event to WebView's own handling. touchOffset collects how far the parent has moved this
 * view during the gesture, so that later events stay in the coordinates the gesture started in.
 */
package com.mivorio.dev245803.app721966;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	/**
	 * Running sum of the parent's window shifts since the last ACTION_DOWN; it is added to the Y
	 * of every event so WebView sees one steady coordinate frame for the gesture.
	 */
	private int touchOffset;
	/**
	 * Reused output arrays for the dispatch calls; index 1 holds the vertical value.
	 */
	private final int[] consumed = new int[2];
	private final int[] offsetInWindow = new int[2];
	private int lastTouchY;
	private NestedScrollingChildHelper scrollHelper;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initScrollHelper();
	}

	private void initScrollHelper() {
		scrollHelper = new NestedScrollingChildHelper(this);
		// setNestedScrollingEnabled goes through scrollHelper, so the helper has to be assigned
		// first.
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY,
			boolean consumed) {
		return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
			int[] offsetInWindow) {
		return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
			int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
				dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		// Type 0 is the touch scroll type, matching startNestedScroll and stopNestedScroll below.
		return scrollHelper.hasNestedScrollingParent(0);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return scrollHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean eventHandled = false;
		// The copy lets the event passed on during ACTION_MOVE take the parent's shifts without
		// changing ev; it is recycled at the end.
		MotionEvent trackedEvent = MotionEvent.obtain(ev);
		final int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			touchOffset = 0;
		}

		// Read before the offset is applied, so drag deltas and lastTouchY use the event's own
		// coordinates.
		final int eventY = (int) ev.getY();
		ev.offsetLocation(0, touchOffset);
		trackedEvent.offsetLocation(0, touchOffset);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = eventY;
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			eventHandled = super.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			stopNestedScroll();
			eventHandled = super.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			// A finger moving from Y 500 to 480 gives deltaY 20, a scroll toward later content; if
			// the parent consumes 15 of that, 5 is left for this view.
			int deltaY = lastTouchY - eventY;
			if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
				deltaY -= consumed[1];
				trackedEvent.offsetLocation(0, offsetInWindow[1]);
				touchOffset += offsetInWindow[1];
			}
			int oldY = getScrollY();
			// The distance the view itself moved in its window is taken out, so that movement is
			// not counted again as finger travel on the next event.
			lastTouchY = eventY - offsetInWindow[1];
			// Scrolling is clamped at the top: with scrollY 3 and deltaY -10, newScrollY is 0,
			// dyConsumed is -3 and the remaining -7 is offered to the parent.
			int newScrollY = Math.max(0, oldY + deltaY);
			int dyConsumed = newScrollY - oldY;
			int dyUnconsumed = deltaY - dyConsumed;

			if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed,
					offsetInWindow)) {
				lastTouchY -= offsetInWindow[1];
				trackedEvent.offsetLocation(0, offsetInWindow[1]);
				touchOffset += offsetInWindow[1];
			}

			// Only ACTION_MOVE passes the shifted copy. Actions not listed in the switch leave
			// eventHandled false and never reach WebView.
			eventHandled = super.onTouchEvent(trackedEvent);
			break;
		}

		trackedEvent.recycle();
		return eventHandled;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		scrollHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return scrollHelper.startNestedScroll(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
		scrollHelper.stopNestedScroll(0);
	}
	
}
