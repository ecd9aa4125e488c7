/*
 * Draws a ring split into a positive arc and a negative arc in proportion to the two counts,
 * covers the middle with a white disc and writes text at the centre. The ring's position and size
 * come only from leftX, topY and radius, which the caller sets; the view size captured in
 * onSizeChanged is just stored for getW() and getH(). The angles are recomputed on every draw from
 * the current counts.
 */
package com.daldanix.beem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class SentimentCircleImageView extends View {

	private int w;
	private int h;
	private Paint paintPositiveArc;
	private Paint paintNegativeArc;
	private Paint paintShadow;
	private Paint paintWatchers;
	private Paint paintCircleBackground;
	private int radius;
	private float leftX;
	private float topY;
	private int positiveColor;
	private int negativeColor;
	private int positiveSentiments;
	private int negativeSentiments;
	private int textColor;
	private String text;
	private float textSize;
	private Typeface typeface;

	/**
	 * Angles in degrees, measured clockwise from the 3 o'clock direction as Canvas.drawArc uses
	 * them.
	 */
	private float positiveArcStartAngle;
	private float positiveArcSweepAngle;
	private float negativeArcStartAngle;
	private float negativeArcSweepAngle;
	private float shadowBetweenPosistiveAndNegativeArcSweepAngle;

	public SentimentCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSentimentalBox();
	}

	public SentimentCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSentimentalBox();
	}

	public SentimentCircleImageView(Context context) {
		super(context);
		initSentimentalBox();
	}

	private void initSentimentalBox() {
		paintPositiveArc = new Paint();
		paintNegativeArc = new Paint();
		paintShadow = new Paint();
		paintWatchers = new Paint();
		paintCircleBackground = new Paint();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// With both counts zero, each colour gets 185 degrees: negative from 45 to 230, positive
		// from 225 round to 50, so the ring is fully covered and the negative arc, drawn second,
		// covers the 5-degree overlaps.
		positiveArcStartAngle = 225;
		positiveArcSweepAngle = 185;
		negativeArcStartAngle = 45;
		negativeArcSweepAngle = 185;
		shadowBetweenPosistiveAndNegativeArcSweepAngle = 4;
		
		if(positiveSentiments != 0 || negativeSentiments !=0) {


			if(positiveSentiments == 0 || negativeSentiments ==0) {
				shadowBetweenPosistiveAndNegativeArcSweepAngle = 0;
				
			}
			// A float total keeps the ratios below from using integer division.
			float total = positiveSentiments+negativeSentiments;

			// The negative arc always starts at 45 and the positive one starts where it ends; e.g.
			// 3 positive and 1 negative give a negative sweep of 90 (45 to 135) and a positive
			// sweep of 270 (135 round to 45).
			float potentialNegativeArcSweepAngle = (negativeSentiments*1.0f/total)*360;

			positiveArcStartAngle = 45+potentialNegativeArcSweepAngle;
			positiveArcSweepAngle = (positiveSentiments*1.0f/total)*360;

			negativeArcStartAngle = 45;
			negativeArcSweepAngle = potentialNegativeArcSweepAngle;

		}
		
		RectF arcRect = new RectF();
		// Square bounding box of side 2 * radius, so the arcs follow a circle of that radius
		// centred at (leftX + radius, topY + radius).
		arcRect.set(leftX, topY, leftX + (radius * 2), topY + (radius * 2));

		paintPositiveArc.setColor(getPositiveColor());
		// The stroke is centred on the arc path; radius 50 gives width 20, so the ring spans 40 to
		// 60 from the centre.
		paintPositiveArc.setStrokeWidth(radius /2.5f);
		paintPositiveArc.setAntiAlias(true);
		paintPositiveArc.setStrokeCap(Paint.Cap.BUTT);
		paintPositiveArc.setStyle(Paint.Style.STROKE);
		
		paintNegativeArc.setColor(getNegativeColor());
		paintNegativeArc.setStrokeWidth(radius /2.5f);
		paintNegativeArc.setAntiAlias(true);
		paintNegativeArc.setStrokeCap(Paint.Cap.BUTT);
		paintNegativeArc.setStyle(Paint.Style.STROKE);
		
		paintCircleBackground.setColor(Color.WHITE);
		paintCircleBackground.setAntiAlias(true);

		canvas.drawArc(arcRect, positiveArcStartAngle, positiveArcSweepAngle, false, paintPositiveArc);
		canvas.drawArc(arcRect, negativeArcStartAngle, negativeArcSweepAngle, false, paintNegativeArc);
		
		// Radius is radius minus radius / 5.4, e.g. 50 gives about 40.7, slightly beyond the
		// ring's inner edge at 40, so drawn after the arcs it trims their inner edge and fills the
		// centre.
		canvas.drawCircle(leftX+radius, topY+radius, radius-(radius/5.4f), paintCircleBackground);

		if (text != null && text.length() > 0) {
			paintWatchers.setColor(textColor);
			paintWatchers.setTextSize(textSize);
			paintWatchers.setTypeface(typeface);
			paintWatchers.setTextAlign(Paint.Align.CENTER);
			paintWatchers.setAntiAlias(true);

			// ascent is negative, so subtracting half of descent plus ascent moves the baseline
			// down to centre the glyphs; e.g. ascent -30 and descent 8 put it 11 below the centre.
			int yText = (int) ((topY + radius) - ((paintWatchers.descent() + paintWatchers.ascent()) / 2));
			canvas.drawText(text, (int)(leftX+radius), yText, paintWatchers);

		}
	}

	/**
	 * Width and height from the last onSizeChanged, 0 before the first layout.
	 */
	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public float getLeftX() {
		return leftX;
	}

	public void setLeftX(float leftX) {
		this.leftX = leftX;
	}

	public float getTopY() {
		return topY;
	}

	public void setTopY(float topY) {
		this.topY = topY;
	}

	public int getPositiveColor() {
		return positiveColor;
	}

	public void setPositiveColor(int positiveColor) {
		this.positiveColor = positiveColor;
	}

	public int getNegativeColor() {
		return negativeColor;
	}

	public void setNegativeColor(int negativeColor) {
		this.negativeColor = negativeColor;
	}

	public int getPositiveSentiments() {
		return positiveSentiments;
	}

	public void setPositiveSentiments(int positiveSentiments) {
		this.positiveSentiments = positiveSentiments;
	}

	public int getNegativeSentiments() {
		return negativeSentiments;
	}

	public void setNegativeSentiments(int negativeSentiments) {
		this.negativeSentiments = negativeSentiments;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
}
