/*
 * Shows an incoming trip offer as a non-cancellable dialog with a 20-second countdown that rejects
 * the offer on its own when it runs out. Once the dialog has been created, prepare fills the
 * preview rows from the trip Bundle, stores the Listener and starts mTitleCounter on mHandler.
 * Accepting, rejecting and the timeout each end in a Listener call and dismiss. Accept and reject
 * remove the pending tick first, while the timeout simply stops posting itself.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

import org.json.JSONObject;

public class TripDialog extends Dialog {

	/**
	 * Receives the driver's answer; onRejected also fires when the countdown reaches zero, so it
	 * covers both a refusal and a timeout.
	 */
	public static interface Listener {

		void onAccepted();

		void onRejected();

	}

	@Inject.Content
	public LinearLayout accept;

	@Inject.Content
	public TextView acceptText;

	@Inject.Content
	public TextView addressFromPreview;

	@Inject.Content
	public LinearLayout addressFromPreviewLayout;

	@Inject.Content
	public TextView addressToPreview;

	@Inject.Content
	public LinearLayout addressToPreviewLayout;

	@Inject.Content
	public TextView commentsPreview;

	@Inject.Content
	public LinearLayout commentsPreviewLayout;

	@Inject.Content
	public LinearLayout corporatePreview;

	@Inject.Content
	public TextView countDown;

	@Inject.Content
	public ImageView imageAirConditioning;

	@Inject.Content
	public ImageView imageAirport;

	@Inject.Content
	public ImageView imageBill;

	@Inject.Content
	public ImageView imageLuggage;

	@Inject.Content
	public ImageView imageMessaging;

	@Inject.Content
	public ImageView imagePet;

	@Inject.Content
	public ImageView imageSmoker;

	@Inject.Content
	public ImageView imageSpecialAssistant;

	@Inject.Content
	public ImageView imageVip;

	Listener mListener;
	/**
	 * Seconds left on the countdown; prepare sets it and each run of mTitleCounter lowers it by
	 * one.
	 */
	int mSecondsRemaining;
	/**
	 * Created with the looper of the thread that builds the dialog, so every countdown tick runs
	 * on that thread.
	 */
	public Handler mHandler = new Handler();

	@Inject.Content
	public LinearLayout regularPreview;

	@Inject.Content
	public Button reject;

	@Inject.Content
	public TextView userNamePreview;

	@Inject.Content
	public LinearLayout userNamePreviewLayout;

	@Inject.Content
	public TextView userPhonePreview;

	@Inject.Content
	public LinearLayout userPhonePreviewLayout;

	Runnable mTitleCounter = new Runnable() {

		@Override
		public void run() {
			// Decrements before displaying: prepare starts at 21 and posts the first tick at once,
			// so the first value shown is 20.
			--mSecondsRemaining;

			if (mSecondsRemaining > 0) {
				mHandler.postDelayed(this, 1000);
			} else {
				mSecondsRemaining = 0;

				if (mListener != null) {
					mListener.onRejected();
				}

				dismiss();
			}

			String counter = Integer.toString(mSecondsRemaining);

			// Pads to two digits, e.g. 7 shows as "07" and the final tick shows "00".
			if (mSecondsRemaining < 10)
				counter = "0" + mSecondsRemaining;

			countDown.setText(counter);
		}

	};

	Bundle operationBundle;

	Ringtone ringtone;

	public boolean showOptions = false;

	public JSONObject options = null;

	public TripDialog(Context context, Bundle _operationBundle, Ringtone ring) {
		super(context);

		// Kept only until prepare replaces it with its own bundle argument.
		operationBundle = _operationBundle;

		ringtone = ring;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View root = getLayoutInflater().inflate(R.layout.trip_dialog, null);

		setContentView(root);

		// Fills the annotated fields from the inflated root; the listeners set below rely on them
		// being non-null.
		Inject.into(this, getContext(), root);

		// Outside touches and the default back handling cannot cancel the offer; onBackPressed
		// routes back to reject instead.
		setCancelable(false);

		accept.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				accept();
			}

		});

		// The label gets its own listener so that a tap on the text also accepts.
		this.acceptText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				accept();
			}

		});

		reject.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				reject();
			}

		});
	}

	/**
	 * Each preview row is in its own try, so a missing or malformed value leaves only that row as
	 * the layout defines it.
	 */
	public void prepare(Listener listener, Bundle bundle) {
		operationBundle = bundle;

		// Inicializamos el contador
		mSecondsRemaining = 21;
		mHandler.post(mTitleCounter);

		// Listener
		mListener = listener;

		try {
			String addressFrom = operationBundle.getString("placeFrom");

			// Each field's layout is only made visible when the value is non-blank; none is hidden
			// here, as each trip gets a new dialog.
			if (addressFrom != null && !addressFrom.trim().equals("")) {
				addressFromPreview.setText(addressFrom);

				addressFromPreviewLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}

		try {
			String addressTo = operationBundle.getString("placeTo");

			if (addressTo != null && !addressTo.trim().equals("")) {
				addressToPreview.setText(addressTo);

				addressToPreviewLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}

		try {
			// Tipo de nombre
			boolean isCorporate = operationBundle.getBoolean("isCC");

			// Corporate trips show the corporate block and hide the regular one. A non-corporate
			// trip switches to the regular block only when a user name is present; otherwise both
			// blocks keep their layout visibility.
			if (isCorporate) {
				corporatePreview.setVisibility(View.VISIBLE);
				regularPreview.setVisibility(View.GONE);
			}

			// El nombre del usuario si existe
			String userName = operationBundle.getString("userName");

			if (userName != null && !userName.trim().equals("")) {
				userNamePreview.setText(userName);

				userNamePreviewLayout.setVisibility(View.VISIBLE);

				if (!isCorporate) {
					regularPreview.setVisibility(View.VISIBLE);
					corporatePreview.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// El telefono del usuario si existe
		try {
			String userPhone = operationBundle.getString("userPhone");

			if (userPhone != null && !userPhone.trim().equals("")) {
				userPhonePreview.setText(userPhone);

				userPhonePreviewLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}

		// Los comentarios del usuario si existen
		try {
			String comments = operationBundle.getString("comments");

			if (comments != null && !comments.trim().equals("")) {
				// Long comments are cut to 100 characters plus an ellipsis, e.g. 150 characters
				// become 103.
				if (comments.length() > 100) {
					comments = comments.substring(0, 100);

					comments = comments + "...";
				}

				commentsPreview.setText(comments);

				commentsPreviewLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}

		try {
			// Opciones
			String opt = operationBundle.getString("options");

			if (opt != null && !opt.equals("")) {
				// A string that is not a JSON object throws here, and the catch skips every option
				// icon.
				options = new JSONObject(opt);

				this.showOptions("luggage", this.imageLuggage);
				this.showOptions("smoker", this.imageSmoker);
				this.showOptions("messaging", this.imageMessaging);
				this.showOptions("airConditioning", this.imageAirConditioning);
				this.showOptions("pet", this.imagePet);
				this.showOptions("specialAssistant",
						this.imageSpecialAssistant);
				this.showOptions("airport", this.imageAirport);
				this.showOptions("invoice", this.imageBill);
				this.showOptions("vip", this.imageVip);

				// Los mostamos si es necesario
				if (showOptions) {
					findViewById(R.id.optionsContainer).setVisibility(
							View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows imageView when options maps key to true. A missing or non-boolean key makes getBoolean
	 * throw; the exception is caught and the icon stays hidden.
	 */
	public void showOptions(String key, ImageView imageView) {
		try {
			if (options != null && !options.equals("")) {
				if (options.getBoolean(key)) {
					showOptions = true;

					imageView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void accept() {
		Mint.logEvent("New operation accepted");
		mSecondsRemaining = 0;

		// Removing the callback stops a pending tick from later calling onRejected and dismissing
		// after the driver accepted.
		mHandler.removeCallbacks(mTitleCounter);

		if (mListener != null) {
			mListener.onAccepted();
		}

		// Stops the alert ringtone passed to the constructor if it is still playing.
		if (ringtone.isPlaying()) {
			ringtone.stop();
		}

		dismiss();
	}

	private void reject() {
		Mint.logEvent("New operation rejected");
		mSecondsRemaining = 0;

		// Same cancellation as in accept, so the timeout cannot report a second rejection.
		mHandler.removeCallbacks(mTitleCounter);

		if (mListener != null) {
			mListener.onRejected();
		}

		dismiss();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Blurs the screen behind the dialog once its window exists.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}

	@Override
	public void onBackPressed() {
		// Back behaves exactly like tapping reject, including the logged event and onRejected.
		reject.performClick();
	}

}
