/*
 * Validates and sends the driver application entered in RegisterFormActivity. validateForm marks
 * each empty field with an error and returns whether all four are filled; sendForm emails the
 * fields as plain-text lines through the dS service and reports back to the activity.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import com.zenvobex.android.taxista.genericdriver.R;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

public class RegisterFormActivityController extends DriverActivityController
{
    public RegisterFormActivityController(DriverFragmentActivity activity)
    {
        super(activity);
    }

    private RegisterFormActivity getActivity()
    {
        return (RegisterFormActivity) mView;
    }

    /**
     * Every field is checked, not just up to the first empty one, so all empty fields show an
     * error together.
     */
    public boolean validateForm(String name, String phoneNumber, String email,
			String address)
    {
        boolean res = true;
    	if (name.length() <= 0)
    	{
    		res = false;
    		getActivity().name.setError(getString(R.string.field_must_be_filled));
    	}
    	if (phoneNumber.length() <= 0)
    	{
    		res = false;
    		getActivity().phone.setError(getString(R.string.field_must_be_filled));
    	}
    	if (email.length() <= 0)
    	{
    		res = false;
    		getActivity().email.setError(getString(R.string.field_must_be_filled));
    	}
    	if (address.length() <= 0)
    	{
    		res = false;
    		getActivity().address.setError(getString(R.string.field_must_be_filled));
    	}
		return res;
	}

    public void sendForm(String name, String phoneNumber, String from, String address)
    {
    	// The recipient is the rtaxi string resource, the sender is the applicant's email, and the
    	// subject is the driver_application text followed by a space and the rtaxi value.
    	String to = mView.getString(R.string.rtaxi);
    	String subject = mView.getString(R.string.driver_application)
				+ " " + mView.getString(R.string.rtaxi);
		String formData = serializeForm(name, phoneNumber, from, address);
    	mView.getDS().sendMail(from, to,subject, formData, new Async.Observer<JSONObject>()
    	{
			@Override public void onResult(JSONObject result)
			{
				getActivity().showSuccess();
			}

			@Override public void onError(Throwable error)
			{
				getActivity().showConnectionError();
			}
    		
    	});
		
	}

	private String serializeForm(String name, String phoneNumber,
			String email, String address)
	{
		// Produces four "label: value" lines, each ending in a newline, with the labels taken from
		// string resources.
		String res = mView.getString(R.string.name) + ": " + name + "\n";
		res += mView.getString(R.string.phone_number) + ": " + phoneNumber + "\n";
		res += mView.getString(R.string.email) + ": " + email + "\n";
		res += mView.getString(R.string.address) + ": " + address + "\n";
		return res;
	}
}
