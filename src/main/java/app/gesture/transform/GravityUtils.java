package app.gesture.transform;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

import app.gesture.LayoutInfo;

public class GravityUtils {

	/**
	 * Shared scratch objects for every call, so use these methods from one thread only.
	 */
	public final static Matrix tempMatrix = new Matrix();
	public final static RectF tempBounds = new RectF();
	public final static Rect tempRect = new Rect();
	public final static Rect tempOutRect = new Rect();

	/**
	 * Calculates position of the image inside its viewport. Result depends on
	 * gravity.
	 */
	public static void computePosition(LayoutInfo sizes, Point out) {
		Rect bounds = tempOutRect;
		Rect templ = tempRect;

		gravityBounds(sizes, bounds);
		// Placing a zero-size box gives the anchor point of the area, for example its center for
		// CENTER.
		Gravity.apply(sizes.gravity, 0, 0, bounds, templ);

		out.set(templ.left, templ.top);
	}

	/**
	 * Calculates the gravity-positioned bounds of the image after applying the
	 * matrix.
	 */
	public static void gravityWithMatrix(Matrix matrix, LayoutInfo sizes, Rect outRect) {
		RectF r = tempBounds;
		r.set(0, 0, sizes.imageWidth, sizes.imageHeight);
		matrix.mapRect(r);
		// The mapped size is rounded to whole pixels before placement.
		int width = Math.round(r.width());
		int height = Math.round(r.height());

		Rect bounds = tempRect;
		bounds.set(0, 0, sizes.viewportWidth, sizes.viewportHeight);

		Gravity.apply(sizes.gravity, width, height, bounds, outRect);
	}

	/**
	 * Calculates the bounds for image gravity purpose only.
	 */
	public static void gravityBounds(LayoutInfo sizes, Rect outRect) {
		Rect bounds = tempRect;
		bounds.set(0, 0, sizes.viewportWidth, sizes.viewportHeight);

		// Places an area-sized box inside the viewport, using the size from LayoutInfo rather than
		// the image size.
		Gravity.apply(sizes.gravity, sizes.getAreaWidth(), sizes.getAreaHeight(), bounds, outRect);
	}

}
