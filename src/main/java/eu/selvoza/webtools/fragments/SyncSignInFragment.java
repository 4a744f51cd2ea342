package eu.selvoza.webtools.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.activities.WebViewActivity;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.interfaces.ProfileListener;
import eu.selvoza.webtools.dialogs.auth.ErrorDialog;
import eu.selvoza.webtools.dialogs.auth.LoginFailedDialog;
import eu.selvoza.webtools.dialogs.auth.NewUserDialog;
import eu.selvoza.webtools.dialogs.auth.ResetPasswordDialog;
import eu.selvoza.webtools.helpers.FirebaseAuthHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.tasks.GoogleAuthTask;
import eu.selvoza.webtools.utils.AppUtils;

/**
 * Sign-in screen for browser sync. It supports email/password login with account creation and
 * password reset through Firebase, and Google login through a GoogleApiClient whose OAuth token is
 * passed to Firebase.
 */
public class SyncSignInFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = SyncSignInFragment.class.getSimpleName();

    private static final int NEW_USER_DIALOG_REQUEST_CODE = 703;
    private static final int RC_GOOGLE_LOGIN = 1;
    private static final int REQUEST_CODE_GET_ACCOUNTS = 122;
    private static final String AUTH_PROVIDER_GOOGLE = "google";

    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;

    private AppCompatTextView signInStatus;
    private AppCompatTextView orText;
    private AppCompatTextView infoTitle;
    private AppCompatTextView infoDesc;
    private View orDivider;
    private FrameLayout orDividerHolder;

    private NestedScrollView signInScrollView;
    private AppCompatButton googleSignInButton;
    private AppCompatButton forgotPasswordButton;
    private AppCompatButton emailSignInButton;
    private AppCompatButton logOutButton;
    private AppCompatButton startWebViewButton;

    private AppCompatTextView noInternetText;
    private ImageView noInternetImage;
    private LinearLayoutCompat noInternetLayout;

    private ProgressDialog progressDialog;

    // true while a Google sign-in resolution intent is in progress
    private boolean googleIntentInProgress;
    // Store the connection result from onConnectionFailed callbacks so that we can resolve them when the user clicks sign-in.
    private ConnectionResult connectionResult;
    private boolean userClickedSignIn; // set to true when user clicked the Google login button
    // true while the background task getting the token from Google is running
    private boolean authTaskRunning = false;

    private GoogleApiClient googleApiClient;
    private AuthData authData; // current authenticated users authdata
    private ProfileListener syncCallback;
    private NavigationHost mainNavigator;

    private long resetCountdownMillis = 0;
    private Handler handler;
    // whether another password reset may be requested
    private volatile boolean resetAllowed = true;
    private boolean loggedIn = false;

    private Firebase.AuthStateListener authStateListener;

    /**
     * Counts up in one-second steps and only re-enables password resets once resetCountdownMillis
     * reaches 30000. startResetTicker posts the first tick after 1000 ms, so resetAllowed turns
     * true on the 31st tick, about 31 seconds after the reset mail was sent. onStop stops the
     * handler callbacks and onStart posts the ticker again while the countdown runs.
     */
    private Runnable resetTicker = new Runnable() {
        @Override
        public void run() {
            if (resetCountdownMillis < 30000) {
                Log.i(TAG, "Ticker is: " + resetCountdownMillis);
                resetCountdownMillis += 1000;
                handler.postDelayed(resetTicker, 1000);
            } else {
                resetAllowed = true;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainActivity host supplies the profile and navigation callbacks. With any other
        // host both stay null.
        if (activity instanceof MainActivity) {
            syncCallback = (MainActivity) activity;
            mainNavigator = (MainActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sync_signin, container, false);
        handler = new Handler();

        // initialize the edit text fields
        emailLayout = (TextInputLayout) rootView.findViewById(R.id.emailTIL);
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.passwordTIL);
        // status text view for signed in users
        signInStatus = (AppCompatTextView) rootView.findViewById(R.id.signInStatusTV);

        orDividerHolder = (FrameLayout) rootView.findViewById(R.id.orDividerHolder);
        orDivider = rootView.findViewById(R.id.orDivider);
        orText = (AppCompatTextView) rootView.findViewById(R.id.orText);

        infoTitle = (AppCompatTextView) rootView.findViewById(R.id.infoTitleTV);
        infoDesc = (AppCompatTextView) rootView.findViewById(R.id.infoDescTV);

        forgotPasswordButton = (AppCompatButton) rootView.findViewById(R.id.forgottenPasswordBTN);

        googleSignInButton = (AppCompatButton) rootView.findViewById(R.id.signInGoogleBTN);
        signInStatus = (AppCompatTextView) rootView.findViewById(R.id.signInStatusTV);

        logOutButton = (AppCompatButton) rootView.findViewById(R.id.logOutBTN);
        emailSignInButton = (AppCompatButton) rootView.findViewById(R.id.signInEmailBTN);
        startWebViewButton = (AppCompatButton) rootView.findViewById(R.id.startWebViewBTN);

        signInScrollView = (NestedScrollView) rootView.findViewById(R.id.signInLayoutNSV);

        noInternetLayout = (LinearLayoutCompat) rootView.findViewById(R.id.llNoInternetLayout);
        noInternetText = (AppCompatTextView) rootView.findViewById(R.id.tvNoInternet);
        noInternetImage = (ImageView) rootView.findViewById(R.id.ivNoInternet);

        if (savedInstanceState != null) {
            emailLayout.getEditText().setText(savedInstanceState.getString("userEmail"));
            passwordLayout.getEditText().setText(savedInstanceState.getString("userPass"));
            // The saved flag under "notLoggedInKey" holds loggedIn itself; it is not negated.
            loggedIn = savedInstanceState.getBoolean("notLoggedInKey");
        } else { // default state with no user logged in
            emailLayout.requestFocus();
        }

        // setup the onclick listeners
        forgotPasswordButton.setOnClickListener(this);
        googleSignInButton.setOnClickListener(this);
        logOutButton.setOnClickListener(this);
        emailSignInButton.setOnClickListener(this);
        startWebViewButton.setOnClickListener(this);

        // initialize Google API client for G+ Authorisation, once: the retained fragment keeps it,
        // so a connected client stays in use after a rotation or a return to this screen
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                    .addConnectionCallbacks(this)  // connection called
                    .addOnConnectionFailedListener(this) // connection failed called
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .build();
        }

        authStateListener = new Firebase.AuthStateListener() {
            @Override
            public void onAuthStateChanged(AuthData newAuthData) {
                // Any auth change, including sign-out from elsewhere, ends a pending progress
                // dialog and refreshes the layout.
                dismissProgress();
                Log.d(TAG, "From mAuthStateListener");
                showAuthState(newAuthData);
                loggedIn = newAuthData != null;
                updateViewState(loggedIn);
            }
        };

        emailLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // once input has an error displayed it can be cleared on type
                if (emailLayout.isErrorEnabled()) ThemeHelper.clearError(emailLayout);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-shows the progress dialog when the retained flag says a token task is running. The
        // old dialog was dismissed in onStop.
        if (authTaskRunning) createProgressDialog().show();
    }

    /**
     * Handles the result of the new user dialog
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result from the new user dialog
        if (requestCode == NEW_USER_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // try to log in again with the entered credentials
                Log.d(TAG, "in onActivityResult calling userEmailLogin()");
                // Uses whatever is in the fields now, so any edits made while the dialog was open
                // are what get submitted.
                loginWithEmail();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signInEmailBTN:
                // check has internet connection
                if (AppUtils.isNetworkAvailable(getActivity())) {

                    // if the text fields are hidden set them to visible
                    if (emailLayout.getVisibility() == View.GONE && passwordLayout.getVisibility() == View.GONE) {
                        emailLayout.setVisibility(View.VISIBLE);
                        passwordLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    loginWithEmail();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.header_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.forgottenPasswordBTN:
                if (resetAllowed) {
                    if (ThemeHelper.validateField(emailLayout, getActivity().getString(R.string.error_til_email_required), getActivity())) {
                        resetPassword(emailLayout.getEditText().getText().toString());
                    }
                } else {
                    // Remaining wait in whole seconds, using integer division. For example, after
                    // 12 ticks resetCountdownMillis is 12000, so the toast shows (30000 - 12000) /
                    // 1000 = 18. Just after a reset it shows 30.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.toast_msg_reset_wait_time,
                            (30000 - resetCountdownMillis) / 1000), Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.signInGoogleBTN:
                // check has internet connection

                if (AppUtils.isNetworkAvailable(getActivity())) {
                    // Google login needs GET_ACCOUNTS. Without it a runtime request is made and
                    // login continues from onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_GET_ACCOUNTS);
                    } else {
                        startGoogleLogin();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.header_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.startWebViewBTN:
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    // Starting the web view and logging out are ignored when not logged in, even
                    // with network available.
                    if (loggedIn) startActivity(new Intent(getActivity(), WebViewActivity.class));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.header_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.logOutBTN:
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    if (loggedIn) signOut();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.header_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With setRetainInstance(true) this runs again only when the fragment is rebuilt from
        // scratch, not on rotation, and a rebuilt fragment has no token task to restore.
        // Keeps fields, including the Google client and the in-flight task flag, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("notLoggedInKey", loggedIn);
        // These views are null if onCreateView never ran, so the fields are only saved when they
        // exist.
        if (emailLayout != null)
            outState.putString("userEmail", emailLayout.getEditText().getText().toString());
        if (passwordLayout != null)
            outState.putString("userPass", passwordLayout.getEditText().getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // change main toolbar title
        if (mainNavigator != null) {
            mainNavigator.setToolbarTitle(getString(R.string.nav_title_browser_sync));
            mainNavigator.setShadowHidden(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // resume the reset countdown that onStop stopped
        if (!resetAllowed && handler != null) handler.postDelayed(resetTicker, 1000);
        // The auth listener is only registered when the repository has a Firebase instance. onStop
        // removes it under the same check.
        if (DataRepository.getInstance().getFirebase() != null)
            DataRepository.getInstance().getFirebase().addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        // hide the keyboard, stop pending callbacks and stop listening for auth changes
        if (emailLayout != null) ThemeHelper.hideKeyboard(emailLayout, getActivity());
        // Cancels the pending reset ticks along with other messages posted to this handler;
        // onStart resumes them.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        dismissProgress();
        if (DataRepository.getInstance().getFirebase() != null)
            DataRepository.getInstance().getFirebase().removeAuthStateListener(authStateListener);
        super.onStop();
    }

    public void updateViewState(final boolean signedIn) {
        // This uses a fresh Handler, not the field, so removeCallbacksAndMessages in onStop does
        // not cancel it. The isAdded check below is what keeps the delayed update from touching
        // views after the fragment has been detached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                // when there is no network connection show the no internet views
                // and hide the rest
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    noInternetLayout.setVisibility(View.VISIBLE);
                    noInternetText.setVisibility(View.VISIBLE);
                    noInternetImage.setVisibility(View.VISIBLE);

                    signInScrollView.setVisibility(View.GONE);
                    infoTitle.setVisibility(View.GONE);
                    infoDesc.setVisibility(View.GONE);
                    setButtonsVisibility(View.GONE);
                    setLoginViewsVisibility(View.GONE);
                    // This must run after setButtonsVisibility, which sets signInStatus to
                    // INVISIBLE. The later GONE wins, so the offline layout also gives up the
                    // status view's space.
                    signInStatus.setVisibility(View.GONE);
                } else {
                    noInternetLayout.setVisibility(View.GONE);
                    noInternetText.setVisibility(View.GONE);
                    noInternetImage.setVisibility(View.GONE);

                    signInScrollView.setVisibility(View.VISIBLE);
                    infoTitle.setVisibility(View.VISIBLE);
                    infoDesc.setVisibility(View.VISIBLE);
                    if (!signedIn) {
                        infoTitle.setText(getString(R.string.info_title_login));
                        infoDesc.setText(getString(R.string.browser_sync_not_logged_in));
                        setLoginViewsVisibility(View.VISIBLE);
                        setButtonsVisibility(View.GONE);
                    } else {
                        infoTitle.setText(getString(R.string.info_title_start));
                        infoDesc.setText(getString(R.string.browser_sync_logged_in));
                        setLoginViewsVisibility(View.GONE);
                        setButtonsVisibility(View.VISIBLE);
                    }
                }
            }
        }, 50);
    }

    private void setButtonsVisibility(int visibility) {
        // GONE maps to INVISIBLE for the status text so it keeps its space in the layout. Any
        // other value shows it.
        signInStatus.setVisibility(visibility == View.GONE ? View.INVISIBLE : View.VISIBLE);
        logOutButton.setVisibility(visibility);
        startWebViewButton.setVisibility(visibility);
    }


    public void signOut() {
        clearSession();
        updateViewState(false);
        // Clears the profile shown by the host after the session and views are reset.
        syncCallback.updateProfile(null, null, null);
    }

    /**
     * Called from onClick method, validates the email and password fields
     * <p>Will execute network request if both fields are valid</p>
     */
    private void loginWithEmail() {

        final String email = emailLayout.getEditText().getText().toString();
        final String password = passwordLayout.getEditText().getText().toString();

        // Short-circuits, so the password field is only validated and marked when the email field
        // passes.
        if (!ThemeHelper.validateField(emailLayout, getActivity().getString(R.string.error_til_email_required), getActivity()) ||
                !ThemeHelper.validateField(passwordLayout, getActivity().getString(R.string.alert_error_password_required), getActivity()))
            return;

        createProgressDialog().show();

        FirebaseAuthHelper.login(email, password, new FirebaseAuthHelper.LoginCallback() {
            @Override
            public void onAuthenticated(AuthData authData) {
                dismissProgress();
                // if password is temporary display reset password temporary password dialog
                if (DataRepository.getInstance().isTemporaryPassword())
                    showResetTempPasswordDialog(email, password);
                // The password is cleared only after success, once the temporary-password dialog
                // has been given the value it needs.
                passwordLayout.getEditText().setText("");
                showAuthState(authData);
            }

            @Override
            public void onAuthenticationError(FirebaseError e) {
                dismissProgress();
                // Exact, case-sensitive match on the server message decides whether to offer
                // account creation. Any other error goes to the generic failure dialog.
                if (e.getMessage().equals("The specified user does not exist.")) {
                    // prompt user use has not signed up at all so create an account with given credentials
                    NewUserDialog dialog = NewUserDialog.newInstance(email, password);
                    // The dialog reports back through onActivityResult with this request code.
                    // Retrying reads the fields again, which works because the password field is
                    // only cleared on successful login.
                    dialog.setTargetFragment(SyncSignInFragment.this, NEW_USER_DIALOG_REQUEST_CODE);
                    dialog.show(getFragmentManager().beginTransaction(), "newUserDialog");
                } else {
                    LoginFailedDialog.newInstance(e.getMessage(), e.getDetails()).show(getFragmentManager().beginTransaction(), "loginErrorDialog");
                }
            }
        });
    }

    private void clearSession() {
        // if authData is not null then user was logged in
        if (authData != null) {
            DataRepository.getInstance().getFirebase().unauth();

            //  if provider logged in with was google logout with google
            if (authData.getProvider().equals("google") && googleApiClient.isConnected()) {
                Plus.AccountApi.clearDefaultAccount(googleApiClient);
                googleApiClient.disconnect();
            }
            showAuthState(null);
        }
    }

    private void showAuthState(AuthData authData) {
        if (authData != null) {
            googleSignInButton.setVisibility(View.GONE);
            signInStatus.setVisibility(View.VISIBLE);
            // user is logged in
            /* Get the display name from the provider data, if it exists */
            String displayName = null;
            if (authData.getProvider().equals("google")) {
                // Display name comes from provider data for Google and is the uid for password
                // logins. Any other provider leaves it null, so the status text is not updated.
                displayName = (String) authData.getProviderData().get("displayName");
            } else if (authData.getProvider().equals("password")) {
                displayName = authData.getUid();
            } else {
                Log.e(TAG, "Invalid provider: " + authData.getProvider());
            }
            if (displayName != null && isAdded())
                signInStatus.setText(getString(R.string.logged_in_type, authData.getProvider().equalsIgnoreCase("password") ? "email" : "google"));
            String email = DataRepository.getInstance().getEmail();
            String imageUrl = DataRepository.getInstance().getProfileImageUrl();
            syncCallback.updateProfile(displayName, email, imageUrl);
            loggedIn = true;
            updateViewState(loggedIn);
        } else {
            loggedIn = false;
            // No authenticated user show all the login buttons
            updateViewState(loggedIn);
        }
        // Assigned last, after the views are updated. clearSession relies on this field to know
        // whether, and with which provider, a user is signed in.
        this.authData = authData;
    }

    private void showErrorDialog(String message) {
        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ErrorDialog.newInstance(message).show(ft, "showErrorDialog");
    }

    private void showResetTempPasswordDialog(String email, String tempPassword) {
        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ResetPasswordDialog.newInstance(email, tempPassword).show(ft, "resetTempPassDialog");
    }

    /**
     * start cooldown ticker when valid email is given and reset password link is sent to that email
     *
     * @param emailAddress
     */
    private void resetPassword(final String emailAddress) {
        FirebaseAuthHelper.resetPassword(emailAddress, new FirebaseAuthHelper.ResetPasswordCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(getActivity(), getString(R.string.toast_msg_pass_reset_email_sent, emailAddress), Toast.LENGTH_LONG).show();
                resetAllowed = false;
                startResetTicker();
            }

            @Override
            public void onError(FirebaseError firebaseError) {
                String firebaseErrorMessage = firebaseError.getMessage();
                // mark the email field as invalid
                if (firebaseErrorMessage.equalsIgnoreCase("Route not found.")) {
                    emailLayout.setErrorEnabled(true);
                    emailLayout.setError(getString(R.string.error_til_email_required));
                }
                Toast.makeText(getActivity(), getActivity().getString(R.string.toast_msg_firebase_pass_reset_failed,
                        firebaseErrorMessage), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * sets the login views to the visibility passed
     * <p>use for setting views to gone->hide them or to visible after logout</p>
     *
     * @param visibility View.Visibility level
     */
    private void setLoginViewsVisibility(int visibility) {
        passwordLayout.setVisibility(visibility);
        emailLayout.setVisibility(visibility);
        forgotPasswordButton.setVisibility(visibility);
        orText.setVisibility(visibility);
        orDivider.setVisibility(visibility);
        emailSignInButton.setVisibility(visibility);
        orDividerHolder.setVisibility(visibility);
        googleSignInButton.setVisibility(visibility);
    }

    /**
     * Create a not cancelable progress dialog and lock the screen orientation while it shows
     */
    private ProgressDialog createProgressDialog() {
        // Locks the current orientation while the dialog shows, so a rotation cannot recreate the
        // activity mid-login. dismissProgress restores sensor orientation, but only when a dialog
        // is still referenced.
        getActivity().setRequestedOrientation(
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // A new dialog is built on every call, not cancelable by the user, and themed to match the
        // dark setting.
        progressDialog = new ProgressDialog(getActivity(), ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme);
        progressDialog.setMessage(getActivity().getString(R.string.progress_msg_logging_in));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * starts the countdown before another password reset may be requested
     */
    private void startResetTicker() {
        resetCountdownMillis = 0;
        handler.postDelayed(resetTicker, 1000);
    }

    /**
     * Safe to call repeatedly. The null check and reset mean orientation is restored only once per
     * dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "Permission callback called in fragment");
        // An empty grantResults, such as after an interrupted request, counts as denied. The
        // request code is not checked, so any grant in this callback starts Google login.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startGoogleLogin();
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.toast_msg_perm_google_login), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the user asks to sign in with Google
     * <ul>
     * <li>if a connection result is stored call {@link #resolveConnectionError()}</li>
     * <li>else if connected then call {@link #fetchGoogleToken()}</li>
     * <li>else try to connect to the Google API client</li>
     * </ul>
     */
    private void startGoogleLogin() {
        userClickedSignIn = true;

        // dont try to login if already trying to connecting
        if (!googleApiClient.isConnecting()) {
            if (connectionResult != null) {
                resolveConnectionError();
            } else if (googleApiClient.isConnected()) {
                fetchGoogleToken();
            } else {
                Log.d(TAG, "Trying to connect to Google API");
                googleApiClient.connect();
            }
        }
    }

    /**
     * Handles the result of signing in to Google
     *
     * @param requestCode
     * @param responseCode
     */
    public void handleGoogleSignInResult(int requestCode, int responseCode) {
        // result from Google sign in was called
        if (requestCode == RC_GOOGLE_LOGIN) {
            // Clearing userClickedSignIn on a cancelled or failed result means the next
            // onConnectionFailed only stores the result instead of launching another resolution.
            if (responseCode != Activity.RESULT_OK) {
                userClickedSignIn = false;
                Log.d(TAG, "Received result from Google was not OK");
            }
            // the resolution has finished so reconnect to the Google API client
            // unless it is already connecting
            googleIntentInProgress = false;
            Log.d(TAG, "Google Intent in Progress set to false");
            if (!googleApiClient.isConnecting()) {
                Log.d(TAG, "Google APIClient is not connecting so connect");
                googleApiClient.connect();
            } else {
                Log.d(TAG, "Google APIClient is connecting");
            }
        }
    }

    /**
     * Called when the connection to the Google API client is suspended
     *
     * @param i
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
    }

    /**
     * Called when connected to the Google API client, fetches the auth token and logs in
     *
     * @param bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.w(TAG, "Connected to Google API getting auth token and login");
        // the stored failure is resolved now, so the next sign-in connects instead of resolving it
        connectionResult = null;
        fetchGoogleToken();

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.w(TAG, "Connection to Google failed: " + result.toString());
        // only handle the failure when no resolution is in progress
        if (!googleIntentInProgress) {
            // store the connection result
            connectionResult = result;
            // login already pressed so resolve login errors
            if (userClickedSignIn) {
                Log.i(TAG, "User already clicked login so resolve sign in errors");
                resolveConnectionError();
            } else {
                Log.e(TAG, result.toString());
            }
        }
    }

    /**
     * Starts the resolution of the stored connection error if it has one, else connects again
     */
    private void resolveConnectionError() {
        Log.i(TAG, "Attempting to resolve ConnectionResult error");
        if (connectionResult.hasResolution()) {
            try {
                // Set before starting the resolution so that failures reported while it is open
                // are ignored by onConnectionFailed.
                googleIntentInProgress = true;
                connectionResult.startResolutionForResult(getActivity(), RC_GOOGLE_LOGIN);
                Log.i(TAG, "Starting resolution for result");
            } catch (IntentSender.SendIntentException e) {
                googleIntentInProgress = false;
                googleApiClient.connect();
                Log.i(TAG, "Connect to Google API");
            }
        } else {
            googleIntentInProgress = false;
            // nothing to resolve: connect once more, and let its failure only be stored
            userClickedSignIn = false;
            googleApiClient.connect();
            Log.i(TAG, "AttemptingConnect to Google API");
        }
    }

    /**
     * Fetches the auth token from google
     */
    private void fetchGoogleToken() {
        startGoogleAuth();
    }

    /**
     * get the auth token from Google by AsyncTask GoogleAuthTask
     */
    public void startGoogleAuth() {
        // before creating new AsyncTask check that there isn't one already running
        if (!authTaskRunning) {
            // googleIntentInProgress is passed by value, so the task sees the flag as it was at
            // creation, not later changes.
            GoogleAuthTask authTask = new GoogleAuthTask(googleApiClient, googleIntentInProgress, getActivity(),
                    new GoogleAuthTask.AuthCallback() {
                        @Override
                        public void onTokenResult(String token, String errorMessage) {
                            // got the token from the user proceed to log in against Firebase
                            userClickedSignIn = false;
                            if (token != null) {
                                DataRepository.getInstance().getFirebase().authWithOAuthToken(AUTH_PROVIDER_GOOGLE, token, new ProviderAuthResultHandler(AUTH_PROVIDER_GOOGLE));
                            } else if (errorMessage != null) {
                                dismissProgress();
                                showErrorDialog(errorMessage);
                            }
                            // Cleared after the Firebase call has been started, not when it
                            // completes. The progress dialog is dismissed by
                            // ProviderAuthResultHandler instead.
                            authTaskRunning = false;
                        }
                    }
            );
            createProgressDialog().show();
            authTaskRunning = true;
            // Runs on the thread pool executor so the token fetch does not queue behind other
            // AsyncTasks on the default serial executor.
            authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Handles the result of authenticating with Firebase through a provider
     */
    private class ProviderAuthResultHandler implements Firebase.AuthResultHandler {

        /**
         * Provider name used only in the log on success.
         */
        private final String provider;

        public ProviderAuthResultHandler(String provider) {
            this.provider = provider;
        }

        @Override
        public void onAuthenticated(AuthData authData) {
            // Dismissed on both outcomes, so the orientation lock from createProgressDialog is
            // released either way.
            dismissProgress();
            Log.i(TAG, "Firebase auth successfull with: " + provider);
            showAuthState(authData);
        }

        @Override
        public void onAuthenticationError(FirebaseError firebaseError) {
            Log.e(TAG, "Firebase auth error: " + firebaseError.toString());
            dismissProgress();
            showErrorDialog(firebaseError.toString());
        }

    }

}
