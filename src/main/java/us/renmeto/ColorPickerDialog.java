/*
 * Shows a retained dialog fragment with a grid of round color swatches, colored from the
 * picker_colors array, and reports the tapped swatch's index and color to a listener before
 * dismissing. showColorPicker must be called first: it stores the listener and title color, puts
 * the preselected index in arguments and shows the fragment. onCreateDialog then reads the colors
 * and styles each grid child, whose tag is its index into colors. A positive button opens the
 * app's store page and leaves the dialog open.
 */
package us.renmeto;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public final class ColorPickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Listener and titleRes live only in fields, not arguments; the instance is retained, so a
     * turned screen keeps them.
     */
    private OnColorSelectedListener listener;
    private int titleRes;
    /**
     * Rebuilt on every onCreateDialog; index i belongs to grid child i.
     */
    private int[] colors;

    @Override
    public final void onClick(View v) {
        // Only swatch frames get a tag, so views without one are ignored; the tag indexes colors.
        if (v.getTag() != null) {
            int index = (Integer) v.getTag();
            if (listener != null) {
                listener.onColorSelected(index, colors[index]);
            }
            dismiss();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // autoDismiss is off so the store button does not close the dialog; swatch clicks close it
        // through dismiss.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.choose_color)
                .titleColorRes(titleRes)
                .autoDismiss(false)
                .positiveText(R.string.open_store)
                .customView(R.layout.dialog_color_picker, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public final void onClick(MaterialDialog dialog, DialogAction which) {
                        // Opens this app's store page; without a store app, its web page
                        AppRater.openStorePage(getActivity(), getActivity().getPackageName());

                    }
                }).build();

        TypedArray a = getActivity().getResources().obtainTypedArray(R.array.picker_colors);
        colors = new int[a.length()];
        for (int i = 0; i < a.length(); i++) {
            colors[i] = a.getColor(i, 0);
        }
        a.recycle();

        GridLayout grid = (GridLayout) dialog.getCustomView().findViewById(R.id.grid);
        // -1 when no preselect argument is set, which matches no index, so every check mark stays
        // hidden.
        int preselect = getArguments().getInt("preselect", -1);

        // The grid must not have more children than the array has colors, or colors[i] throws.
        for (int i = 0; i < grid.getChildCount(); i++) {
            FrameLayout fl = (FrameLayout) grid.getChildAt(i);
            fl.setTag(i);
            fl.setOnClickListener(this);
            // The first child of each frame is the check mark, shown only on the preselected
            // index.
            View check = fl.getChildAt(0);
            check.setVisibility(preselect != i ? View.GONE : View.VISIBLE);

            final int color = colors[i];
            ShapeDrawable sd = new ShapeDrawable(new OvalShape());
            sd.getPaint().setColor(color);

            final int pressedColor = darken(color);
            ShapeDrawable sda = new ShapeDrawable(new OvalShape());
            sda.getPaint().setColor(pressedColor);

            StateListDrawable sdl = new StateListDrawable();
            // Unpressed shows the color, pressed the darkened one.
            sdl.addState(new int[]{-android.R.attr.state_pressed}, sd);
            sdl.addState(new int[]{android.R.attr.state_pressed}, sda);

            // From Lollipop the state list is wrapped in a ripple whose color is the darkened
            // swatch color when unpressed and the swatch color when pressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ColorStateList rippleColors = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_pressed}
                        },
                        new int[]{
                                darken(colors[i]),
                                colors[i]
                        });
                setBackgroundCompat(fl, new RippleDrawable(rippleColors, sdl, null));
            } else {
                setBackgroundCompat(fl, sdl);
            }
        }

        return dialog;
    }

    @Override
    public final void onDestroyView() {
        // The retained fragment outlives the old dialog; dismissing that one must not close it.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @SuppressWarnings("deprecation")
    private static void setBackgroundCompat(View v, Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }

    /**
     * Scales the HSV value by 0.9, so a color with value 1.0 gets 0.9 and keeps its hue and
     * saturation; black stays black.
     */
    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.9f;
        return Color.HSVToColor(hsv);
    }

    public final void showColorPicker(AppCompatActivity activity, int preselect, OnColorSelectedListener callback, int titleRes) {
        listener = callback;
        this.titleRes = titleRes;
        setRetainInstance(true);

        // preselect goes through arguments, so a recreated dialog shows the same check mark.
        Bundle args = new Bundle();
        args.putInt("preselect", preselect);
        setArguments(args);
        show(activity.getSupportFragmentManager(), "COLOR_SELECTOR");
    }

    public interface OnColorSelectedListener {

        void onColorSelected(int index, int color);
    }
}
