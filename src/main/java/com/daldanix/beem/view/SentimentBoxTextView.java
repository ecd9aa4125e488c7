/*
 * Draws one line of text centred horizontally, with its baseline placed from positionY and the
 * font size. If a set of candidate texts is given, the widest of them at textSize decides a shared
 * smaller size that fits within the full getW(), so switching between those values does not change
 * the size. The base view then draws after the text.
 */
package com.daldanix.beem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class SentimentBoxTextView extends BaseBeemView {

	private String text;
	private float textSize;
	private float positionY;
	private String[] allAvailableTextValues;
	private Typeface typeface;
	private Paint tempPaint = new Paint();
	/**
	 * Defaults to 0, which Android reads as fully transparent, so it must be set for the text to
	 * show.
	 */
	private int color;

	public SentimentBoxTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SentimentBoxTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SentimentBoxTextView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		float calculatedTextSize = textSize;
		// Only the widest candidate matters; an empty or null text is skipped for drawing but the
		// size is still worked out.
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
			calculatedTextSize = calculateFitTextSize(max, maxText);
		}
		if (text != null && text.length() > 0) {
			getPaint().setColor(color);
			getPaint().setAntiAlias(true);
			getPaint().setTextSize(calculatedTextSize);
			getPaint().setTypeface(typeface);
			getPaint().setTextAlign(Paint.Align.CENTER);
			// Baseline is getH() minus positionY plus the size, e.g. getH() 100, positionY 60 and
			// size 20 put it at 60.
			canvas.drawText(text, getW() / 2, getH() - getPositionY() + calculatedTextSize, getPaint());
		}
		super.onDraw(canvas);
	}

	/**
	 * Lowers the size by one per pass from textSize until textUsedToCalculate measures no wider
	 * than getW(); currentTextSize must be its width at textSize.
	 */
	private float calculateFitTextSize(float currentTextSize, String textUsedToCalculate) {
		float finalSize = textSize;
		float modifiedTextSize = currentTextSize;
		while (modifiedTextSize > getW()) {
			finalSize--;
			tempPaint.setAntiAlias(true);
			tempPaint.setTextSize(finalSize);
			tempPaint.setTypeface(typeface);
			tempPaint.setTextAlign(Paint.Align.CENTER);
			modifiedTextSize = tempPaint.measureText(textUsedToCalculate);
		}
		return finalSize;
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

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public String[] getAllAvailableTextValues() {
		return allAvailableTextValues;
	}

	public void setAllAvailableTextValues(String... allAvailableTextValues) {
		this.allAvailableTextValues = allAvailableTextValues;
	}

}
