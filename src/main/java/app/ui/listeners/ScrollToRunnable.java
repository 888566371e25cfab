/*
 * When run, queues a smooth vertical scroll of the activation screen's scroll view to the stored
 * offset, posting it to the view so it runs on a later pass of the UI message queue.
 */
package app.ui.listeners;

import com.milalia.eptt.android.fragment.ActivationFragment;

public final class ScrollToRunnable implements Runnable {
    public final ActivationFragment.KeyboardLayoutListener listener;
    public final Float scrollOffset;

    public ScrollToRunnable(ActivationFragment.KeyboardLayoutListener keyboardLayoutListener, Float f) {
        this.listener = keyboardLayoutListener;
        this.scrollOffset = f;
    }

    @Override
    public final void run() {
        this.listener.binding.scrollView.post(new Runnable() {
            @Override
            public final void run() {
                ScrollToRunnable scrollToRunnable = ScrollToRunnable.this;
                // The offset is truncated toward zero, so 120.7f scrolls to y 120; x stays 0, and
                // a null offset fails here on unboxing.
                scrollToRunnable.listener.binding.scrollView.smoothScrollTo(0, (int) scrollToRunnable.scrollOffset.floatValue());
            }
        });
    }
}
