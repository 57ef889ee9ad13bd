/*
 * Binds a list of AppInfo rows to recycled views, each with a checkbox, a title, a size and
 * details line, an icon and an action button. Checkbox changes and action taps go to the
 * AppListListener, and icons are loaded through the IconLoader, which setFlinging pauses during
 * scrolls. The first filtering pass snapshots the current items into originalItems, and later
 * passes filter that snapshot by name. setItems drops the snapshot. The select and mark helpers
 * change flags on the AppInfo objects and then refresh the list.
 */
package us.renmeto.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import us.renmeto.R;
import us.renmeto.activities.BaseActivity;
import us.renmeto.listeners.AppListListener;
import us.renmeto.loader.IconLoader;
import us.renmeto.model.AppInfo;

public class AppListAdapter extends BaseAdapter implements Filterable {
    /**
     * May be null. In that case setFlinging and resetFilter do nothing and getView loads no icons.
     */
    protected IconLoader callback;
    protected LayoutInflater inflater;
    protected AppListListener itemClickListener;
    protected int itemLayoutRes;
    protected List<AppInfo> items;
    /**
     * Stays null until the first performFiltering call, and setItems sets it back to null.
     * Filtering always reads from this list rather than from the filtered items.
     */
    protected List<AppInfo> originalItems;
    /**
     * Reassigned for each row in getView before it is applied, so it only ever holds the colour of
     * the last bound row.
     */
    protected int textColor;
    /**
     * Private and not reassigned anywhere in this class, so getView always shows the checkboxes.
     */
    private boolean showCheckboxes = true;
    private boolean showSelectedOnly = false;

    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    public final class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public TextView subtitleView;
        public ImageButton actionButton;
        public CheckBox checkBox;
        public final void setTitle(String title) {
            this.titleView.setText(title);
        }
    }

    public final Object getItem(int position) {
        return getItemAt(position);
    }

    public AppListAdapter(Context mContext, IconLoader loader, AppListListener l, int layout) {
        this.inflater = LayoutInflater.from(mContext);
        this.callback = loader;
        this.itemClickListener = l;
        this.itemLayoutRes = layout;
        this.items = new ArrayList();
    }

    /**
     * Pausing the loader while the list flings keeps icon loads from running for rows that are
     * scrolling past.
     */
    public final void setFlinging(boolean flinging) {
        if (this.callback != null) {
            this.callback.setPaused(flinging);
        }
    }

    /**
     * Sorts the current, possibly filtered list in place. The filter snapshot keeps its own order.
     */
    public final void sortItems(Comparator<AppInfo> comparator) {
        if (this.items != null) {
            Collections.sort(this.items, comparator);
            notifyDataSetChanged();
        }
    }

    public final void deselectAll() {
        for (AppInfo tick : this.items) {
            tick.setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Checks every item that is not excluded and leaves excluded items as they are.
     */
    public final void selectUnchecked() {
        for (AppInfo tick : this.items) {
            if (!tick.isExcluded()) {
                tick.setChecked(true);
            }
        }
        notifyDataSetChanged();
    }

    public final void selectAll() {
        for (AppInfo tick : this.items) {
            tick.setChecked(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Compares package names ignoring case and removes only the first match, and only from the
     * current list, not from the filter snapshot. The list is refreshed even when nothing matched.
     */
    public final void removeItemByName(String name) {
        for (int i = 0; i < this.items.size(); i++) {
            if (((AppInfo) this.items.get(i)).getPackageName().equalsIgnoreCase(name)) {
                this.items.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An index at or past the end is ignored, with no refresh.
     */
    public final void removeItemAt(int index) {
        if (this.items != null && index < this.items.size()) {
            this.items.remove(index);
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Clamps the position into the list's range. With 5 items, position 7 reads index 4 and
     * position -2 reads index 0.
     */
    public final AppInfo getItemAt(int position) {
        if (position < 0) {
            position = 0;
        }
        if (position >= getCount()) {
            position = getCount() - 1;
        }
        return (AppInfo) this.items.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Inflates and tags a new row only when no recycled view is passed in. Otherwise it reuses the
     * cached holder.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final AppInfo appInfo;
        if (convertView == null) {
            convertView = this.inflater.inflate(this.itemLayoutRes, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.app_title);
            holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.app_subtitle);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.app_checkbox);
            holder.actionButton = (ImageButton) convertView.findViewById(R.id.app_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // With an empty list the row is returned unbound.
        if (this.items.size() > 0) {
            appInfo = (AppInfo) this.items.get(position);
            if (this.showCheckboxes) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // The new listener must be attached before setChecked below. Otherwise a recycled
            // row's old listener would fire and write this row's checked state into the previous
            // row's AppInfo.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    appInfo.setChecked(isChecked);
                    if (AppListAdapter.this.itemClickListener != null) {
                        AppListAdapter.this.itemClickListener.onSelectionChanged();
                    }
                }
            });
            holder.checkBox.setChecked(appInfo.isChecked());
            // Highlighted items use the theme colour. Other items use white on the dark theme and
            // black on the light one.
            if (appInfo.isHighlighted()) {
                this.textColor = BaseActivity.themeColor;
            } else {
                if (BaseActivity.isDarkTheme()) {
                    this.textColor = Color.WHITE;
                } else {
                    this.textColor = Color.BLACK;
                }
            }
            holder.titleView.setTextColor(this.textColor);
            holder.subtitleView.setTextColor(this.textColor);
            holder.setTitle(appInfo.getName() + " V" + appInfo.getVersion());
            // A null size is shown as "0 KB", followed by three spaces and the details.
            if (appInfo.getSize() == null) {
                holder.subtitleView.setText("0 KB   " + appInfo.getDetails());
            } else {
                holder.subtitleView.setText(appInfo.getSizeText() + "   " + appInfo.getDetails());
            }
            // The item is looked up by position when the button is clicked, not when the row is
            // bound. So if the list has changed in between, the listener receives whatever item is
            // at that index then.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    if (AppListAdapter.this.itemClickListener != null) {
                        AppListAdapter.this.itemClickListener.onActionClick(v, (AppInfo) AppListAdapter.this.items.get(position));
                    }
                }
            });
            // The icon key is the icon path normally, and the package name while showSelectedOnly
            // is set.
            if (this.callback != null) {
                if (!this.showSelectedOnly) {
                    this.callback.loadIcon(appInfo.getIconPath(), holder.iconView);
                } else {
                    this.callback.loadIcon(appInfo.getPackageName(), holder.iconView);
                }
            }
        }
        return convertView;
    }

    /**
     * Stores the given list without copying it and drops the filter snapshot. It does not refresh,
     * so callers must call notifyDataSetChanged themselves.
     */
    public final void setItems(List<AppInfo> items) {
        this.items = items;
        this.originalItems = null;
    }

    /**
     * Only clears the flag and resets the loader. The displayed items are left unchanged.
     */
    public final void resetFilter() {
        this.showSelectedOnly = false;
        if (this.callback != null) {
            this.callback.reset();
        }
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, and the two share the items and originalItems fields.
     */
    public Filter getFilter() {
        return new Filter() {
            protected final void publishResults(CharSequence constraint, FilterResults results) {
                AppListAdapter.this.items = (List) results.values;
                AppListAdapter.this.notifyDataSetChanged();
            }

            protected final FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<AppInfo> filteredItems = new ArrayList();
                if (AppListAdapter.this.items == null) {
                    results.count = filteredItems.size();
                    results.values = filteredItems;
                } else {
                    if (AppListAdapter.this.originalItems == null) {
                        AppListAdapter.this.originalItems = new ArrayList(AppListAdapter.this.items);
                    }
                    // With an empty constraint the snapshot itself is published, so items and
                    // originalItems then refer to the same list object.
                    if (constraint == null || constraint.length() == 0) {
                        results.count = AppListAdapter.this.originalItems.size();
                        results.values = AppListAdapter.this.originalItems;
                    } else {
                        // Matches names by case-insensitive substring, so "MAP" keeps an app named
                        // "Google Maps".
                        CharSequence lowerConstraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < AppListAdapter.this.originalItems.size(); i++) {
                            AppInfo appInfo = (AppInfo) AppListAdapter.this.originalItems.get(i);
                            if (appInfo.getName().toLowerCase().contains(lowerConstraint.toString().toLowerCase())) {
                                filteredItems.add(appInfo);
                            }
                        }
                        results.count = filteredItems.size();
                        results.values = filteredItems;
                    }
                }
                return results;
            }
        };
    }

    public final int countSelected() {
        int i = 0;
        if (this.items != null) {
            i = 0;
            for (AppInfo tick : this.items) {
                i = tick.isChecked() ? i + 1 : i;
            }
        }
        return i;
    }

    public final List<AppInfo> getItems() {
        return this.items;
    }

    /**
     * Empties both lists in place, which also empties any list the caller passed to setItems.
     */
    public final void clearItems() {
        if (this.items != null) {
            this.items.clear();
        }
        if (this.originalItems != null) {
            this.originalItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Clears only the marked flag and leaves the checked state as it is. It stops at the first
     * package-name match and refreshes only when one is found.
     */
    public final void uncheckItemByName(String name) {
        for (int i = 0; i < this.items.size(); i++) {
            if (((AppInfo) this.items.get(i)).getPackageName().equalsIgnoreCase(name)) {
                ((AppInfo) this.items.get(i)).setMarked(false);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Ignores null, empty names and a null list. Otherwise it clears both the checked and marked
     * flags on the first match.
     */
    public final void deselectItemByName(String name) {
        if (name != null && !name.equalsIgnoreCase("") && this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((AppInfo) this.items.get(i)).getPackageName().equalsIgnoreCase(name)) {
                    ((AppInfo) this.items.get(i)).setChecked(false);
                    ((AppInfo) this.items.get(i)).setMarked(false);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Returns null for a blank name or a null list. Otherwise it marks and returns the first match
     * that is not excluded, or returns null if there is none.
     */
    public final AppInfo checkItemByName(String name) {
        if (name == null || name.equalsIgnoreCase("") || this.items == null) {
            return null;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (((AppInfo) this.items.get(i)).getPackageName().equalsIgnoreCase(name) && !((AppInfo) this.items.get(i)).isExcluded()) {
                ((AppInfo) this.items.get(i)).setMarked(true);
                notifyDataSetChanged();
                return (AppInfo) this.items.get(i);
            }
        }
        return null;
    }

    /**
     * Replaces the snapshot with the current list only when a snapshot already exists. While
     * originalItems is null, this call does nothing.
     */
    public final void backupItems() {
        if (this.originalItems != null) {
            this.originalItems = this.items;
        }
    }

    /**
     * Removes by equals from the current list only, and does not refresh the view.
     */
    public final void removeItem(AppInfo info) {
        if (this.items != null) {
            this.items.remove(info);
        }
    }
}
