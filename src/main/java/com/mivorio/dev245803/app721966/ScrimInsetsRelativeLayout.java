/*
 * A RelativeLayout that paints a scrim drawable over the system-window inset bands along its edges
 * after drawing its children. The drawable is the first attribute of the ScrimInsetsFrameLayout
 * styleable. Drawing stays off until fitSystemWindows stores the insets. draw then covers the top
 * and bottom bands at full width and the left and right bands between them.
 */
package com.mivorio.dev245803.app721966;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				StyleableAttributes.Styleable.ScrimInsetsFrameLayout,
				defStyle, 0);
		if (typedArray != null) {
			// Index 0 is the first attribute of the styleable; a null drawable means no scrim is
			// ever drawn.
			scrimDrawable = typedArray.getDrawable(0);
			typedArray.recycle();
			setWillNotDraw(true); // Drawing is enabled once insets arrive
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int saveCount = canvas.save();
			// Translating by the scroll position keeps the bands on the visible edges of a
			// scrolled view.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempRect.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Left
			tempRect.set(
					0,
					insets.top,
					insets.left,
					height - insets.bottom);
			// The left and right bands stop at the top and bottom bands; with height 600, top 20
			// and bottom 50 they cover 20 to 550.
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Right
			tempRect.set(
					width - insets.right,
					insets.top,
					width,
					height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			// Restoring to the saved count undoes the translation for whatever is drawn next.
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is kept so later changes to the argument do not alter the stored insets. super is
		// not called, so no padding is applied, and returning true marks the insets consumed.
		this.insets = new Rect(insets);
		// Drawing is enabled only when a scrim drawable is present.
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback lets the drawable invalidate this view while attached; it is removed on
			// detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public interface InsetsCallback {

	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	private InsetsCallback insetsCallback;
	private Drawable scrimDrawable;
	private Rect tempRect = new Rect();
	private Rect insets;
}
