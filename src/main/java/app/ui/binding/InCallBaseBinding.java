/*
 * Keeps the views of an in-call screen in final public fields: a talker layout, three status
 * icons, a participant list, a root layout and a call status text. A subclass resolves the views
 * and passes them in. The constructor lets ViewDataBinding set up the root first and then assigns
 * each field once.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class InCallBaseBinding extends ViewDataBinding  {

    public static final int DEFAULT_VALUE;

    public final RelativeLayout talkerLayout;
    public final ImageView callRecordingIcon;
    public final ImageView classicCallIcon;
    public final ImageView audioPathIcon;
    public final RecyclerView participantList;
    public final ConstraintLayout rootLayout;
    public final TextView callStatusText;

    static {
        // Set to 0 when the class loads and, being final, never reassigned.
        DEFAULT_VALUE = 0;
    }

    public InCallBaseBinding(Object bindingComponent, View root, int localFieldCount
        , RelativeLayout talkerLayout
        , ImageView callRecordingIcon
        , ImageView classicCallIcon
        , ImageView audioPathIcon
        , RecyclerView participantList
        , ConstraintLayout rootLayout
        , TextView callStatusText
        ) {
        super(bindingComponent, root, localFieldCount);
        this.talkerLayout = talkerLayout;
        this.callRecordingIcon = callRecordingIcon;
        this.classicCallIcon = classicCallIcon;
        this.audioPathIcon = audioPathIcon;
        this.participantList = participantList;
        this.rootLayout = rootLayout;
        this.callStatusText = callStatusText;
    }

}
