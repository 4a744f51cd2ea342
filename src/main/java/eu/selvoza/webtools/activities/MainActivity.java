/*
 * Hosts the app's tool screens: a navigation drawer picks a fragment, which replaces the one in
 * R.id.container and is pushed onto the back stack. The field currentFragment, kept up to date by
 * navigation, the back-stack listener and retention across configuration changes, decides where
 * connectivity changes, back presses, toolbar back clicks, activity results and permission results
 * are sent. The drawer header shows the signed-in profile through updateProfile and
 * resetLoginStats. A Firebase listener on the "syncs" node, attached at the end of onCreate and
 * removed in onDestroy, stores the signed-in user's sync flag and shows or cancels a status-bar
 * notification.
 */
package eu.selvoza.webtools.activities;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.interfaces.ColorHostListener;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.interfaces.ProfileListener;
import eu.selvoza.webtools.dialogs.AboutDialogFragment;
import eu.selvoza.webtools.fragments.ColorConverterFragment;
import eu.selvoza.webtools.fragments.ColorPickerFragment;
import eu.selvoza.webtools.fragments.RegexTesterFragment;
import eu.selvoza.webtools.fragments.SavedColorsFragment;
import eu.selvoza.webtools.fragments.SavedRegexFragment;
import eu.selvoza.webtools.fragments.SavedUrlsFragment;
import eu.selvoza.webtools.fragments.SeoFragment;
import eu.selvoza.webtools.fragments.SeoViewPagerFragment;
import eu.selvoza.webtools.fragments.SettingsFragment;
import eu.selvoza.webtools.fragments.SourceViewerFragment;
import eu.selvoza.webtools.fragments.SyncSignInFragment;
import eu.selvoza.webtools.helpers.FirebaseAuthHelper;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.tasks.BitmapLoadTask;
import eu.selvoza.webtools.utils.AppUtils;
import eu.selvoza.webtools.utils.BitmapCache;
import eu.selvoza.webtools.views.CircleImageView;

