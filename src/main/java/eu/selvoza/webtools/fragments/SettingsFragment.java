/*
 * Shows the settings screen from the settings_pref XML and restarts the host activity when the
 * dark-theme preference changes. onCreate writes the XML's defaults into shared preferences and
 * adds the preferences. onResume registers this fragment as a change listener and onPause
 * unregisters it, so changes are heard only while the screen is in the foreground. On a theme
 * change, restartActivity relaunches the same activity class in a new task and passes along the
 * selected navigation item.
 */
package eu.selvoza.webtools.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.interfaces.NavigationHost;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences
        .OnSharedPreferenceChangeListener {

    private NavigationHost mainActivity;

    private void restartActivity() {
        Intent restartIntent = new Intent(getActivity(), getActivity().getClass());
        //stops (destroys the activity) the previous activity - user can't navigate back to prev activity
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        //make sure the previously selected item is selected
        if (getActivity() instanceof MainActivity) {
            Bundle extras = new Bundle();
            // The nav item id is nested in a Bundle under its own key inside the extra, so the
            // reader has to unwrap both keys.
            extras.putInt("selectedNavItemKey", ((MainActivity) getActivity())
                    .getSelectedNavItemId());
            restartIntent.putExtra("selectedNavItemExtraKey", extras);
        }
        getActivity().startActivity(restartIntent);
        getActivity().finish();
        // the transition applies to the startActivity/finish just before it
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
            ((MainActivity) activity).setShadowHidden(false);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstance, String rootKey) {
        // preferences are added in onCreate
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing false applies the XML defaults only once, so values the user has already changed
        // are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_pref, false);
        addPreferencesFromResource(R.xml.settings_pref);
    }

    /**
     * Pairs with the registration in onResume, so restartActivity cannot fire while the screen is
     * not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        // unregister SharedPreference change listener
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //register SharedPreference change listener
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // make sure we use the correct title
        if (this.mainActivity != null) this.mainActivity
                .setToolbarTitle(getString(R.string.action_settings));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the dark-theme key triggers a restart; the key string comes from resources and must
        // match the key used in settings_pref.
        if (key.equals(getString(R.string.pref_key_dark_theme))) {
            restartActivity();
        }
    }
}
