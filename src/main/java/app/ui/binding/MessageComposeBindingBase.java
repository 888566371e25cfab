/*
 * Holds the message compose screen's widgets as public final fields and declares setModel for
 * subclasses to supply the view model. The constructor keeps 14 of its 18 view arguments. chatBox,
 * constraintLayout, firstMessageSent and messageComposeDivider are accepted but not stored.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.milalia.eptt.android.viewmodel.MessageComposeViewModel;

public abstract class MessageComposeBindingBase extends ViewDataBinding {
    public static final int DEFAULT_VALUE = 0;

    public final TextInputEditText edtMessageCompose;

    /**
     * Declared with the fully qualified name, but it is the same Group type imported for the other
     * group fields.
     */
    public final androidx.constraintlayout.widget.Group emptyConversationGroup;

    public final Group imageAttachmentGroup;

    public final ImageView imvScrollToBottom;

    public final ImageView imvSend;

    public final ImageView ivAttach;

    public final Group newMessageIconViewGroup;

    public final RecyclerView rvAttachedImages;

    public final RecyclerView rvMessages;

    public final SwipeRefreshLayout swipeRefresh;

    public final Toolbar toolbar;

    public final TextView txtLoadMore;

    public final TextView txtNewConversation;

    public final TextView txtToolBarTitle;

    /**
     * Several parameters share a type: three Group, two RecyclerView, two ConstraintLayout and
     * three ImageView. Swapping two of the same type at a call site would compile but point fields
     * at the wrong widgets.
     */
    public MessageComposeBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
            ConstraintLayout chatBox, ConstraintLayout constraintLayout,
            TextInputEditText edtMessageCompose, androidx.constraintlayout.widget.Group emptyConversationGroup,
            ProgressBar firstMessageSent, Group imageAttachmentGroup,
            ImageView imvScrollToBottom, ImageView imvSend, ImageView ivAttach, View messageComposeDivider,
            Group newMessageIconViewGroup, RecyclerView rvAttachedImages,
            RecyclerView rvMessages, SwipeRefreshLayout swipeRefresh, Toolbar toolbar,
            TextView txtLoadMore, TextView txtNewConversation, TextView txtToolBarTitle) {
        // Only the component, the root and the local field count go up; each view is stored in the
        // assignments that follow.
        super(_bindingComponent, _root, _localFieldCount);
        this.edtMessageCompose = edtMessageCompose;
        this.emptyConversationGroup = emptyConversationGroup;
        this.imageAttachmentGroup = imageAttachmentGroup;
        this.imvScrollToBottom = imvScrollToBottom;
        this.imvSend = imvSend;
        this.ivAttach = ivAttach;
        this.newMessageIconViewGroup = newMessageIconViewGroup;
        this.rvAttachedImages = rvAttachedImages;
        this.rvMessages = rvMessages;
        this.swipeRefresh = swipeRefresh;
        this.toolbar = toolbar;
        this.txtLoadMore = txtLoadMore;
        this.txtNewConversation = txtNewConversation;
        this.txtToolBarTitle = txtToolBarTitle;
    }

    /**
     * Subclasses decide what happens to the model. MessageComposeBinding implements this with an
     * empty body.
     */
    public abstract void setModel(MessageComposeViewModel model);
}
