package us.renmeto.model;

/**
 * Represents one installed app on this device.
 */
public final class AppInfo {
    /**
     * Every field keeps its Java default (null, 0, 0.0 or false) until a setter runs. Setters
     * store any value as given, including null, with no checks.
     */
    private String appLabel;
    private String packageName;
    private String versionName;
    private int versionCode;
    private String dataDir;
    private String sourceDir;
    private String nativeLibDir;
    private double rating;
    /**
     * Stored as given; the unit and epoch are whatever the caller supplies.
     */
    private long installTime;
    private String iconUrl;
    private boolean enabled;
    private boolean system;
    private boolean selected;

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
}
