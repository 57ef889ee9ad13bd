/*
 * Shows a fixed menu of text labels, each paired with an icon resource at the same index. The
 * label whose index equals selectedPosition is drawn in the theme colour, and the others use the
 * light or dark text colour for the current theme. A new row is inflated on every getView call.
 */
package us.renmeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import us.renmeto.R;
import us.renmeto.activities.BaseActivity;

public final class IconListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    String[] labels;
    int[] icons;
    /**
     * Defaults to 0, so the first row is highlighted until the field is changed, and
     * clearSelection sets it back to 0.
     */
    int selectedPosition;

    public IconListAdapter(Context aContext, String[] aLabels, int[] aIcons) {
        this.context = aContext;
        this.labels = aLabels;
        this.icons = aIcons;
    }

    /**
     * The count comes from the labels array, so icons must be at least as long or getView will
     * fail on the missing index.
     */
    public final int getCount() {
        return this.labels.length;
    }

    /**
     * Swaps both arrays without calling notifyDataSetChanged, so the caller has to refresh the
     * view.
     */
    public final void setData(String[] aLabels, int[] aIcons) {
        this.labels = aLabels;
        this.icons = aIcons;
    }

    public final void clearSelection() {
        this.selectedPosition = 0;
    }

    public final Object getItem(int position) {
        return this.labels[position];
    }

    public final long getItemId(int position) {
        return position;
    }

    /**
     * convertView is ignored. The inflater is fetched and a fresh row is inflated on every call,
     * with inflate given the parent for its layout params but not attached to it.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = this.inflater.inflate(R.layout.icon_list_item, parent, false);
        TextView label = (TextView) v.findViewById(R.id.icon_list_label);
        ImageView icon = (ImageView) v.findViewById(R.id.icon_list_icon);
        if (this.selectedPosition == position) {
            label.setTextColor(BaseActivity.themeColor);
        } else if (BaseActivity.isDarkTheme()) {
            label.setTextColor(this.context.getResources().getColor(R.color.text_light));
        } else {
            label.setTextColor(this.context.getResources().getColor(R.color.text_dark));
        }
        label.setText(this.labels[position]);
        icon.setImageResource(this.icons[position]);
        return v;
    }
}
