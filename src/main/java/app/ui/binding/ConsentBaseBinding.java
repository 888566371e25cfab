/*
 * Exposes the accept and decline buttons and the personal information text of a consent screen as
 * final public fields, set once by the constructor after ViewDataBinding has taken the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

public abstract class ConsentBaseBinding extends ViewDataBinding  {

    /**
     * Set to 0 once by the static initializer.
     */
    public static final int DEFAULT_VALUE;

    public final Button consentAcceptButton;
    public final Button consentDeclineButton;
    public final TextView personalInformationTv;

    static {
        DEFAULT_VALUE = 0;
    }

    public ConsentBaseBinding(Object bindingComponent, View root, int localFieldCount
        , AppBarLayout appBar
        , Button consentAcceptButton
        , Button consentDeclineButton
        , Toolbar consentToolbar
        , LinearLayout linearLayout
        , TextView locationTv
        , TextView microphoneTv
        , TextView personalInformationTv
        , TextView privacyTv
        , ScrollView sv
        ) {
        // Of the ten views the constructor receives, only these three are kept in fields.
        super(bindingComponent, root, localFieldCount);
        this.consentAcceptButton = consentAcceptButton;
        this.consentDeclineButton = consentDeclineButton;
        this.personalInformationTv = personalInformationTv;
    }

}
