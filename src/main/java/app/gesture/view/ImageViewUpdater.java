/*
 * Applies a transform state's matrix to a GestureImageView by copying it into the view's field i
 * and passing that to setImageMatrix; a uses its only state, b its second argument.
 */
package app.gesture.view;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureImageView;

import app.gesture.TransformState;

public class ImageViewUpdater implements GestureController.d {

	public final GestureImageView view;

	public ImageViewUpdater(GestureImageView view) {
		this.view = view;
	}

	@Override
	public void a(TransformState state) {
		view.i.set(state.matrix);
		view.setImageMatrix(view.i);
	}

	@Override
	public void b(TransformState state, TransformState out) {
		GestureImageView v = view;
		v.i.set(out.matrix);
		v.setImageMatrix(v.i);
	}
}
