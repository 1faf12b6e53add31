/*
 * Builds and shows a centred, pill-shaped message bar inside an activity's view tree, styled by
 * message type and placed near the top or bottom of the screen. Chained setters only store sizes,
 * colours, offsets and duration in fields, and nothing is drawn until show() reads them. show()
 * moves itself onto the main thread, dismisses the bar this instance last showed, and finds a
 * container by walking up from the given view. It then inflates a Material snackbar shell, swaps
 * its content for a custom TextView and sets gravity and margins. The toastTop and toastBottom
 * overloads all end in show().
 */
package com.soldanor.myutilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.SnackbarContentLayout;
import com.soldanor.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import unnamed.BarLayout;
import unnamed.Errors;
import unnamed.MessageBar;

public final class CustomSnackBar {
    @IntDef({TYPE_NORMAL, TYPE_ERROR, TYPE_SUCCESS, TYPE_INFO})
    @Retention(RetentionPolicy.SOURCE)

    public @interface Type {
    }

    /**
     * Type constants pick the pill's colour in show(); any value outside these four falls to the
     * normal colour.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_SUCCESS = 2;
    public static final int TYPE_INFO = 3;

    @IntDef({POS_TOP, POS_BOTTOM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Position {
    }

    /**
     * Positions are Gravity flags so show() can OR them with CENTER_HORIZONTAL; any value other
     * than POS_TOP is placed at the bottom.
     */
    public static final int POS_TOP = Gravity.TOP;
    public static final int POS_BOTTOM = Gravity.BOTTOM;


    public final Activity activity;
    /**
     * Holds only the bar this instance showed last, which dismiss() acts on before the next show()
     * replaces it.
     */
    public MessageBar snackbar;

    /**
     * Copied into the bar as is; setDurationShort stores -1 and setDurationLong stores 0.
     */
    public int duration = -1; // short
    /**
     * Zero keeps the TextView's default text size, because show() only applies sizes above 0.
     */
    public int textSizePx;
    public float cornerRadiusPx = 999f; // pill
    public int pillPaddingHorizontal, pillPaddingVertical;
    public int marginLeft, marginRight;
    /**
     * A value of 0 means "unset": show() then uses a quarter of the screen height for the top
     * margin and a fifth for the bottom.
     */
    public int topOffsetPx;
    public int bottomOffsetPx;

    public int textColor = Color.WHITE;
    /**
     * When not null, this colour int is used as is and replaces the per-type palette.
     */
    public Integer forcedBackgroundColor = null;

    // Palette per type
    public int normalColor = R.color.toast_normal;
    /**
     * Colour resource ids, not colour ints; show() resolves them with activity.getColor.
     */
    public int errorColor = R.color.toast_error;
    public int successColor = R.color.toast_success;
    public int infoColor = R.color.toast_info;

