package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the outside bar's container view: a plain FrameLayout.
 */
public class BarLayout extends FrameLayout {
    public BarLayout(Context context) {
        super(context);
    }
}
