/*
 * Draws a rectangle in backgroundColor between the four position fields, then draws the current
 * text centred in the view. When a set of candidate texts is given, all of them are measured at
 * textSize and the size is lowered until the widest fits within 90% of getW(), so every value in
 * the set is drawn at the same size. backgroundColor and textColor are boxed and are unboxed by
 * setColor, so both must be set before the first draw or it throws NullPointerException.
 */
package com.daldanix.beem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class SentimentBoxButtonImageView extends BaseBeemView {

	private float positionTop;
	private float positionLeft;
	private float positionRight;
	private float positionBottom;
	private String text;
	private float textSize;
	private float positionY;
	private String[] allAvailableTextValues;
	private Typeface typeface;
	/**
	 * Used only for measuring, so the paint from getPaint() keeps the settings used for drawing.
	 */
	private Paint tempPaint = new Paint();
	private Integer textColor;
	private Integer backgroundColor;

	public SentimentBoxButtonImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SentimentBoxButtonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SentimentBoxButtonImageView(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		getPaint().setColor(backgroundColor);
		getPaint().setStrokeWidth(3);
		canvas.drawRect(positionLeft, positionTop, positionRight, positionBottom, getPaint());

	
		float calculatedTextSize = textSize;
		// Sizing from the whole set, not just the current text, keeps the font size steady when
		// text switches between those values.
		if (allAvailableTextValues != null) {
			float max = 0;
			String maxText = "";
			for (String currentText : allAvailableTextValues) {
				tempPaint.setAntiAlias(true);
				tempPaint.setTextSize(textSize);
				tempPaint.setTypeface(typeface);
				tempPaint.setTextAlign(Paint.Align.CENTER);

				float currentSize = tempPaint.measureText(currentText);

				if (currentSize > max) {
					max = currentSize;
					maxText = currentText;
				}
			}
			// For example, at textSize 40 the widest value measuring 220 gets shrunk until it is
			// no wider than 90% of getW().
			calculatedTextSize = calculateFitTextSize(max, maxText);
		}
		if (text != null && text.length() > 0) {
			getPaint().setColor(textColor);
			getPaint().setAntiAlias(true);
			getPaint().setTextSize(calculatedTextSize);
			getPaint().setTypeface(typeface);
			getPaint().setTextAlign(Paint.Align.CENTER);

			// The bounds of the actual glyphs give the text height; the baseline is set half that
			// height below the view's vertical midpoint, e.g. height 20 and getH() 100 give a
			// baseline of 60.
			Rect rect = new Rect();
			getPaint().getTextBounds(text, 0, text.length(), rect);

			int height = rect.bottom - rect.top;

			canvas.drawText(text, getW() / 2, getH() / 2 + height / 2, getPaint());
		}
	}

	/**
	 * Starts from textSize and lowers it by one per pass, remeasuring textUsedToCalculate, until
	 * its width is at most getW() minus 10%; e.g. getW() 200 gives a limit of 180. currentTextSize
	 * must be that text's width at textSize, or the first comparison is wrong.
	 */
	private float calculateFitTextSize(float currentTextSize, String textUsedToCalculate) {
		float finalSize = textSize;
		float modifiedTextSize = currentTextSize;
		float maxAllowedSize = getW() - (getW() * 0.1f);

		while (modifiedTextSize > maxAllowedSize) {
			finalSize--;
			tempPaint.setAntiAlias(true);
			tempPaint.setTextSize(finalSize);
			tempPaint.setTypeface(typeface);
			tempPaint.setTextAlign(Paint.Align.CENTER);
			modifiedTextSize = tempPaint.measureText(textUsedToCalculate);
		}
		return finalSize;
	}

	public float getPositionTop() {
		return positionTop;
	}

	public void setPositionTop(float positionTop) {
		this.positionTop = positionTop;
	}

	public float getPositionLeft() {
		return positionLeft;
	}

	public void setPositionLeft(float positionLeft) {
		this.positionLeft = positionLeft;
	}

	public float getPositionRight() {
		return positionRight;
	}

	public void setPositionRight(float positionRight) {
		this.positionRight = positionRight;
	}

	public float getPositionBottom() {
		return positionBottom;
	}

	public void setPositionBottom(float positionBottom) {
		this.positionBottom = positionBottom;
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

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getPositionY() {
		return positionY;
	}

	public void setPositionY(float positionY) {
		this.positionY = positionY;
	}

	public String[] getAllAvailableTextValues() {
		return allAvailableTextValues;
	}

	public void setAllAvailableTextValues(String... allAvailableTextValues) {
		this.allAvailableTextValues = allAvailableTextValues;
	}

	public Paint getTempPaint() {
		return tempPaint;
	}

	public void setTempPaint(Paint tempPaint) {
		this.tempPaint = tempPaint;
	}

	public Integer getTextColor() {
		return textColor;
	}

	public void setTextColor(Integer textColor) {
		this.textColor = textColor;
	}

	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

}
