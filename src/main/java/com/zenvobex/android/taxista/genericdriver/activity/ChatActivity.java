/*
 * Hosts the chat screens in one container and moves between them through the fragment back stack:
 * the chat list, the contact picker, a one-to-one chat and the broadcast view. A push payload
 * given as an intent extra is parsed once when the activity is first created. It is acted on in
 * onResume, opening either the sender's chat or the broadcast view. The activity registers itself
 * with the driver message handler, and showMessage hands incoming JSON to whatever fragment
 * currently fills the container.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.BaseFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.BroadcastFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListContactFragment;
import com.zenvobex.android.taxista.genericdriver.global.ParseJsonUtil;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.zenvobex.android.taxista.genericdriver.model.Message;

import org.json.JSONObject;

public class ChatActivity extends DriverFragmentActivity implements ListChatFragment.OnListChatFragmentListener, ListContactFragment.OnListContactFragmentListener {

	public static final String MESSAGE_PUSH = "message";

	private Message pushMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// The first fragment is also put on the back stack. For this reason onBackPressed pops
		// only while more than one entry exists. A recreated activity gets its fragments back from
		// the saved state, so neither the list nor the push conversation is shown again.
		if (savedInstanceState == null) {
			showFragment(ListChatFragment.newInstance(), "ListChatFragment");

			verifyExtra(getIntent().getExtras());
		}

		// Registered on every create, including recreation, so the handler keeps a reference to
		// the current instance.
		DriverMessageHandler.instance().setActivity(this);
	}

	private void verifyExtra(Bundle extra) {
		if (extra != null) {
			// Any exception from reading or parsing the extra is logged, and no push conversation
			// is opened.
			try {
				String txtMessage = extra.getString(MESSAGE_PUSH);
				JSONObject jsonGeneric = new JSONObject(txtMessage);
				pushMessage = ParseJsonUtil.parseToMessageBasic(jsonGeneric);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The message is cleared only after it has opened a screen; if chat is disabled or the
		// type matches neither case, it is kept and tried again on the next resume.
		if (pushMessage != null) {
			if (Utils.getUserSession().isChatEnabled()) {
				switch (pushMessage.getType()) {
				// direct chat message
				case Utils.TYPE_ONE_TO_ONE:
					onChatClick(pushMessage.getSender());
					pushMessage = null;
					break;

				// broadcast message
				case Utils.TYPE_BROADCAST:
					onBroadcastClick();
					pushMessage = null;
					break;
				}
			}
		}
	}

	public void showFragment(Fragment fragment, String tag) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.chat_content, fragment);
		// A null tag replaces the content without a back stack entry, so Back would not return to
		// the previous fragment; every caller here passes a tag.
		if (tag != null) {
			ft.addToBackStack(tag);
		}
		ft.commit();
	}

	@Override
	public void onChatClick(Contact receiver) {
		showFragment(ChatFragment.newInstance(receiver), "ChatFragment");
	}

	@Override
	public void onBroadcastClick() {
		showFragment(BroadcastFragment.newInstance(), "BroadcastFragment");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.action_new_chat:
			showFragment(ListContactFragment.newInstance(), "ListContactFragment");
			result = true;
			break;
		}
		// Unhandled items return false, leaving them to the platform's default handling.
		return result;
	}

	public void popFragment() {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onBackPressed() {
		// E.g. list then chat gives 2 entries, so Back pops to the list; with only the list left
		// (1 entry), Back finishes instead of emptying the container.
		if (getFragmentManager().getBackStackEntryCount() > 1) {
			popFragment();
		} else {
			finish();
		}
	}

	public void showMessage(JSONObject respObject) {
		try {
			Fragment currentFragment = getFragmentManager().findFragmentById(R.id.chat_content);
			if (currentFragment != null) {
				((BaseFragment) currentFragment).onChatMessage(respObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onContactClick(Contact contact) {
		showFragment(ChatFragment.newInstance(contact), "ChatFragment");
	}

}
