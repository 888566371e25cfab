/*
 * Abstract data-binding holder for a device list screen. It keeps the RecyclerView of devices, the
 * root ConstraintLayout and the text shown when there are no devices as public final fields, set
 * once from the views a subclass finds in the inflated layout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class DeviceListBaseBinding extends ViewDataBinding {

    public final RecyclerView devicesList;
    public final ConstraintLayout rootLayout;
    public final TextView noDevicesText;
    public static final int defaultId = 0;

    public DeviceListBaseBinding(final Object bindingComponent,
                                 final View root, final int localFieldCount, final RecyclerView devicesList, final ConstraintLayout rootLayout, final TextView noDevicesText) {
        super(bindingComponent, root, localFieldCount);
        this.devicesList = devicesList;
        this.rootLayout = rootLayout;
        this.noDevicesText = noDevicesText;
    }
}