    public CustomSnackBar(Activity parentActivity) {
        activity = parentActivity;
        marginLeft = toPx(24);
        marginRight = toPx(24);
        pillPaddingHorizontal = toPx(24);
        pillPaddingVertical = toPx(16);
        try {
            // A missing or invalid dimension leaves the size at 0, so the TextView's default size
            // applies.
            textSizePx = parentActivity.getResources().getDimensionPixelSize(R.dimen.toast_text_size);
        } catch (Throwable t) {
            textSizePx = 0;
        }
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------

    public CustomSnackBar clearForcedBackgroundColor() {
        forcedBackgroundColor = null;
        return this;
    }

    public void dismiss() {
        try {
            // Any error from dismissing is swallowed, and the field is cleared either way so the
            // next show() starts fresh.
            if (snackbar != null) snackbar.dispatchDismiss(3);
        } catch (Throwable ignored) {

        }
        snackbar = null;
    }

    public CustomSnackBar setBottomOffsetPx(int bottomOffsetPx) {
        // Negative values are clamped to 0, which show() then treats as unset and replaces with
        // the default margin.
        this.bottomOffsetPx = Math.max(bottomOffsetPx, 0);
        return this;
    }

    public CustomSnackBar setCornerRadiusDp(float dp) {
        // Converts with the display density without rounding, for example 8dp at density 2.0 gives
        // 16f.
        cornerRadiusPx = Math.max(0f, dp * activity.getResources().getDisplayMetrics().density);
        return this;
    }

    public CustomSnackBar setCornerRadiusPx(float px) {
        cornerRadiusPx = Math.max(px, 0f);
        return this;
    }

    public CustomSnackBar setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public CustomSnackBar setDurationLong() {
        duration = 0;
        return this;
    }

    public CustomSnackBar setDurationShort() {
        duration = -1;
        return this;
    }

    public CustomSnackBar setForcedBackgroundColor(int color) {
        forcedBackgroundColor = color;
        return this;
    }

    public CustomSnackBar setMarginsDp(int leftDp, int rightDp) {
        marginLeft = toPx(leftDp);
        marginRight = toPx(rightDp);
        return this;
    }

    public CustomSnackBar setMarginsPx(int leftPx, int rightPx) {
        marginLeft = Math.max(leftPx, 0);
        marginRight = Math.max(rightPx, 0);
        return this;
    }

    /**
     * Both fractions are clamped to [0, 1] and multiplied by the screen height, e.g. 0.1 on a
     * 2000px screen gives 200px; a fraction of 0 falls back to the default in show().
     */
    public CustomSnackBar setOffsetsByScreenFraction(float topFraction, float bottomFraction) {
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        float tf = topFraction;
        if (tf < 0f) tf = 0f;
        else if (tf > 1f) tf = 1f;
        topOffsetPx = (int) (height * tf);

        float bf = bottomFraction;
        if (bf < 0f) bf = 0f;
        else if (bf > 1f) bf = 1f;
        bottomOffsetPx = (int) (height * bf);
        return this;
    }

    public CustomSnackBar setPillPaddingDp(int horizontalDp, int verticalDp) {
        pillPaddingHorizontal = toPx(horizontalDp);
        pillPaddingVertical = toPx(verticalDp);
        return this;
    }

    public CustomSnackBar setPillPaddingPx(int horizontalPx, int verticalPx) {
        pillPaddingHorizontal = Math.max(horizontalPx, 0);
        pillPaddingVertical = Math.max(verticalPx, 0);
        return this;
    }

    public CustomSnackBar setTextColor(int color) {
        textColor = color;
        return this;
    }

    /**
     * Expects a dimension resource id; on failure the size becomes 0, so the default text size is
     * used.
     */
    public CustomSnackBar setTextSize(int textSizeRes) {
        try {
            textSizePx = activity.getResources().getDimensionPixelSize(textSizeRes);
        } catch (Throwable t) {
            textSizePx = 0;
        }
        return this;
    }

    public CustomSnackBar setTextSizePx(int textSizePx) {
        this.textSizePx = Math.max(textSizePx, 0);
        return this;
    }

    public CustomSnackBar setTopOffsetPx(int topOffsetPx) {
        this.topOffsetPx = Math.max(topOffsetPx, 0);
        return this;
    }

    /**
     * All four arguments must be colour resource ids, because show() passes them to
     * activity.getColor.
     */
    public CustomSnackBar setTypeColors(int normal, int error, int success, int info) {
        this.normalColor = normal;
        this.errorColor = error;
        this.successColor = success;
        this.infoColor = info;
        return this;
    }

    public void show(@NonNull View view, @NonNull String message, @Type int type, @Position int position) {
        // An empty message shows nothing and leaves any current bar in place.
        if (message.isEmpty()) return;

        // When called off the main thread, the same call is posted to the UI thread and this call
        // returns at once, so the bar appears later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> show(view, message, type, position));
            return;
        }

        // At most one bar per instance: the previous one is dismissed before the new one is built.
        dismiss();

        final int durationCopy = this.duration;

        // 1) Trova il parent per il Snackbar
        ViewGroup suitableParent = null;
        // Walks up the parents: a CoordinatorLayout or the android.R.id.content FrameLayout stops
        // the search. Any other FrameLayout is remembered and overwritten by higher ones, so the
        // outermost plain FrameLayout is used if neither is found.
        View currentView = view;
        do {
            if (currentView instanceof CoordinatorLayout) {
                suitableParent = (ViewGroup) currentView;
                break;
            }
            if (currentView instanceof FrameLayout) {
                if (currentView.getId() == android.R.id.content) {
                    suitableParent = (ViewGroup) currentView;
                    break;
                } else {
                    suitableParent = (ViewGroup) currentView;
                }
            }
            if (currentView != null) {
                ViewParent parent = currentView.getParent();
                currentView = (parent instanceof View) ? (View) parent : null;
            }
        } while (currentView != null);

        // No container was found on the path to the root; Errors.fail is called and nothing is
        // shown.
        if (suitableParent == null) {
            Errors.fail("No suitable parent found from the given view. Please provide a valid view.");
            return;
        }

        final Context context = suitableParent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        //2) Profila template (layout Material se gli attr ci sono, fallback legacy)
        TypedArray ta = context.obtainStyledAttributes(MessageBar.STYLE_ATTRS);
        int materialLayout = ta.getResourceId(0, -1);
        int actionLayout = ta.getResourceId(1, -1);
        ta.recycle();
        // The Material 3 include layout is chosen only when the theme resolves both style
        // attributes; otherwise the older design layout is inflated.
        boolean isMaterial3 = (materialLayout != -1 && actionLayout != -1);

        final ViewGroup finalSuitableParent = suitableParent;
        SnackbarContentLayout innerContent;

        if (isMaterial3) {
            innerContent = (SnackbarContentLayout) inflater.inflate(com.google.android.material.R.layout.mtrl_layout_snackbar_include, finalSuitableParent, false);
        } else {
            innerContent = (SnackbarContentLayout) inflater.inflate(com.google.android.material.R.layout.design_layout_snackbar_include, finalSuitableParent, false);
        }

        // 3) Crea la SnackBar vuota
        snackbar = new MessageBar(context, finalSuitableParent, innerContent, innerContent);

        // recupera riferimenti ai child
        BarLayout baseLayout = snackbar.view;
        // The inflated shell is read only to clear its text; removeAllViews below drops it, and
        // the custom pill takes its place.
        SnackbarContentLayout content = (SnackbarContentLayout) baseLayout.getChildAt(0);
        TextView messageView = content.getMessageView();

        // testo vuoto nel messaggio originale
        messageView.setText("");

        // setta duration
        snackbar.duration = durationCopy;

        // prepara la base layout (divento il container principal)
        baseLayout.setBackgroundColor(Color.TRANSPARENT);
        // The base layout's background, tint, padding and elevation are cleared so that only the
        // pill's own rounded drawable and padding show.
        baseLayout.setBackgroundTintList(null);
        baseLayout.setBackgroundTintMode(null);

        // azzera padding e elevazione
        baseLayout.setPadding(0, 0, 0, 0);
        baseLayout.setElevation(0f);
        baseLayout.setTranslationZ(0f);

        baseLayout.removeAllViews();

        // crea la view dello “snack” (pillola)
        TextView snack = new TextView(view.getContext());
        snack.setText(message);
        snack.setTextColor(textColor);
        snack.setGravity(Gravity.CENTER);
        snack.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snack.setIncludeFontPadding(false);
        // Sizes are applied in raw pixels so the dimension is not scaled a second time.
        if (textSizePx > 0) snack.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);

