/*
 * Holds the auto-call screen's widgets as public final fields, filled once by the constructor from
 * views a subclass has looked up. After that, callers reach the widgets directly. Of the 23 view
 * arguments, 21 are kept; the toolbarLayout app bar and the stripButtonLayout container are
 * accepted but dropped. The local field count goes straight through to ViewDataBinding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class AutoCallBindingBase extends ViewDataBinding {
    public static final int DEFAULT_VALUE = 0;

    public final AppCompatButton startStopButton;

    /**
     * These four radio buttons come in as parameters in the order custom, default, history,
     * recording. AutoCallBinding fills them from slots 7, 4, 5 and 6 in that order.
     */
    public final RadioButton customRadio;

    public final RadioButton defaultRadio;

    public final RadioButton historyRadio;

    public final RadioButton recordingRadio;

    /**
     * Each of the six edit-text fields pairs by its name prefix with one of the six
     * TextInputLayout fields below. Both come from ids sharing the same number, for example input1
     * and layout1.
     */
    public final TextInputEditText voiceBurstsInput;

    public final TextInputEditText floorIdleInput;

    public final TextInputEditText delayBetweenCallsInput;

    public final TextInputEditText floorGrantedInput;

    public final TextInputEditText startDelayInput;

    public final TextInputEditText emailAfterCallInput;

    public final TextInputLayout voiceBurstsLayout;

    public final TextInputLayout floorIdleLayout;

    public final TextInputLayout delayBetweenCallsLayout;

    public final TextInputLayout floorGrantedLayout;

    public final TextInputLayout startDelayLayout;

    public final TextInputLayout emailAfterCallLayout;

    public final RadioGroup stripRadioGroup;

    public final AppCompatSpinner spinner;

    public final SwitchMaterial switcharoo;

    public final Toolbar toolbar;

    /**
     * Callers pass every argument by position. Swapping two parameters of the same type, such as
     * two of the four RadioButtons or two of the six inputs, would still compile but would point
     * the fields at the wrong widgets.
     */
    public AutoCallBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
            AppCompatButton startStopButton, AppBarLayout toolbarLayout, RadioButton customRadio,
            RadioButton defaultRadio, RadioButton historyRadio, RadioButton recordingRadio,
            TextInputEditText voiceBurstsInput, TextInputEditText floorIdleInput,
            TextInputEditText delayBetweenCallsInput, TextInputEditText floorGrantedInput,
            TextInputEditText startDelayInput, TextInputEditText emailAfterCallInput,
            TextInputLayout voiceBurstsLayout, TextInputLayout floorIdleLayout,
            TextInputLayout delayBetweenCallsLayout, TextInputLayout floorGrantedLayout,
            TextInputLayout startDelayLayout, TextInputLayout emailAfterCallLayout,
            LinearLayout stripButtonLayout, RadioGroup stripRadioGroup, AppCompatSpinner spinner,
            SwitchMaterial switcharoo, Toolbar toolbar) {
        // ViewDataBinding takes the component, the root and the local field count. AutoCallBinding
        // passes 0 as that count.
        super(_bindingComponent, _root, _localFieldCount);
        this.startStopButton = startStopButton;
        this.customRadio = customRadio;
        this.defaultRadio = defaultRadio;
        this.historyRadio = historyRadio;
        this.recordingRadio = recordingRadio;
        this.voiceBurstsInput = voiceBurstsInput;
        this.floorIdleInput = floorIdleInput;
        this.delayBetweenCallsInput = delayBetweenCallsInput;
        this.floorGrantedInput = floorGrantedInput;
        this.startDelayInput = startDelayInput;
        this.emailAfterCallInput = emailAfterCallInput;
        this.voiceBurstsLayout = voiceBurstsLayout;
        this.floorIdleLayout = floorIdleLayout;
        this.delayBetweenCallsLayout = delayBetweenCallsLayout;
        this.floorGrantedLayout = floorGrantedLayout;
        this.startDelayLayout = startDelayLayout;
        this.emailAfterCallLayout = emailAfterCallLayout;
        this.stripRadioGroup = stripRadioGroup;
        this.spinner = spinner;
        this.switcharoo = switcharoo;
        this.toolbar = toolbar;
    }
}