/**
 * Besides the drawer callback, the overridden setToolbarColor, setToolbarTitle, updateProfile,
 * setShadowHidden and configureNavigationIcon are the methods of the implemented interfaces, which
 * let hosted fragments change the toolbar, header and shadow.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, NavigationHost, ProfileListener, ColorHostListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private CircleImageView profileImage;
    private AppCompatTextView usernameView;
    private BroadcastReceiver connectivityReceiver;
    private AppCompatTextView noInternetView;
    private ImageButton logOutButton;
    private DrawerLayout drawerLayout;
    private NotificationManager notificationManager;
    private Fragment currentFragment;
    /**
     * Milliseconds of the previous back press. It starts at 0, so the first press can never count
     * as a double press, because 0 + 1000 is far below the current time.
     */
    private long lastBackPressTime;
    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Starts as browser sync to match the fragment shown on a fresh start; it is saved under
     * "selectedNavItem" and read back in onCreate.
     */
    private int selectedNavItemId = R.id.nav_browser_sync;
    /**
     * The drawer item currently checked. onNavigationItemSelected reads its id without a null
     * check, so onCreate sets it, either through setCheckedNavItem or directly, before any
     * selection can arrive.
     */
    private MenuItem selectedMenuItem;
    /**
     * Filled from the toolbar right after the drawer toggle has installed its icon, so it holds
     * the toggle's drawable.
     */
    private Drawable defaultNavIcon;
    /**
     * The syncs reference and the listener observeSyncs put on it in onCreate; removed in onDestroy.
     */
    private Firebase syncsRef;
    private ChildEventListener syncsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme flag is read and applied before setContentView, because views inflated earlier
        // would keep the light style. The value is also stored in the static ThemeHelper.darkTheme
        // for other code to read.
        ThemeHelper.darkTheme = PreferencesHelper.getDefaultBoolean(getString(R.string.pref_key_dark_theme), false, this);
        if (ThemeHelper.darkTheme) {
            setTheme(R.style.AppThemeDark);
        }
        setContentView(R.layout.activity_main);
        // TaskDescription exists only from Lollipop on; it sets the label, icon and colour of this
        // task in the recent-apps list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(getString(R.string.app_name),
                    iconBmp,
                    ContextCompat.getColor(this, R.color.colorPrimaryDark));
            setTaskDescription(taskDesc);
        }
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        profileImage = (CircleImageView) headerView.findViewById(R.id.userImage);
        usernameView = (AppCompatTextView) headerView.findViewById(R.id.usernameTxt);
        logOutButton = (ImageButton) headerView.findViewById(R.id.navLogOutBtn);
        noInternetView = (AppCompatTextView) headerView.findViewById(R.id.noInternetTv);
        // If the sign-in fragment is in the manager under its tag, it performs the sign-out
        // itself. Otherwise the Firebase session is ended here, and resetLoginStats(null, null)
        // resets the header and cancels the sync notification.
        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SyncSignInFragment frag = (SyncSignInFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.tag_browser_sync_frag));
                if (frag != null) {
                    frag.signOut();
                } else {
                    DataRepository.getInstance().getFirebase().unauth();
                    MainActivity.this.resetLoginStats(null, null);
                }
            }
        });
        //register connectivity receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Each connectivity broadcast refreshes whichever of four fragment types is current, using
        // its own update method, and other fragments get nothing. The header's no-internet label
        // is toggled in every case.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (currentFragment instanceof SyncSignInFragment) {
                    SyncSignInFragment frag = (SyncSignInFragment) currentFragment;
                    frag.updateViewState((FirebaseAuthHelper.getCurrentUid() != null));
                } else if (currentFragment instanceof SourceViewerFragment) {
                    SourceViewerFragment frag = (SourceViewerFragment) currentFragment;
                    frag.updateEmptyState();
                } else if (currentFragment instanceof RegexTesterFragment) {
                    RegexTesterFragment frag = (RegexTesterFragment) currentFragment;
                    frag.updateOnlineCookbookState();
                } else if (currentFragment instanceof SeoFragment) {
                    SeoFragment frag = (SeoFragment) currentFragment;
                    frag.showConnectionState();
                }
                noInternetView.setVisibility(AppUtils.isNetworkAvailable(MainActivity.this) ? View.GONE : View.VISIBLE);
            }
        };
        // Registered with the activity context; onDestroy unregisters it and clears the field so
        // this is done only once.
        registerReceiver(connectivityReceiver, intentFilter);

        //check if restoring fragment otherwise use new instance
        Object possibleFragment = getLastCustomNonConfigurationInstance();
        if (possibleFragment != null) {
            currentFragment = (Fragment) possibleFragment;
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both drawer callbacks hide the soft keyboard when a view has focus, so a keyboard opened
        // by a fragment's text field does not stay over the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        };
        drawerLayout.setDrawerListener(toggle);
        // syncState puts the toggle's hamburger drawable on the toolbar, so the icon must be read
        // after this call to get the toggle's icon.
        toggle.syncState();
        // the drawer toggle's icon, kept for configureNavigationIcon(false)
        defaultNavIcon = toolbar.getNavigationIcon();
        // after a pop the fragment on screen is the current one again
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            }
        });

        // A null bundle means a fresh start. Otherwise the fragment manager restores the container
        // itself, and only header and selection state are rebuilt here.
        if (savedInstanceState == null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.nav_title_browser_sync));
            }
            //display browser sync fragment
            currentFragment = new SyncSignInFragment();
            // The first fragment also goes on the back stack, so the count is already 1 once this
            // commits.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment, getString(R.string.tag_browser_sync_frag)).addToBackStack(null).commit();
        } else {
            Log.d(TAG, "Fragment is NULL: " + (currentFragment == null));
            if (currentFragment != null) {
                // These three screens show no toolbar shadow; the check runs only when a retained
                // fragment came back through getLastCustomNonConfigurationInstance.
                if ((currentFragment instanceof SyncSignInFragment) ||
                        (currentFragment instanceof ColorConverterFragment) ||
                        (currentFragment instanceof SourceViewerFragment)) {
                    setShadowHidden(true);
                }
            }
            //reset old profile pic if present
            if (savedInstanceState.containsKey("profileBitmapKey")) {
                Bitmap bmp = savedInstanceState.getParcelable("profileBitmapKey");
                profileImage.setImageBitmap(bmp);
                logOutButton.setVisibility(View.VISIBLE);
            } else {
                profileImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_account_circle));
                logOutButton.setVisibility(View.GONE);
            }
            //reset old name if present
            String name = savedInstanceState.getString("profileNameKey");
            usernameView.setText(name);
            if (savedInstanceState.containsKey("selectedNavItem")) {
                selectedNavItemId = savedInstanceState.getInt("selectedNavItem");
            }
        }
        //check if navigation learned
        boolean navLearned = PreferencesHelper.getDefaultBoolean(getString(R.string.pref_key_navigation_learned), false, this);
        // The flag is stored before the drawer opens, so the drawer is opened automatically only
        // on the first launch.
        if (!navLearned) {
            PreferencesHelper.setDefaultBoolean(getString(R.string.pref_key_navigation_learned), true, this);
            drawerLayout.openDrawer(GravityCompat.START); //open drawer if not learned
        }

        //check for a nav item passed in the intent, otherwise select the last selected nav item
        if (getIntent().getBundleExtra("selectedNavItemExtraKey") != null &&
                getIntent().getBundleExtra("selectedNavItemExtraKey").containsKey("selectedNavItemKey")) {
            MenuItem itemToSelect = findNavItem(getIntent().getBundleExtra("selectedNavItemExtraKey").getInt("selectedNavItemKey"));
            if (itemToSelect != null) {
                // mark browser sync as selected first so the passed item is handled as a change
                selectedMenuItem = findNavItem(R.id.nav_browser_sync);
                onNavigationItemSelected(itemToSelect);
                // The extra is removed from this activity's intent, so later reads of getIntent()
                // no longer find the request.
                getIntent().removeExtra("selectedNavItemExtraKey");
            }
        } else {
            // Only the drawer's check mark is restored here; the fragment itself comes back
            // through the fragment manager.
            setCheckedNavItem(selectedNavItemId);
        }
        // Attached last, after the header views and preferences it writes to are ready.
        observeSyncs();
    }

    /**
     * Finds a menu item inside the Navigation View
     *
     * @param id the id of the menu item
     * @return the MenuItem, or null if the navigation view or its menu is missing
     */
    private MenuItem findNavItem(int id) {
        // Returns null when the view or its menu is absent, and also when Menu.findItem finds no
        // item with that id.
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            if (menu != null) {
                return menu.findItem(id);
            }
        }
        return null;
    }

    /**
     * Updates the drawer header. A null bitmap gives the default account icon; a null name shows
     * the not-logged-in text and also cancels the sync notification. For example,
     * resetLoginStats(null, null) shows the default icon and the not-logged-in text, cancels
     * notification 132 and hides logout.
     */
    private void resetLoginStats(String name, Bitmap profileBmp) {
        Log.i(TAG, "Resetting login stats, username:" + name);
        if (profileBmp != null) {
            profileImage.setImageBitmap(profileBmp);
        } else {
            profileImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_account_circle));
        }
        if (name != null) {
            usernameView.setText(name);
        } else {
            usernameView.setText(R.string.nav_not_logged_in);
            cancelSyncNotification();
        }
        //hide/show logout button based on login
        if (usernameView.getText().toString().equals(getString(R.string.nav_not_logged_in))) {
            logOutButton.setVisibility(View.GONE);
        } else {
            logOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every child of "syncs" is keyed by a user id, and only the child whose key equals the
     * current uid is acted on. Firebase also calls onChildAdded once for each child already
     * present, so the state is applied when the listener is attached and again on each later
     * change. addChildEventListener returns the listener, which is kept so onDestroy can remove
     * it.
     */
    private void observeSyncs() {
        syncsRef = DataRepository.getInstance().getFirebase().child("syncs");
        syncsListener = syncsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "Phrase is: " + dataSnapshot.getKey());
                if (FirebaseAuthHelper.getCurrentUid() != null) {
                    if (dataSnapshot.getKey().equals(FirebaseAuthHelper.getCurrentUid())) {
                        String url = (String) dataSnapshot.child("url").getValue();
                        // "active" is stored as a string and compared case-insensitively with
                        // "true", so "TRUE" also enables sync.
                        String active = (String) dataSnapshot.child("active").getValue();
                        //save chrome sync status
                        PreferencesHelper.setDefaultBoolean(getString(R.string.pref_key_chrome_sync_enabled), active.equalsIgnoreCase("true"), MainActivity.this);
                        if (PreferencesHelper.getDefaultBoolean(getString(R.string.pref_key_show_sync_notif), true, MainActivity.this)) {
                            if (active.equalsIgnoreCase("true")) {
                                showSyncNotification(url);
                            } else {
                                cancelSyncNotification();
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (FirebaseAuthHelper.getCurrentUid() != null) {
                    if (dataSnapshot.getKey().equals(FirebaseAuthHelper.getCurrentUid())) {
                        String url = (String) dataSnapshot.child("url").getValue();
                        // Same handling as onChildAdded, so a change to the url while sync stays
                        // active reposts notification 132 with the new text.
                        String active = (String) dataSnapshot.child("active").getValue();
                        Log.i(TAG, "Url changed to: " + url);
                        //save chrome sync status
                        PreferencesHelper.setDefaultBoolean(getString(R.string.pref_key_chrome_sync_enabled), active.equalsIgnoreCase("true"), MainActivity.this);
                        if (PreferencesHelper.getDefaultBoolean(getString(R.string.pref_key_show_sync_notif), true, MainActivity.this)) {
                            if (active.equalsIgnoreCase("true")) {
                                showSyncNotification(url);
                            } else {
                                cancelSyncNotification();
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Uses id 132, the id showSyncNotification posts under. The manager is obtained only in
     * showSyncNotification, so before the first notification there is nothing to cancel and the
     * call is skipped.
     */
    private void cancelSyncNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(132);
        }
    }

    public int getSelectedNavItemId() {
        return selectedNavItemId;
    }

    /**
     * Does nothing without an action bar. On Lollipop and later the status bar gets a darker shade
     * of the same colour from AppUtils.darken.
     */
    @Override
    public void setToolbarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ColorDrawable colorDrawable = new ColorDrawable(color);
            actionBar.setBackgroundDrawable(colorDrawable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(AppUtils.darken(color));
            }
        }
    }

    /**
     * The value set here holds only until the next back-stack change, when the listener in
     * onCreate replaces it with the fragment found in the container.
     */
    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    public void setToolbarTitle(String title) {
        // A null title is ignored. Otherwise it is set on both the action bar and the toolbar.
        if (getSupportActionBar() != null && title != null) {
            getSupportActionBar().setTitle(title);
            if (toolbar != null) {
                toolbar.setTitle(title);
            }
        }
    }

    @Override
    public void updateProfile(String displayName, String userName, String profileImgUrl) {
        // All three arguments null means signed out, and the header falls back to defaults.
        if (displayName == null && userName == null && profileImgUrl == null) {
            //revert back to default icon and no username & hide logout
            resetLoginStats(null, null);
        } else {
            BitmapCache cache = BitmapCache.getInstance();
            Bitmap bmp;
            Log.i(TAG, "Passed imgUrl is: " + profileImgUrl);
            // The cache is looked up by URL. On a miss bmp stays null, so resetLoginStats below
            // puts the default icon on the header, and the image view is passed to BitmapLoadTask
            // together with the cache and the URL.
            bmp = cache.getBitmap(profileImgUrl);
            if (bmp != null) {
                profileImage.setImageBitmap(bmp);
            } else {
                Log.d(TAG, "ProfileImage is null from cache");
                BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(cache, profileImage);
                bitmapLoadTask.execute(profileImgUrl);
            }
            // The user name is shown in preference to the display name; the display name is used
            // only when the user name is null.
            if (userName == null) {
                resetLoginStats(displayName, bmp);
            } else {
                resetLoginStats(userName, bmp);
            }
        }
    }

    @Override
    public void setShadowHidden(boolean hideShadow) {
        // The shadow view is looked up on each call, and the call is a no-op in a layout without
        // R.id.viewShadow.
        View shadow = findViewById(R.id.viewShadow);
        if (shadow != null) {
            if (hideShadow) {
                shadow.setVisibility(View.GONE);
            } else {
                shadow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * All ten fragments are created on every call, though at most one is used. Selecting the item
     * that is already checked only closes the drawer. About, or any id the switch does not list,
     * leaves index at -1; the item's check is then undone after 150 ms and the previous item
     * checked again. True is returned in every case.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        //show correct fragment
        String tag = null;
        String title = null;
        int index = -1;
        // The array order must match the index assigned in each case below. For example,
        // nav_seo_tools gives index 5, which is SeoFragment here.
        Fragment[] fragments = new Fragment[]{
                new SyncSignInFragment(),
                new RegexTesterFragment(),
                new ColorPickerFragment(),
                new ColorConverterFragment(),
                new SourceViewerFragment(),
                new SeoFragment(),
                new SavedRegexFragment(),
                new SavedColorsFragment(),
                new SavedUrlsFragment(),
                new SettingsFragment()
        };
        final int itemId = item.getItemId();
        if (itemId != selectedMenuItem.getItemId()) {
            switch (itemId) {
                case R.id.nav_browser_sync:
                    index = 0;
                    title = getString(R.string.nav_title_browser_sync);
                    tag = getString(R.string.tag_browser_sync_frag);
                    break;
                case R.id.nav_regex_matcher:
                    index = 1;
                    title = getString(R.string.nav_title_regex_tester);
                    tag = getString(R.string.tag_regex_frag);
                    break;
                case R.id.nav_color_picker:
                    index = 2;
                    title = getString(R.string.nav_title_color_picker);
                    tag = getString(R.string.tag_colorpicker_frag);
                    break;
                case R.id.nav_color_converter:
                    index = 3;
                    title = getString(R.string.nav_title_color_converter);
                    tag = getString(R.string.tag_color_converter_frag);
                    break;
                case R.id.nav_source_viewer:
                    index = 4;
                    title = getString(R.string.nav_title_source_viewer);
                    tag = getString(R.string.tag_source_viewer);
                    break;
                case R.id.nav_seo_tools:
                    index = 5;
                    title = getString(R.string.nav_title_seo_tools);
                    tag = getString(R.string.tag_seo_tools);
                    break;
                case R.id.nav_saved_regex:
                    index = 6;
                    title = getString(R.string.nav_title_saved_regex);
                    tag = getString(R.string.tag_saved_regex);
                    break;
                case R.id.nav_saved_colors:
                    index = 7;
                    title = getString(R.string.fragment_title_saved_colors);
                    tag = getString(R.string.tag_saved_color);
                    break;
                case R.id.nav_saved_urls:
                    index = 8;
                    title = getString(R.string.fragment_title_saved_urls);
                    tag = getString(R.string.tag_saved_urls);
                    break;
                case R.id.nav_settings:
                    index = 9;
                    title = getString(R.string.action_settings);
                    tag = getString(R.string.tag_settings_frag);
                    break;
                case R.id.nav_about:
                    //show about dialog
                    AboutDialogFragment about = new AboutDialogFragment();
                    // Shown through the framework fragment manager and not the support one, so it
                    // never becomes currentFragment and never enters the back stack.
                    about.show(getFragmentManager(), "about");
                    break;
            }
            if (index != -1 && tag != null) {
                //change nav item
                selectedNavItemId = itemId;
                setCheckedNavItem(selectedNavItemId);
                //change menu title
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
                currentFragment = fragments[index];
                // Each navigation adds one back-stack entry, and the tag lets later lookups such
                // as findFragmentByTag find the fragment.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment, tag).addToBackStack(null).commit();
            } else {
                //no fragment for this item: restore the previous selection after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigationView.getMenu().findItem(itemId).setChecked(false); //uncheck this item
                        setCheckedNavItem(selectedNavItemId);
                    }
                }, 150);
            }
        }
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after 100 ms and not at once, so the check-mark change is drawn first.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawer.closeDrawer(GravityCompat.START);
            }
        }, 100);
        return true;
    }

    // Marks the SEO tools item as the selected navigation item
    public void showSeoTools() {
        selectedNavItemId = R.id.nav_seo_tools;
        setCheckedNavItem(selectedNavItemId);
    }

    /**
     * The previous item is unchecked first, and the new item is made checkable before it is
     * checked, because checking alone may not show on an item that is not checkable. The new item
     * becomes selectedMenuItem.
     */
    public void setCheckedNavItem(int navItemId) {
        if (navigationView != null) {
            MenuItem menuItem = navigationView.getMenu().findItem(navItemId);
            if (selectedMenuItem != null) {
                selectedMenuItem.setChecked(false);
            }
            menuItem.setCheckable(true);
            menuItem.setChecked(true);
            selectedMenuItem = menuItem;
        }
    }

    public void showSyncNotification(String url) {
        // The manager is fetched on every call and kept for cancelSyncNotification. Posting under
        // the fixed id 132 replaces any earlier sync notification instead of adding another.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_notif_browser_sync; // icon from resources
        CharSequence contentTitle = getString(R.string.title_notif_sync_enabled); // expanded message title
        // notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this).setSmallIcon(icon)
                .setContentTitle(contentTitle).setDefaults(Notification.DEFAULT_LIGHTS)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setLights(Color.BLUE, 100, 3000)
                .setOnlyAlertOnce(true)
                .setContentText(url);
        // returns the notification object
        Notification notification = builder.build();
        // sends notification to notifications bar
        notificationManager.notify(132, notification);
    }

    @Override
    public void configureNavigationIcon(boolean canPop) {
        // With canPop the toolbar shows a back arrow and the drawer is locked closed, so the back
        // arrow and the drawer cannot be used at the same time. The arrow passes clicks to the
        // same four fragment types as onBackPressed, with no double-press fallback, so on other
        // screens the click does nothing.
        if (canPop && toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_ab_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentFragment instanceof ColorConverterFragment) {
                        ((ColorConverterFragment) currentFragment).promptUnsavedChanges();
                    } else if (currentFragment instanceof RegexTesterFragment) {
                        ((RegexTesterFragment) currentFragment).checkUnsavedChanges();
                    } else if (currentFragment instanceof SourceViewerFragment) {
                        ((SourceViewerFragment) currentFragment).goBack();
                    } else if (currentFragment instanceof SeoViewPagerFragment) {
                        ((SeoViewPagerFragment) currentFragment).navigateBack();
                    }
                }
            });
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            // Restores the toggle's icon captured in onCreate, or a menu drawable if none was
            // captured, with a click that opens or closes the drawer, and unlocks the drawer.
            if (toolbar != null) {
                if (defaultNavIcon != null) {
                    toolbar.setNavigationIcon(defaultNavIcon);
                } else {
                    toolbar.setNavigationIcon(R.drawable.ic_action_nav_menu_white);
                }
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            drawerLayout.openDrawer(GravityCompat.START);
                        }
                    }
                });
            }
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Received result: " + requestCode);
        if (currentFragment != null) {
            if (currentFragment instanceof SyncSignInFragment) {
                SyncSignInFragment syncFrag = (SyncSignInFragment) currentFragment;
                syncFrag.handleGoogleSignInResult(requestCode, resultCode);
            }
        }
    }

    /**
     * These four fragment types decide what back does; on any other screen a double press exits.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof ColorConverterFragment) {
            ((ColorConverterFragment) currentFragment).promptUnsavedChanges();
        } else if (currentFragment instanceof RegexTesterFragment) {
            ((RegexTesterFragment) currentFragment).checkUnsavedChanges();
        } else if (currentFragment instanceof SourceViewerFragment) {
            ((SourceViewerFragment) currentFragment).goBack();
        } else if (currentFragment instanceof SeoViewPagerFragment) {
            ((SeoViewPagerFragment) currentFragment).navigateBack();
        } else {
            //check if there was no action shortly before to capture 'double back pressed'
            if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
                finish();
            } else {
                Toast.makeText(this, R.string.toast_msg_double_tap_to_exit, Toast.LENGTH_SHORT).show();
            }
        }
        // Updated after every press, including presses handled by a fragment, so a handled press
        // followed within a second by a press on another screen exits.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu of its own; the result is whatever the superclass returns.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregister the connectivity receiver
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        // stop listening to the syncs, so this activity is not kept and called after it is gone
        if (syncsListener != null) {
            // syncsRef is set in the same call as syncsListener, so it is non-null here.
            syncsRef.removeEventListener(syncsListener);
            syncsListener = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home button opens the drawer and never closes it; toolbar clicks go through the
            // listener set in configureNavigationIcon.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go only to the source viewer or sign-in fragment; other fragments receive
        // nothing, and the superclass method is not called.
        if (this.getCurrentFragment() != null) {
            if ((this.getCurrentFragment() instanceof SourceViewerFragment) || (this.getCurrentFragment() instanceof SyncSignInFragment)) {
                this.getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the live fragment object across a configuration change, where onCreate picks it
        // up through getLastCustomNonConfigurationInstance.
        return currentFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { //REMEMBER IT WILL NOT BE CALLED IF BACK IS PRESSED OR finish() IS CALLED
        super.onSaveInstanceState(outState);
        // Written for onCreate to restore the check mark; its keys must match the ones read there.
        outState.putInt("selectedNavItem", selectedNavItemId);
        //save profile pic & name to restore incase of rotation, first bmp
        if (profileImage.getDrawable() != null) {
            // Only a BitmapDrawable can provide a bitmap to save. If the image is any other
            // drawable the key is left out, and onCreate then shows the default icon and hides
            // logout.
            if (profileImage.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bmpDrawable = (BitmapDrawable) profileImage.getDrawable();
                if (bmpDrawable != null) {
                    outState.putParcelable("profileBitmapKey", bmpDrawable.getBitmap());
                }
            }
        }
        outState.putString("profileNameKey", usernameView.getText().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, passing this activity to
        // DataRepository.ensureLoaded each time.
        DataRepository.getInstance().ensureLoaded(this);
    }
}
