/*
 * Holds final references to views of a settings layout: a material text input field, a RadioGroup,
 * a SwipeRefreshLayout, a RecyclerView, a toolbar and two radio buttons. Each reference is set
 * once in the constructor, after the parent binding is built, and is never reassigned.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class SettingsBindingBase extends ViewDataBinding {
    public static final int includedLayouts = 0;
    public final TextInputEditText action1EditText;
    public final RadioGroup allowAllEncryptedCalls;
    public final SwipeRefreshLayout dstFileRefreshContainer;
    public final RecyclerView dstFileRv;
    public final Toolbar fileTransferProfileToolbar;
    public final RadioButton rbManageFileMediaEncryptionAuto;
    public final RadioButton rbManageFileMediaEncryptionNone;

    /**
     * Each stored argument goes to the field of the same name, so callers must pass every view in
     * the position its parameter name shows.
     */
    public SettingsBindingBase(Object _bindingComponent, View _root, int _localFieldCount, ConstraintLayout fileTransProfileContainer, TextInputEditText action1EditText, RadioGroup allowAllEncryptedCalls, SwipeRefreshLayout dstFileRefreshContainer, RecyclerView dstFileRv, Toolbar fileTransferProfileToolbar, RadioButton rbManageFileMediaEncryptionAuto, RadioButton rbManageFileMediaEncryptionNone, TextInputLayout textFieldAction1) {
        super(_bindingComponent, _root, _localFieldCount);
        this.action1EditText = action1EditText;
        this.allowAllEncryptedCalls = allowAllEncryptedCalls;
        this.dstFileRefreshContainer = dstFileRefreshContainer;
        this.dstFileRv = dstFileRv;
        this.fileTransferProfileToolbar = fileTransferProfileToolbar;
        this.rbManageFileMediaEncryptionAuto = rbManageFileMediaEncryptionAuto;
        this.rbManageFileMediaEncryptionNone = rbManageFileMediaEncryptionNone;
    }
}
