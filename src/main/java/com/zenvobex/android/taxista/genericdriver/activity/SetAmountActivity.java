/*
 * Keypad screen where the driver types the fare for an operation and sends it over the
 * DriverMessageHandler socket. The intent supplies the operation id and an optional suggested
 * amount, which prefills the field. The first key press replaces that prefilled text, because
 * hasPressedKey starts false. A text watcher enables Confirm only while the text is a positive
 * number. Confirm sends a SetAmount message with status COMPLETED, and returnToMainActivity then
 * sets the driver ONLINE and opens MainActivity. Back does nothing.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.google.gson.JsonObject;
import com.splunk.mint.Mint;
import com.oblania.common.trip.TypeOperation;

import me.android.tools.reflect.Inject;

import org.json.JSONObject;

public class SetAmountActivity extends DriverFragmentActivity {

	@Inject.Content    public EditText amount;
	@Inject.Content public ImageButton delete;
	@Inject.Content public Button confirm;
	@Inject.Content public Button enterDot;

	public static int GET_INPUT = 1111;
	public static String OP_ID = "operationId";
	public static String OP_AMOUNT = "operationAmount";
	/**
	 * This static field hides Activity.RESULT_OK inside this class.
	 */
	public static int RESULT_OK = 1234;
	/**
	 * Stays false until the first digit, dot or delete. That first press discards the prefilled
	 * amount.
	 */
	boolean hasPressedKey;
	long operationId;
	double presetAmount;

	public Button[] enterNumber = new Button[10];

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		setContentView(R.layout.set_amount);
		Inject.into(this);
		
		// Find buttons for input
		for (int i = 0; i < enterNumber.length; i ++) {
			// Looks up the ids enter0 to enter9 by name. The layout must define all ten: a missing
			// one gives id 0, a null button, and then a NullPointerException.
			int id = getResources().getIdentifier("enter" + i , "id", getPackageName());
			enterNumber[i] = (Button) findViewById(id);
			enterNumber[i].setOnClickListener(new DigitInputListener(i));
		}
		amount.addTextChangedListener(new AmountChangeListener());

		Intent intent = getIntent();
		// -1 when no operation id was passed.
		operationId = intent.getLongExtra(OP_ID, -1);
		presetAmount = intent.getDoubleExtra(OP_AMOUNT, 0);

		if (presetAmount > 0) {
		    // %.2f uses the default locale, so commas are replaced. For example, 12.5 formats as
		    // "12,50" in a comma locale and is sent on as "12.50", which Double.parseDouble
		    // accepts.
		    String presetAmountSanitized = String.format("%.2f", presetAmount).replace(",", ".");
			amount.setText(presetAmountSanitized);
			amount.setHint("(" + getText(R.string.suggested_by_operator) + ": " + presetAmountSanitized + ")");
		}
		
		// Registers this screen as the handler's current activity.
		DriverMessageHandler.instance().setActivity(this);
	}

	@Inject.Listener
	public void confirm_OnClick(View v) {
		sendCost();
	}
	
    private void sendCost()
    {
    	try 
    	{
            String input = amount.getText().toString();
            // Input that is not valid is silently ignored; the watcher normally keeps Confirm
            // disabled in that case.
            if (isInputValid(input)) {
                double amount = Double.parseDouble(input);

                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("opid", operationId);
                jsonObj.addProperty("driver", dS.getCredentials().getId());
                // Sent as a two-decimal string, so 7.5 becomes "7.50".
                jsonObj.addProperty("amount", String.format("%.2f", amount).replace(",", "."));
                jsonObj.addProperty("status", TypeOperation.COMPLETED.toString());
                jsonObj.addProperty("action", "driver/SetAmount");
                // When the socket is down, the amount is not queued. The code reconnects and shows
                // a message, and the driver has to press Confirm again.
                if (DriverMessageHandler.mConnection.isConnected()){
                    DriverMessageHandler.mConnection.sendTextMessage(jsonObj.toString());
                }else{
                    connectSocket();
                    showMessage(R.string.driver_without_connection);
                }
            }
    	} 
    	catch (Exception ex) 
    	{
    		ex.printStackTrace();
    	}
    }
    
    @Override
    public void returnToMainActivity(JSONObject jsonObject) {
        dS.setState(FullDriverState.DriverState.ONLINE);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

	@Inject.Listener
	public void enterDot_OnClick(View v) {
        // The first press, or any press on an empty field, gives "0.". After that, each press
        // appends a dot. For example, a prefilled "15.00" turns into "0." on the first press.
        if (hasPressedKey && amount.length() != 0) {
            amount.append(".");
        } else {
            amount.setText("0.");
        }
        hasPressedKey = true;
    }

	@Inject.Listener
	public void delete_OnClick(View v) {
        // The first delete clears the prefilled amount, so there is nothing left to remove.
        if (! hasPressedKey) {
            amount.setText("");
        }
        hasPressedKey = true;
        String current = amount.getText().toString();
        if (current.length() > 0) {
            amount.setText(current.substring(0, current.length() - 1));
        }
    }

    @Override
    public void onBackPressed() {
        // SetAmount cannot be cancelled
    }

    /**
     * Empty text, "0" and "0." all fail: the first does not parse, and the other two parse to 0.0.
     */
    private boolean isInputValid(String input) {
        try {
            return Double.parseDouble(input) > 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

	private class AmountChangeListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean isValid = isInputValid(s.toString());
            confirm.setEnabled(isValid);
            try {
                // Dims the disabled button to alpha 50 of 255. Any exception here, such as a
                // missing background, is only logged to Mint.
                confirm.getBackground().setAlpha(isValid ? 255 : 50);
            } catch (Exception ex) {
                Mint.logException(ex);
            }
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	private class DigitInputListener implements View.OnClickListener {

		final int digit;

		public DigitInputListener(int d) {
			this.digit = d;
		}

		@Override
		public void onClick(View v) {
			if (! hasPressedKey) {
				amount.setText("");
			}
			hasPressedKey = true;

            // At most two digits after the decimal point
            String current = amount.getText().toString();
            int dot = current.indexOf(".");
            // Stops a third decimal. For "12.34", dot is 2 and the length minus 2 is 3, so the
            // digit is dropped. For "12.3", 2 is not less than 2, so the digit is appended.
            if (dot > -1 && dot < current.length() - 2) {
                return;
            }

			amount.append("" + digit);
		}
	}
}
