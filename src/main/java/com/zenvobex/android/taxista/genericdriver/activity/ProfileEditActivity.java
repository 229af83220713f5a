/*
 * Lets the driver edit name, phone, plate and car model, prefilled from the credentials held by
 * dS. Submitting from the action bar calls saveSettings, which checks the name, applies the
 * non-empty fields, saves the session locally and then sends the changes to the server. Both a
 * successful save and the back key start a new ProfileActivity and finish this one.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class ProfileEditActivity extends DriverFragmentActivity
{
	@Inject.Content public TextView name, phone, plate, model;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_edit);
		
		Credentials credentials = dS.getCredentials();
		name.setText(credentials.getFirstName()+" "+credentials.getLastName());
		phone.setText(credentials.getPhone());
		plate.setText(credentials.plate);
		model.setText(credentials.model);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		menu.findItem(R.id.actionbar_submit).setVisible(true);
		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}
	
	@Override
	protected void onSubmit()
	{
		super.onSubmit();
		// A throwaway View is passed because saveSettings takes one but never reads it.
		saveSettings(new View(getApplicationContext()));
	}

    public void saveSettings(View view)
	{
    	Mint.logEvent("Profile updated");
    	
       Credentials set = dS.getCredentials();
       // The name must contain at least two space-separated words; only the first two are used, so
       // "A B C" becomes first name "A" and last name "B".
       String [] completeNameSplitted = this.name.getText().toString().split(" ");
       if (completeNameSplitted.length > 1)
       {
           String name = completeNameSplitted[0];
           String lastname = completeNameSplitted[1];
           if (name != null && !set.getFirstName().equals(name)) set.setFirstName(name);
           if (lastname != null && !set.getLastName().equals(lastname)) set.setLastName(lastname);
           
           // An empty plate, model or phone keeps its stored value rather than clearing it.
           if (!plate.getText().toString().equals("")) set.setPlate(plate.getText().toString());
           if (!model.getText().toString().equals("")) set.setModel(model.getText().toString());
           if (!phone.getText().toString().equals("")) set.setPhone(phone.getText().toString());
           
           // The session is saved before the server replies, so if the request fails the local
           // credentials already hold the new values.
           dS.setCredentials(set);
           dS.saveSession();
           showSpinner();
           dS.editSettings(set, new Async.Observer<Void>()
           {
               @Override public void onError(Throwable error)
               {
                   hideSpinner();
                   showError(error);
               }

               @Override public void onResult(Void result)
               {
                   hideSpinner();
                   startActivity(new Intent(ProfileEditActivity.this, ProfileActivity.class));
                   finish();
               }
           });
       }
       else name.setError(getString(R.string.name_error));
	}
    
    @Override
	public void onBackPressed()
	{
		// The previous screen was finished when this one opened, so a new ProfileActivity is
		// started to return to it.
		super.onBackPressed();
		startActivity(new Intent(this, ProfileActivity.class));
		finish();
	}
}
