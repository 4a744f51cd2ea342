/*
 * Wraps the Firebase email and password auth calls around the single Firebase instance held by
 * DataRepository: reading the current uid, resetting a password, creating an account, logging in
 * and changing a password. Each async method takes its own callback interface and forwards the
 * Firebase result handler's success or error straight to it. login and changePassword return
 * without any callback when no Firebase instance exists.
 */
package eu.selvoza.webtools.helpers;

import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import eu.selvoza.webtools.model.DataRepository;

import java.util.Map;

public class FirebaseAuthHelper {

    private static final String tag = FirebaseAuthHelper.class.getSimpleName();

    /**
     * Returns the signed-in user's uid, or null when there is no Firebase instance or nobody is
     * authenticated.
     */
    public static String getCurrentUid() {
        final Firebase firebase = DataRepository.getInstance().getFirebase();

        if ((firebase != null) && (firebase.getAuth() != null)) {
            return firebase.getAuth().getUid();
        }
        return null;
    }

    public interface ResetPasswordCallback {
        void onSuccess();

        void onError(FirebaseError firebaseError);
    }

    /**
     * Passes the outcome of the reset request to the caller's callback unchanged.
     */
    public static void resetPassword(String email, final ResetPasswordCallback callback) {
        final Firebase firebase = DataRepository.getInstance().getFirebase();

        firebase.resetPassword(email, new Firebase.ResultHandler() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(FirebaseError firebaseError) {
                callback.onError(firebaseError);
            }
        });
    }

    public interface CreateUserCallback {
        void onSuccess(final Map<String, Object> result);

        void onError(final FirebaseError firebaseError);
    }

    /**
     * On success, result is the map that Firebase returns for the new account, and the log reads
     * its "uid" entry.
     */
    public static void createUser(final String email, final String password, final CreateUserCallback callback) {
        final Firebase firebase = DataRepository.getInstance().getFirebase();

        firebase.createUser(email, password, new Firebase.ValueResultHandler<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                callback.onSuccess(result);
                // Logging runs after the caller's callback has returned.
                Log.d(tag, "Successfully created user account with uid: " + result.get("uid"));
            }

            @Override
            public void onError(FirebaseError firebaseError) {
                callback.onError(firebaseError);
            }
        });
    }

    public interface LoginCallback {
        void onAuthenticated(final AuthData authData);

        void onAuthenticationError(final FirebaseError firebaseError);
    }

    /**
     * Logs the uid and provider on success and the error message on failure, then hands the same
     * object to the callback.
     */
    public static void login(String email, String password, final LoginCallback callback) {
        final Firebase firebase = DataRepository.getInstance().getFirebase();

        // With no Firebase instance neither callback method is called, so a caller waiting on the
        // result gets no answer.
        if (firebase != null) {
            firebase.authWithPassword(email, password, new Firebase.AuthResultHandler() {
                @Override
                public void onAuthenticated(AuthData authData) {
                    Log.d(tag, "User ID: " + authData.getUid() + ", Provider: " + authData.getProvider());
                    callback.onAuthenticated(authData);
                }

                @Override
                public void onAuthenticationError(FirebaseError firebaseError) {
                    Log.e(tag, "Error: " + firebaseError.getMessage());
                    callback.onAuthenticationError(firebaseError);
                }
            });
        }
    }

    public interface ChangePasswordCallback {
        void onSuccess();

        void onError(FirebaseError firebaseError);
    }

    /**
     * The old password and email must match the account for Firebase to report success, and any
     * failure arrives through onError.
     */
    public static void changePassword(String email, String oldPassword, String newPassword, final ChangePasswordCallback callback){
        final Firebase firebase = DataRepository.getInstance().getFirebase();

        // As in login, a missing Firebase instance means the callback is never invoked.
        if(firebase != null) {
            firebase.changePassword(email, oldPassword, newPassword, new Firebase.ResultHandler() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onError(FirebaseError firebaseError) {
                    callback.onError(firebaseError);
                }
            });
        }
    }
}
