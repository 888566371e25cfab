/*
 * Keeps typed, public references to the views of one screen (a toolbar, five radio buttons, a
 * RecyclerView, a linear progress indicator and a status text), so callers reach them without view
 * lookups. A concrete subclass finds the views and passes them in. The constructor first lets
 * ViewDataBinding set up its bookkeeping for the root, then assigns each final field once.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public abstract class AudioSettingsBaseBinding extends ViewDataBinding  {

    /**
     * Fixed at 0 in the static block below and final, so it cannot change after the class loads.
     */
    public static final int DEFAULT_VALUE;

    public final Toolbar toolbar;
    public final AppCompatRadioButton radioOne;
    public final AppCompatRadioButton radioTwo;
    public final AppCompatRadioButton radioThree;
    public final AppCompatRadioButton radioFour;
    public final AppCompatRadioButton radioFive;
    public final RecyclerView recyclerView;
    public final LinearProgressIndicator progressIndicator;
    public final TextView statusText;

    static {
        DEFAULT_VALUE = 0;
    }

    public AudioSettingsBaseBinding(Object bindingComponent, View root, int localFieldCount
        , AppBarLayout appBar
        , Toolbar toolbar
        , RadioGroup rg
        , AppCompatRadioButton radioOne
        , AppCompatRadioButton radioTwo
        , AppCompatRadioButton radioThree
        , AppCompatRadioButton radioFour
        , AppCompatRadioButton radioFive
        , RecyclerView recyclerView
        , LinearProgressIndicator progressIndicator
        , TextView statusText
        , TextView titleText
        ) {
        // Must come first, as Java requires; each field below is then written exactly once and can
        // never be pointed at another view.
        super(bindingComponent, root, localFieldCount);
        this.toolbar = toolbar;
        this.radioOne = radioOne;
        this.radioTwo = radioTwo;
        this.radioThree = radioThree;
        this.radioFour = radioFour;
        this.radioFive = radioFive;
        this.recyclerView = recyclerView;
        this.progressIndicator = progressIndicator;
        this.statusText = statusText;
    }
}
