/*
 * Binds a map configuration panel whose root is a NestedScrollView. Thirteen ids plus the root
 * fill a 14-slot array. MapBindingBase receives every slot but keeps only eight. No variables are
 * bound, so a binding pass only clears dirtyFlags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

public class MapBinding extends MapBindingBase {
    public static final SparseIntArray viewIdIndexes = new SparseIntArray();

    static {
        viewIdIndexes.put(R.id.configuration_layout, 1);
        viewIdIndexes.put(R.id.mode, 2);
        viewIdIndexes.put(R.id.map_mode_button_standard, 3);
        viewIdIndexes.put(R.id.map_mode_button_satellite, 4);
        viewIdIndexes.put(R.id.map_mode_button_terrain, 5);
        viewIdIndexes.put(R.id.details, 6);
        viewIdIndexes.put(R.id.map_details_button_traffic, 7);
        viewIdIndexes.put(R.id.map_details_button_3d, 8);
        viewIdIndexes.put(R.id.cluster_zoom, 9);
        viewIdIndexes.put(R.id.cluster_zoom_local, 10);
        viewIdIndexes.put(R.id.cluster_zoom_label, 11);
        viewIdIndexes.put(R.id.cluster_zoom_global, 12);
        viewIdIndexes.put(R.id.close, 13);
    }

    public long dirtyFlags = -1L;

    public MapBinding(final DataBindingComponent bindingComponent, final View root) {
        // The size 14 is the 13 ids plus the root at slot 0.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, null, viewIdIndexes));
    }

    // views are indexed as in viewIdIndexes, with the root at 0
    private MapBinding(final DataBindingComponent bindingComponent, final View root, final Object[] views) {
        // The three cluster-zoom texts go in descending slot order, global (12), label (11), local
        // (10), following the base's parameter order. views[1], from the configuration_layout id,
        // is passed as the ConstraintLayout. The root views[0] is the one that becomes
        // configurationLayout.
        super(bindingComponent, root, 0, (ImageView) views[13], (SeekBar) views[9], (TextView) views[12],
                (TextView) views[11], (TextView) views[10], (ConstraintLayout) views[1], (TextView) views[6],
                (Button) views[8], (Button) views[7], (Button) views[4], (Button) views[3], (Button) views[5],
                (TextView) views[2], (NestedScrollView) views[0]);
        // configurationLayout is the root here, so this clears the root's plain tag, as the other
        // bindings do through their own root fields.
        this.configurationLayout.setTag(null);
        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1L;
        }
        // Schedules a pass that ends in executeBindings, which resets dirtyFlags to 0.
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Rejects every variable id; nothing here can be set through the generic path.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
