/*
 * Adds a BarLayout wrapping the content to the parent on show() and removes it after the delay or
 * on dispatchDismiss.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.ContentViewCallback;

/**
 * Stand-in for the outside transient-bar class that CustomSnackBar drives: a BarLayout holding the
 * content, added to the parent by show() and removed when its duration ends or on dispatchDismiss.
 */
public class MessageBar {
    public static final int[] STYLE_ATTRS = {
            com.google.android.material.R.attr.snackbarButtonStyle,
            com.google.android.material.R.attr.snackbarTextViewStyle};
    private static final int SHORT_MS = 1500;
    private static final int LONG_MS = 2750;

    public final BarLayout view;
    /** -1 short, 0 long, else milliseconds. */
    public int duration = -1;
    private final ViewGroup parent;
    private final Runnable hide = this::remove;

    public MessageBar(Context context, ViewGroup parent, View content, ContentViewCallback callback) {
        this.parent = parent;
        view = new BarLayout(context);
        view.setLayoutParams(parent instanceof CoordinatorLayout
                ? new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(content);
    }

    public void show() {
        if (view.getParent() == null)
            parent.addView(view);
        view.removeCallbacks(hide);
        // Unlike Material's bar, -2 (indefinite) isn't special here, so the bar hides almost at
        // once.
        view.postDelayed(hide, duration == -1 ? SHORT_MS : duration == 0 ? LONG_MS : duration);
    }

    public void dispatchDismiss(int event) {
        view.removeCallbacks(hide);
        remove();
    }

    private void remove() {
        if (view.getParent() != null)
            parent.removeView(view);
    }
}
