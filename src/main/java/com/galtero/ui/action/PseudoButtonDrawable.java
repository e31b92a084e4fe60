/*
 * Draws a button face: an optional background stretched to the bounds, an arrow scaled to fit and
 * pinned near the right edge, and one line of bold text ellipsized to end just left of the arrow.
 * The setters store state and call invalidateSelf. draw recomputes all geometry from the current
 * bounds on each pass, reusing the rect, matrix and point fields as scratch space.
 */
package com.galtero.ui.action;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.GalneRen.GalneRen.R;
import com.galtero.helper.DisplayHelper;

/**
 * Drawable that draws a button background, a right-aligned arrow and the button text, ellipsized to fit left of the arrow.
 */
public class PseudoButtonDrawable extends Drawable {

	private static final int ARROW_RIGHT_MARGIN = 20;
	/**
	 * Left inset of the text. It is also the gap before the arrow, measured in the arrow's
	 * unscaled units, so that gap grows with the arrow's scale.
	 */
	private static final int TEXT_OFFSET = 10;

	private Drawable mRightArrow;
	private Rect mCurrentBounds;
	private RectF mArrowBounds;
	private RectF mTextDstRect;
	private RectF mTextSrcRect;
	private RectF mArrowOriginalSize;
	private Paint mTextPaint;
	private Matrix mArrowMatrix;
	private float[] arrowLeftPoint = new float[2];
	private Rect mTextBounds;
	private int mTextColor;
	private String mButtonText;

	private Drawable mBackgroundDrawable;
	private int mBackgroundDrawableId;
	private Context mContext;

	public PseudoButtonDrawable(Context context) {
		super();
		DisplayHelper displayHelper = DisplayHelper.getInstance();
		mContext = context;
		mRightArrow = context.getResources().getDrawable(R.drawable.rollover_button_arrow);
		mCurrentBounds = new Rect();
		mArrowBounds = new RectF();
		mTextSrcRect = new RectF();
		mTextDstRect = new RectF();
		mArrowOriginalSize = new RectF(0, 0, mRightArrow.getIntrinsicWidth(), mRightArrow.getIntrinsicHeight());
		mRightArrow.setBounds(0, 0, mRightArrow.getIntrinsicWidth(), mRightArrow.getIntrinsicHeight());
		mArrowMatrix = new Matrix();
		// -1 means nothing is loaded yet, so the first setBackgroundDrawableId call with a real id
		// always loads a drawable.
		mBackgroundDrawableId = -1;
		mTextBounds = new Rect();

		displayHelper.init(null);
		DisplayMetrics dis = displayHelper.getDisplayMetrics();

		mTextPaint = new Paint();
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

		// Scale the text with the display density, capped at 2x
		float textSize = 20;
		// Example: density 1.5 gives 20 * 1.5 = 30, while density 3 hits the cap and gives 40.
		if (dis.density > 2) {
			textSize *= 2;
		} else {
			textSize *= dis.density;
		}
		mTextPaint.setTextSize(textSize);
	}

	public void setText(String text) {
		mButtonText = text;
		invalidateSelf();
	}

	public String getText() {
		return mButtonText;
	}

	public void setTextColor(int newColor) {
		if (mTextColor != newColor) {
			mTextColor = newColor;
			mTextPaint.setColor(newColor);
			invalidateSelf();
		}
	}

	public void setBackgroundDrawableId(int id) {
		if (mBackgroundDrawableId != id) {
			mBackgroundDrawableId = id;
			mBackgroundDrawable = mContext.getResources().getDrawable(id);
			invalidateSelf();
		}
	}

	@Override
	public void draw(final Canvas canvas) {
		// We'll be offsetting a bunch, so take a copy of the rect so we can modify it.
		copyBounds(mCurrentBounds);

		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setBounds(new Rect(mCurrentBounds));
			mBackgroundDrawable.draw(canvas);
		}

		// Set arrow Transform Matrix
		mArrowBounds.right = mCurrentBounds.right - ARROW_RIGHT_MARGIN;
		mArrowBounds.top = mCurrentBounds.top;
		mArrowBounds.bottom = mCurrentBounds.bottom;
		mArrowBounds.left = 0;
		mArrowMatrix.setRectToRect(mArrowOriginalSize, mArrowBounds, Matrix.ScaleToFit.END);
		canvas.save();
		canvas.concat(mArrowMatrix);
		mRightArrow.draw(canvas);
		canvas.restore();

		// FIXME: these calls allocate new objects on every draw which are thrown away immediately.
		if (mButtonText != null && !mButtonText.trim().equals("")) {
			String text = mButtonText.trim();
			TextPaint textUtilsPaint = new TextPaint(mTextPaint);

			// Find the point left of the arrow where the text has to end
			arrowLeftPoint[0] = -TEXT_OFFSET;
			arrowLeftPoint[1] = 0;
			mArrowMatrix.mapPoints(arrowLeftPoint);
			mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
			mTextSrcRect.set(mTextBounds);

			mTextDstRect.left = TEXT_OFFSET;
			mTextDstRect.right = arrowLeftPoint[0];
			// getTextBounds is relative to the baseline, so this y is a baseline: the centered top
			// plus the text height, i.e. top + (H + h) / 2. For example, (60 + 20) / 2 = 40.
			mTextDstRect.top = mCurrentBounds.top + (mCurrentBounds.height() - mTextBounds.height()) / 2f + (mTextBounds.bottom - mTextBounds.top);

			mTextDstRect.bottom = mTextDstRect.top + mTextBounds.height();

			// ellipsize needs a TextPaint, hence the copy of the shared Paint.
			String el = TextUtils.ellipsize(text, textUtilsPaint, mTextDstRect.width(), TextUtils.TruncateAt.END).toString();
			canvas.drawText(el, mTextDstRect.left, mTextDstRect.top, mTextPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
