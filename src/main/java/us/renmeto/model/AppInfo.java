/*
 * Holds the data for one app row, either an installed package or a backup APK file, as plain
 * mutable fields with getters and setters. Several accessors are aliases over one field: sourceDir
 * backs the four path getters, installTime the update time, appLabel the name, selected the
 * checked state, and backedUp the installed, excluded and highlighted flags. Setting any alias
 * changes what all its siblings return. No member validates input or synchronizes access.
 */
package us.renmeto.model;

/**
 * Represents one installed app on this device.
 */
public final class AppInfo {
    private String appLabel;
    private String packageName;
    private String versionName;
    private int versionCode;
    private String dataDir;
    private String sourceDir;
    private String nativeLibDir;
    private double rating;
    private long installTime;
    private String iconUrl;
    private boolean enabled;
    private boolean system;
    /**
     * Read and written through both the selected and the checked accessor pairs.
     */
    private boolean selected;
    /**
     * True when an installed app and a backup file of the same package and version match.
     */
    private boolean backedUp;
    /**
     * Set only by markNew; no member clears it, so an object stays new for its lifetime.
     */
    private boolean isNew;
    /**
     * APK size in bytes; null until set.
     */
    private Double size;
    /**
     * Preformatted display texts; getDetails concatenates dateText as stored, without formatting
     * it.
     */
    private String sizeText;
    private String dateText;
    private String description;

    public final String getAppLabel() {
        return appLabel;
    }

    public final void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final String getVersionName() {
        return versionName;
    }

    public final void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public final int getVersionCode() {
        return versionCode;
    }

    public final void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * The only writer of sourceDir; setApkPath delegates here, and getApkPath, getSourcePath,
     * getPath and getIconPath all read the value back.
     */
    public final void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public final String getDataDir() {
        return dataDir;
    }

    public final void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public final String getNativeLibDir() {
        return nativeLibDir;
    }

    public final void setNativeLibDir(String nativeLibDir) {
        this.nativeLibDir = nativeLibDir;
    }

    public final double getRating() {
        return rating;
    }

    public final void setRating(double rating) {
        this.rating = rating;
    }

    public final String getIconUrl() {
        return iconUrl;
    }

    public final void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public final void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public final long getInstallTime() {
        return installTime;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isSystem() {
        return system;
    }

    public final void setSystem(boolean system) {
        this.system = system;
    }

    // Keep track of app selection
    public final void clearSelected() {
        this.selected = false;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isChecked() {
        return selected;
    }

    /**
     * Delegates to setSelected, so isSelected and isChecked always return the same value.
     */
    public final void setChecked(boolean checked) {
        setSelected(checked);
    }

    public final String getName() {
        return appLabel;
    }

    /**
     * Delegates to setAppLabel; getName and getAppLabel read the same field.
     */
    public final void setName(String name) {
        setAppLabel(name);
    }

    /**
     * Returns versionName, not versionCode.
     */
    public final String getVersion() {
        return versionName;
    }

    /**
     * The APK file: the installed app's source or the backup file.
     */
    public final String getApkPath() {
        return sourceDir;
    }

    public final void setApkPath(String apkPath) {
        setSourceDir(apkPath);
    }

    public final String getSourcePath() {
        return sourceDir;
    }

    public final String getPath() {
        return sourceDir;
    }

    public final String getIconPath() {
        return sourceDir;
    }

    public final long getUpdateTime() {
        return installTime;
    }

    /**
     * Overwrites installTime, so getInstallTime then returns the update time as well.
     */
    public final void setUpdateTime(long updateTime) {
        setInstallTime(updateTime);
    }

    public final boolean isBackedUp() {
        return backedUp;
    }

    public final void setBackedUp(boolean backedUp) {
        this.backedUp = backedUp;
    }

    /**
     * Another alias of setBackedUp; it changes isBackedUp, isInstalled, isExcluded and
     * isHighlighted at once.
     */
    public final void setMarked(boolean marked) {
        setBackedUp(marked);
    }

    /**
     * For a backup file: an app of its package and version is installed.
     */
    public final boolean isInstalled() {
        return backedUp;
    }

    /**
     * Left out of a partial selection, as it is already backed up.
     */
    public final boolean isExcluded() {
        return backedUp;
    }

    public final boolean isHighlighted() {
        return backedUp;
    }

    public final Double getSize() {
        return size;
    }

    public final void setSize(Double size) {
        this.size = size;
    }

    /**
     * The "status" sort orders by size.
     */
    public final double getStatus() {
        // Unboxes size, so calling this before setSize with a non-null value throws
        // NullPointerException; with size 2048.0 it returns 2048.0.
        return size;
    }

    public final String getSizeText() {
        return sizeText;
    }

    public final void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public final void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Marks an app installed while the list is open.
     */
    public final void markNew() {
        this.isNew = true;
    }

    /**
     * The row's subtitle after the size: the date, and "New" for an app just installed.
     */
    public final String getDetails() {
        // Example: dateText "D" gives "D" before markNew and "D   New" after, with three spaces; a
        // null dateText gives null, or "null   New" once marked.
        return isNew ? dateText + "   New" : dateText;
    }
}
