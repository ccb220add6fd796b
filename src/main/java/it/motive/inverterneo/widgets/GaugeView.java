package it.motive.inverterneo.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * A round gauge: a face, a 270 degree scale from mScaleStartValue to mScaleEndValue with mDivisions
 * labelled divisions of mSubdivisions ticks each, and a needle. The public fields are set by the
 * caller, then initScale() rebuilds the scale; labels and the value text show nciph decimals.
 */
public class GaugeView extends View {

	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;

	public int nciph = 0;
	public float mScaleStartValue = 0f;
	public float mScaleEndValue = 100f;
	// The span of the scale arc, from its first to its last value.
	public float[] mRangeValues = new float[]{0f, 100f};
	public int mDivisions = 10;
	public int mSubdivisions = 10;
	public String mTextUnit = "";
	// The value the needle and the value text show.
	public float mTargetValue = 0f;

	private int[] mFaceColors = new int[]{Color.GRAY, Color.DKGRAY, Color.BLACK};
	private int[] mScrewColors = new int[]{Color.DKGRAY, Color.LTGRAY};
	private String[] mLabels;
	private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mNeedleLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mNeedleRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mNeedleScrewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScalePaint.setColor(Color.WHITE);
		mScalePaint.setStyle(Paint.Style.STROKE);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mNeedleLeftPaint.setColor(Color.rgb(176, 10, 19));
		mNeedleRightPaint.setColor(Color.rgb(100, 0, 10));
		initScale();
	}

	// The face shades from the first colour at its centre to the third at its rim.
	public Paint getDefaultFacePaint(int centre, int middle, int rim) {
		mFaceColors = new int[]{centre, middle, rim};
		invalidate();
		return mFacePaint;
	}

	public Paint getDefaultNeedleLeftPaint(int color) {
		mNeedleLeftPaint.setColor(color);
		invalidate();
		return mNeedleLeftPaint;
	}

	public Paint getDefaultNeedleRightPaint(int color) {
		mNeedleRightPaint.setColor(color);
		invalidate();
		return mNeedleRightPaint;
	}

	public Paint getDefaultNeedleScrewPaint(int centre, int rim) {
		mScrewColors = new int[]{centre, rim};
		invalidate();
		return mNeedleScrewPaint;
	}

	/**
	 * Rebuilds the division labels from the public scale fields.
	 */
	public void initScale() {
		mLabels = new String[mDivisions + 1];
		for (int i = 0; i <= mDivisions; i++)
			mLabels[i] = format(mScaleStartValue + i * (mScaleEndValue - mScaleStartValue) / mDivisions);
		invalidate();
	}

	public void setTargetValue(float value) {
		mTargetValue = value;
		invalidate();
	}

	private String format(float value) {
		return String.format(Locale.US, "%." + nciph + "f", value);
	}

	// Angle in degrees of a value, clamped to the scale.
	private float angleOf(float value) {
		float part = (value - mScaleStartValue) / (mScaleEndValue - mScaleStartValue);
		return START_ANGLE + SWEEP_ANGLE * Math.max(0f, Math.min(1f, part));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		if (r <= 0) return;

		mFacePaint.setShader(new RadialGradient(cx, cy, r, mFaceColors, null, Shader.TileMode.CLAMP));
		canvas.drawCircle(cx, cy, r, mFacePaint);

		float scale = r * 0.85f;
		mScalePaint.setStrokeWidth(r * 0.02f);
		float first = angleOf(mRangeValues[0]);
		canvas.drawArc(new RectF(cx - scale, cy - scale, cx + scale, cy + scale), first,
				angleOf(mRangeValues[mRangeValues.length - 1]) - first, false, mScalePaint);

		mTextPaint.setTextSize(r * 0.12f);
		int ticks = mDivisions * mSubdivisions;
		for (int i = 0; i <= ticks; i++) {
			double a = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / ticks);
			float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
			float inner = r * (i % mSubdivisions == 0 ? 0.72f : 0.78f);
			canvas.drawLine(cx + cos * inner, cy + sin * inner, cx + cos * scale, cy + sin * scale, mScalePaint);
			if (i % mSubdivisions == 0)
				canvas.drawText(mLabels[i / mSubdivisions], cx + cos * r * 0.56f, cy + sin * r * 0.56f, mTextPaint);
		}

		mTextPaint.setTextSize(r * 0.16f);
		canvas.drawText(format(mTargetValue) + " " + mTextUnit, cx, cy + r * 0.6f, mTextPaint);

		// The needle is two halves, split along its length, and a screw over its pivot.
		double a = Math.toRadians(angleOf(mTargetValue));
		float cos = (float) Math.cos(a), sin = (float) Math.sin(a), w = r * 0.05f, l = r * 0.8f;
		Path left = new Path();
		left.moveTo(cx + cos * l, cy + sin * l);
		left.lineTo(cx + sin * w, cy - cos * w);
		left.lineTo(cx, cy);
		left.close();
		canvas.drawPath(left, mNeedleLeftPaint);
		Path right = new Path();
		right.moveTo(cx + cos * l, cy + sin * l);
		right.lineTo(cx - sin * w, cy + cos * w);
		right.lineTo(cx, cy);
		right.close();
		canvas.drawPath(right, mNeedleRightPaint);
		mNeedleScrewPaint.setShader(new RadialGradient(cx, cy, w * 1.5f, mScrewColors, null, Shader.TileMode.CLAMP));
		canvas.drawCircle(cx, cy, w * 1.5f, mNeedleScrewPaint);
	}
}
