/*
 * Sizes an image view to keep its drawable's proportions. The constructor reads the XML flags and
 * ratios once. Then onMeasure narrows the space it may use to a fraction of a chosen ancestor's
 * size and passes exact measure specs derived from the drawable's intrinsic size to ImageView.
 */
package com.mivorio.dev378700.app435370;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} that sizes itself to the aspect ratio of its drawable,
 * optionally limited to a fraction of the size of a reference ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// Check XML attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// adjustViewBounds is a bit set: bit 1 lets the width follow the drawable and bit 2 the
		// height, so a value of 3 sets both flags and 0 sets neither.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustViewBounds,
				0x0) & 0x1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustViewBounds,
				0x0) & 0x2) == 2;
		// -1 means no reference view, which makes onMeasure skip the ancestor search.
		referenceViewId = a.getResourceId(
				R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padX = getPaddingLeft() + getPaddingRight();
		int padY = getPaddingTop() + getPaddingBottom();
		// These bounds exclude padding; padding is added back when the final specs are built.
		double newMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - padX;
		double newMaxHeight = MeasureSpec.getSize(heightMeasureSpec) - padY;

		// The search is skipped when both ratios are 1, so a reference view only has an effect
		// with some other ratio.
		if (referenceViewId != -1
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					ViewGroup.LayoutParams p = parent.getLayoutParams();
					if (p != null) {
						// A positive fixed layout width wins; otherwise the measured width is
						// used. For example, width 400, ratio 0.5 and 20 px of padding give a
						// limit of 180.
						double maxW = ((p != null && p.width > 0) ? p.width
								: parent.getMeasuredWidth()) * widthRatio
								- padX;
						double maxH = ((p != null && p.height > 0) ? p.height
								: parent.getMeasuredHeight())
								* heightRatio - padY;
						// The limit can only shrink the bounds, and a non-positive limit is
						// ignored.
						if (maxW > 0 && newMaxWidth > maxW) {
							newMaxWidth = maxW;
						}
						if (maxH > 0 && newMaxHeight > maxH) {
							newMaxHeight = maxH;
						}
					}
					// The first matching ancestor ends the walk; if none matches, the bounds stay
					// as the spec gave them.
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// The smaller scale makes the image fit both bounds. A 200x100 drawable in
					// 300x300 gives min(1.5, 3) = 1.5, so it becomes 300x150 plus padding; adding
					// 0.5 rounds to the nearest pixel.
					double si = Math.min(Math.abs(newMaxWidth / w),
							Math.abs(newMaxHeight / h));
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (w * si + 0.5) + padX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h * si + 0.5)
									+ padY, MeasureSpec.EXACTLY));
				} else {
					// A drawable without a positive intrinsic size cannot yield a ratio, so
					// default measuring applies.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double w = drawable.getIntrinsicWidth();
				if (w > 0) {
					// The caller's width spec is kept and the height follows it. A 200x100
					// drawable with a bound of 300 gives 300*100/200 = 150 plus vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec
									.makeMeasureSpec(
											(int) (newMaxWidth
													* drawable
															.getIntrinsicHeight()
													/ w + 0.5)
													+ padY,
											MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double h = drawable.getIntrinsicHeight();
				if (h > 0) {
					// This mirrors the width case: the height spec is kept and the width is
					// derived as newMaxHeight * intrinsic width / intrinsic height.
					super.onMeasure(
							MeasureSpec
									.makeMeasureSpec(
											(int) (newMaxHeight
													* drawable
															.getIntrinsicWidth()
													/ h + 0.5)
													+ padX,
											MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
