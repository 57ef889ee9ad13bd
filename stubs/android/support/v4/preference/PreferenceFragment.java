// Stand-in for the support-v4 preference fragment (not served): hands on to the platform's PreferenceFragment.
package android.support.v4.preference;

public abstract class PreferenceFragment extends android.preference.PreferenceFragment {
}
