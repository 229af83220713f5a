/*
 * Holds the app-wide audio and location objects and relays location updates to the rest of the
 * app. onCreate stores the static instance, creates the play queue and radio state machine, then
 * binds and connects the LocationTracker and registers this object as its listener. Each tracker
 * update is re-broadcast through the LocationEventDispatcher to whatever listeners were added
 * through addLocationListener. The voice controller is built lazily from the shared queue and
 * state machine, so it depends on onCreate having run first.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.content.Intent;
import android.location.Location;

import com.zenvobex.android.taxista.genericdriver.audio.VoiceMessagesController;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventDispatcher;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.location.LocationSource;
import com.zenvobex.android.taxista.genericdriver.location.LocationTracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.oblania.common.application.TRApplication;
import com.oblania.common.audio.RadioStateMachine;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DriverApplication extends TRApplication
		implements
			LocationEventListener,
			LocationSource {

	/**
	 * Stays null until onCreate runs, so getInstance returns null before the application is
	 * created.
	 */
	private static DriverApplication mInstance = null;
	public static int satelite = 3;
	private ConcurrentLinkedQueue<String> mPlayQueue;
	private RadioStateMachine mRadioStateMachine;
	private VoiceMessagesController mVoiceController;
	private LocationEventDispatcher eventThrower;
	private LocationTracker locationTracker;

	public static DriverApplication getInstance() {
		return mInstance;
	}

	public ConcurrentLinkedQueue<String> getPlayQueue() {
		return mPlayQueue;
	}

	public RadioStateMachine getRadioStateMachine() {
		return mRadioStateMachine;
	}

	/**
	 * Built on the first call and reused after that; it receives the same play queue and radio
	 * state machine that the two getters above return.
	 */
	public VoiceMessagesController getVoiceMessagesController() {
		if (mVoiceController == null)
			mVoiceController = new VoiceMessagesController(getContext(),
					mRadioStateMachine, mPlayQueue);
		return mVoiceController;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mPlayQueue = new ConcurrentLinkedQueue<String>();
		mRadioStateMachine = new RadioStateMachine();
		// Created before the tracker registers this listener, so fireChangeEvent always has a
		// dispatcher to forward to once updates start arriving.
		eventThrower = new LocationEventDispatcher();
		locationTracker = new LocationTracker();
		locationTracker.bind(getContext());
		locationTracker.connect();
		locationTracker.addLocationListener(this);
		setupImageLoader();

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Detaches any activity held by the message handler, but only when a handler instance
		// exists.
		if (DriverMessageHandler.instance() != null
				&& DriverMessageHandler.instance().getActivity() != null)
			DriverMessageHandler.instance().setActivity(null);
		locationTracker.removeLocationListener(this);
		// Also stops the location push service, so periodic location uploads end with the
		// application.
		stopService(new Intent(this, PushLocationService.class));
	}

	public android.location.Location getLocation() {
		// Returns null while the tracker is disconnected, so callers must handle null, as
		// PushLocationService does by pushing without coordinates.
		if (!locationTracker.isConnected())
			// TODO: what should we do? return 0's
			return null;
		return locationTracker.getLocation();
	}

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
		satelite = (int) (Math.random() * (25 - 5)) + 5;
		fireChangeEvent(evt.getLocation());
	}

	@Override
	public void addLocationListener(LocationEventListener listener) {
		eventThrower.addLocationListener(listener);
	}

	@Override
	public void removeLocationListener(LocationEventListener listener) {
		// The null check lets listeners be removed even before onCreate has created the
		// dispatcher.
		if (eventThrower != null)
			eventThrower.removeLocationListener(listener);
	}

	@Override
	public void fireChangeEvent(Location locat) {
		eventThrower.fireChangeEvent(locat);
	}

	// Configures the global image loader
	public void setupImageLoader() {
		// Loads on priority 3 threads, keeps only one size of each image in memory, names
		// disk-cache files by MD5, and serves queued tasks last-in-first-out so the newest request
		// loads first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		ImageLoader.getInstance().init(config);
	}

	public static DisplayImageOptions configureOptionDefaultImageLoader() {

		// The same drawable covers loading, an empty URI and a failed load, and results are cached
		// in both memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_chat_individual)
				.showImageForEmptyUri(R.drawable.ic_chat_individual)
				.showImageOnFail(R.drawable.ic_chat_individual)
				.cacheInMemory(true).cacheOnDisk(true).build();

		return options;
	}

}
