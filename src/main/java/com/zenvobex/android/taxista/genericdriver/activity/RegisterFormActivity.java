/*
 * Collects a driver application (name, phone, email, address) and passes it to
 * RegisterFormActivityController, which checks it and sends it as an email. The Send button first
 * validates all four fields and sends only if none is empty; the controller then calls back into
 * showSuccess or showConnectionError.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.zenvobex.android.taxista.genericdriver.R;

import me.android.tools.reflect.Inject;

public class RegisterFormActivity extends DriverFragmentActivity
{
    @Inject.Content public ScrollView registerContainer;
    @Inject.Content public EditText name, phone, email, address; 
    @Inject.Content public Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_form);
        mController = new RegisterFormActivityController(this);
        
        // When the rtaxi string resource equals this one value, the form uses an alternate
        // background.
        if (getString(R.string.rtaxi).equals("admin@fleet.example"))
    		registerContainer.setBackgroundResource(R.drawable.esetaxi_bg);
    }

    protected RegisterFormActivityController getMyController()
    {
        // mController is always a RegisterFormActivityController, set in onCreate.
        return (RegisterFormActivityController) mController;
    }

    @Inject.Listener public void send_OnClick(View view)
    {
        String nameValue = name.getText().toString();
        String phoneValue = phone.getText().toString();
        String emailValue = email.getText().toString();
        String addressValue = address.getText().toString();
        if (getMyController().validateForm(nameValue, phoneValue, emailValue, addressValue))
        	getMyController().sendForm(nameValue, phoneValue, emailValue, addressValue);
    }
    
    public void showSuccess()
    {
    	// The fields are cleared only after a confirmed send, so a failed send leaves them for
    	// another try.
    	name.setText("");
    	phone.setText("");
    	email.setText("");
    	address.setText("");
    	showInfo(getString(R.string.thanks_for_registering));
    }
    
    public void showConnectionError()
    {
    	showInfo(getString(R.string.error_connection));
    }
}