        GradientDrawable pill = new GradientDrawable();
        pill.setShape(GradientDrawable.RECTANGLE);
        pill.setCornerRadius(cornerRadiusPx);
        // The field is read once into a local so that the null check and the colour use see the
        // same value.
        Integer override = forcedBackgroundColor;
        if (override != null) {
            pill.setColor(override);
        } else {
            int bg = normalColor;
            switch (type) {
                case TYPE_ERROR:
                    bg = errorColor;
                    break;
                case TYPE_SUCCESS:
                    bg = successColor;
                    break;
                case TYPE_INFO:
                    bg = infoColor;
                    break;
                case TYPE_NORMAL:
                default:
                    break;
            }
            // For example TYPE_SUCCESS resolves successColor, and an unknown type keeps
            // normalColor.
            pill.setColor(activity.getColor(bg));
        }
        snack.setBackground(pill);
        snack.setPadding(pillPaddingHorizontal, pillPaddingVertical,
                pillPaddingHorizontal, pillPaddingVertical);

        // Wrap-content with horizontal centre gravity keeps the pill as wide as its text, centred
        // within the base layout.
        ViewGroup.LayoutParams childLP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) childLP).gravity = Gravity.CENTER_HORIZONTAL;
        baseLayout.addView(snack, childLP);

        // posizionamento sullo schermo (top o bottom)
        ViewGroup.LayoutParams lp = baseLayout.getLayoutParams();
        // Width, gravity and margins are set only when the container gives margin layout params;
        // gravity is set only for FrameLayout or CoordinatorLayout params.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            // LARGHEZZA -> WRAP_CONTENT
            mlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            // GRAVITA’: centrata + top/bottom
            int gravityFlags = position | Gravity.CENTER_HORIZONTAL;
            if (mlp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) mlp).gravity = gravityFlags;
            } else if (mlp instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) mlp).gravity = gravityFlags;
            }

            DisplayMetrics dm = activity.getResources().getDisplayMetrics();

            // calcolo offset default (o fraction) se non settati
            int topM = (topOffsetPx > 0) ? topOffsetPx : (dm.heightPixels / 4);
            // Example: on a 2000px-tall screen with no offsets set, top bars get a 500px top
            // margin and bottom bars a 400px bottom margin.
            int bottomM = (bottomOffsetPx > 0) ? bottomOffsetPx : (dm.heightPixels / 5);

            // margini: left / right
            int left = marginLeft;
            int right = marginRight;

            // Only the edge the bar is attached to gets a vertical margin; the other one is 0.
            if (position == POS_TOP) {
                mlp.setMargins(left, topM, right, 0);
            } else {
                mlp.setMargins(left, 0, right, bottomM);
            }
            baseLayout.setLayoutParams(mlp);
        }

        try {
            // The bar is not shown for a finishing or destroyed activity, and failures from show()
            // are only printed.
            if (!activity.isFinishing() && !activity.isDestroyed()) snackbar.show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void toastBottom(int stringId, @Type int type) {
        toastBottom(activity.getString(stringId), type);
    }

    public void toastBottom(View view, int stringId, @Type int type) {
        show(view, activity.getString(stringId), type, POS_BOTTOM);
    }

    public void toastBottom(View view, @NonNull String message, @Type int type) {
        show(view, message, type, POS_BOTTOM);
    }

    /**
     * Uses the activity's android.R.id.content view as the starting point, which show() accepts
     * directly as the container.
     */
    public void toastBottom(String message, @Type int type) {
        show(activity.findViewById(android.R.id.content), message, type, POS_BOTTOM);
    }

    public void toastTop(int stringId, @Type int type) {
        toastTop(activity.getString(stringId), type);
    }

    public void toastTop(View view, int stringId, @Type int type) {
        show(view, activity.getString(stringId), type, POS_TOP);
    }

    public void toastTop(View view, @NonNull String message, @Type int type) {
        show(view, message, type, POS_TOP);
    }

    /**
     * Shows at top of the activity content
     */
    public void toastTop(String message, @Type int type) {
        show(activity.findViewById(android.R.id.content), message, type, POS_TOP);
    }

    /**
     * Rounds to the nearest pixel, e.g. 24dp at density 2.75 gives 66px; negative dp gives
     * negative pixels.
     */
    public final int toPx(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
