/*
 * Keeps the views of an image selection screen in final public fields: the cancel and done
 * buttons, progress bar, list, empty text and selected-count text. The constructor assigns each
 * field once, after ViewDataBinding takes the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ImageSelectionBaseBinding extends ViewDataBinding  {

    public static final int DEFAULT_VALUE;

    public final ImageButton btnCancelSelection;
    public final ImageButton btnSelectionDone;
    public final ProgressBar progress;
    public final RecyclerView recyclerView;
    public final TextView tvEmpty;
    public final TextView txtSelectedImagesCount;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Parameter names differ from field names: cancelButton goes to btnCancelSelection, doneButton
     * to btnSelectionDone, progressBar to progress, emptyText to tvEmpty and selectedCountText to
     * txtSelectedImagesCount.
     */
    public ImageSelectionBaseBinding(Object bindingComponent, View root, int localFieldCount
        , ImageButton cancelButton
        , ImageButton doneButton
        , ConstraintLayout headerContainer
        , ProgressBar progressBar
        , RecyclerView recyclerView
        , TextView emptyText
        , TextView selectedCountText
        ) {
        super(bindingComponent, root, localFieldCount);
        this.btnCancelSelection = cancelButton;
        this.btnSelectionDone = doneButton;
        this.progress = progressBar;
        this.recyclerView = recyclerView;
        this.tvEmpty = emptyText;
        this.txtSelectedImagesCount = selectedCountText;
    }

}
