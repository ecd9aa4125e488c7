package com.daldanix.beem.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class ImageUtils {

	/**
	 * Returns a new square bitmap, as wide as the shorter side of src, holding the centre square
	 * of src drawn as a circle. scale sets the circle's diameter as a fraction of that width: 1.0
	 * fills the square, 0.8 leaves a transparent rim of 10% on every side. A null src gives null.
	 */
	public static Bitmap getCircleBitmap(Bitmap src, float scale) {
		if (src == null) {
			return null;
		}
		int side = Math.min(src.getWidth(), src.getHeight());
		float diameter = side * scale;
		float inset = (side - diameter) / 2f;

		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// The shader maps the centre square of src onto the circle.
		Matrix matrix = new Matrix();
		matrix.setTranslate(-(src.getWidth() - side) / 2f, -(src.getHeight() - side) / 2f);
		matrix.postScale(scale, scale);
		matrix.postTranslate(inset, inset);
		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(shader);
		canvas.drawCircle(side / 2f, side / 2f, diameter / 2f, paint);
		return output;
	}
}
