/*
 * Keeps the toolbar and WebView of a layout in final public fields, assigned once in the
 * constructor after ViewDataBinding has set up the root.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

public abstract class WebViewBaseBinding extends ViewDataBinding  {

    /**
     * Fixed at 0 when the class loads.
     */
    public static final int DEFAULT_VALUE;

    public final Toolbar toolbar;
    public final WebView webview;

    static {
        DEFAULT_VALUE = 0;
    }

    public WebViewBaseBinding(Object bindingComponent, View root, int localFieldCount
        , AppBarLayout appBar
        , Toolbar toolbar
        , WebView webview
        ) {
        super(bindingComponent, root, localFieldCount);
        this.toolbar = toolbar;
        this.webview = webview;
    }

}
