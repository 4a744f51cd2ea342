package eu.selvoza.webtools;

import android.app.Application;

import com.firebase.client.Firebase;

import eu.selvoza.webtools.utils.BitmapCache;

public class BaseApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Firebase needs an Android context before any Firebase reference is used, so it is set
		// once when the app process starts.
		Firebase.setAndroidContext(this);
		// the header picture cache, once per process
		BitmapCache.getInstance().initCache();
	}
}
