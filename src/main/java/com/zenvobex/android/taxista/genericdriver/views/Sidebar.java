/*
 * A navigation drawer panel that shows the driver's name, number and picture above a list of menu
 * rows built from the Item enum. Construction inflates the layout and binds the list to
 * SidebarAdapter; init later connects an ActionBarDrawerToggle to the parent DrawerLayout and
 * installs a SidebarListener. A tap on a row maps its position to an Item and passes it to the
 * listener, which checks connectivity and then either opens the matching activity or signs out.
 * SidebarItemView and SidebarDivider are the two row views the adapter hands out.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ChatActivity;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.HistoryActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.PrepaidBalanceActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ProfileActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ScheduledActivity;
import com.zenvobex.android.taxista.genericdriver.global.Global;

import me.android.tools.reflect.Inject;

public class Sidebar extends LinearLayout implements AdapterView.OnItemClickListener {

    // -------------------------------------------------------------------------------------------
    @Inject.Content
    public TextView name;

    @Inject.Content
    public TextView number;

    @Inject.Content
    public ImageView picture;

    @Inject.Content
    public ListView navigation;

    /**
     * Created only in init; syncState, onConfigurationChanged and onOptionsItemSelected
     * dereference it, so they rely on init having run.
     */
    private ActionBarDrawerToggle toggle;

    // -------------------------------------------------------------------------------------------

    private SidebarListener listener;

    public Sidebar(Context context) {
        super(context);
        inflate();
    }

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate();
    }

    public Sidebar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate();
    }

    private void inflate() {
        // Inflates straight into this layout, then Inject.into binds the annotated view fields;
        // navigation is used right after, so the binding must come after inflation and before the
        // adapter is set.
        LayoutInflater.from(getContext()).inflate(R.layout.sidebar, this, true);
        Inject.into(this);
        navigation.setAdapter(new SidebarAdapter(getContext()));
        navigation.setOnItemClickListener(this);
    }

    // -------------------------------------------------------------------------------------------
    public void init(final DriverFragmentActivity activity) {
        // getDrawer casts the parent, so init must be called once the sidebar sits directly inside
        // a DrawerLayout.
        toggle = new ActionBarDrawerToggle(activity, getDrawer(), R.string.drawer_open, R.string.drawer_close);
        getDrawer().setDrawerListener(toggle);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        // Replaces any listener set earlier; row taps go to this one.
        setListener(new SidebarListener(activity));
    }

    // -------------------------------------------------------------------------------------------

    public void syncState() {toggle.syncState();}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        toggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true when the toggle consumed the home button tap, so the caller can stop handling
     * that menu item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return toggle.onOptionsItemSelected(item);
    }

    // --------------------------------------------------------------------------------------------

    public void setCredentials(final Credentials creds){
        name.setText(creds.getFirstName() + " " + creds.getLastName());
        // The number is the part of the email before the first @: for 57@x it shows the driver
        // label followed by #57, and an email with no @ is shown whole.
        number.setText(getContext().getString(R.string.driver) + " #" + creds.getEmail().split("@")[0]);
    }

    public void setPicture(final Bitmap bitmap){
        picture.setImageBitmap(bitmap);
    }

    // --------------------------------------------------------------------------------------------
    public SidebarListener getListener() {
        return listener;
    }

    public void setListener(SidebarListener listener) {
        this.listener = listener;
    }

    public DrawerLayout getDrawer() {
        // Throws ClassCastException if the parent is not a DrawerLayout; init, show, hide and
        // isVisible all go through this.
        return (DrawerLayout) getParent();
    }

    // --------------------------------------------------------------------------------------------
    public void show() {
        // The sidebar is expected to be the left drawer; show and isVisible both use Gravity.LEFT.
        getDrawer().openDrawer(Gravity.LEFT);
    }

    public void hide() {
        // Closes every open drawer in the parent, not only this one.
        getDrawer().closeDrawers();
    }

    public boolean isVisible() {
        return getDrawer().isDrawerOpen(Gravity.LEFT);
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position equals the enum ordinal because the adapter lists Item.values() in order. A tap
        // on the DIVIDER row reaches onSelection but matches no case, so it only has an effect
        // when offline.
        if (listener != null) listener.onSelection(Item.values()[position]);
    }

    // -------------------------------------------------------------------------------------------

    public static class SidebarListener {

        /**
         * The hosting activity; it supplies the sidebar, the credentials and the messages, and it
         * is finished when another screen opens.
         */
        DriverFragmentActivity activity;

        public SidebarListener(DriverFragmentActivity activity) {
            this.activity = activity;
        }

        private void startActivity(Class<?> newActivity){
            // The drawer closes first, so it is shut even when the chat check or the same-screen
            // check returns early.
            activity.getSidebar().hide();
            // Chat is refused with a message unless the credentials allow it; the other screens
            // have no such check.
            if(!activity.getDS().getCredentials().isChatEnabled && newActivity == ChatActivity.class) {
                activity.showMessage(activity.getResources().getString(R.string.chat_only_in_premium));
                return;
            }
            // Choosing the screen already shown does nothing beyond closing the drawer.
            if(activity.getClass() == newActivity) return;
            activity.startActivity(new Intent(activity, newActivity));
            // MainActivity stays alive beneath the new screen; any other current screen is
            // finished, so it is replaced rather than stacked.
            if(activity.getClass() != MainActivity.class) activity.finish();
        }

        public void onSelection(Sidebar.Item item) {
            // Nothing opens without a connection, not even logout; offline, the driver only sees
            // the no-connection message and the drawer closes.
            if (Global.isInternetAvailable()) {
                switch (item) {
                    case PROFILE:
                        startActivity(ProfileActivity.class);
                        break;
                    case SCHEDULED:
                        startActivity(ScheduledActivity.class);
                        break;
                    case AVAILABLE:
                        startActivity(AvailableTripsActivity.class);
                        break;
                    case HISTORY:
                        startActivity(HistoryActivity.class);
                        break;
                    case CHAT:
                        startActivity(ChatActivity.class);
                        break;
                    case BALANCE:
                        startActivity(BalanceActivity.class);
                        break;
                    case PREPAID_BALANCE:
                        startActivity(PrepaidBalanceActivity.class);
                        break;
                    // Logout goes straight to the activity and does not call hide here.
                    case LOGOUT:
                        activity.signOut();
                        break;
                }
            }else{
                activity.showMessage(activity.getResources().getString(R.string.error_no_connection));
                activity.getSidebar().hide();
            }
        }
    }

    // --------------------------------------------------------------------------------------------

    public enum Item {

        // @formatter:off
        PROFILE      (R.string.sidebar_profile       , R.drawable.ic_sidemenu_profile    ),
        /**
         * Declaration order is both the on-screen order and the position lookup in onItemClick, so
         * reordering the constants moves rows and their actions together.
         */
        CHAT         (R.string.sidebar_chat          , R.drawable.ic_sidemenu_messages   ),
        HISTORY      (R.string.sidebar_history       , R.drawable.ic_sidemenu_history    ),
        BALANCE      (R.string.sidebar_payments      , R.drawable.ic_sidemenu_finantial  ),
        PREPAID_BALANCE (R.string.prepaid_balance    , R.drawable.ic_sidemenu_finantial  ),
        SCHEDULED    (R.string.sidebar_scheduled     , R.drawable.ic_history_scheduled   ),
        AVAILABLE    (R.string.sidebar_availables    , R.drawable.ic_sidemenu_drive      ),
        /**
         * Zero ids mark the separator; the adapter gives it a SidebarDivider, so these ids are
         * never loaded as resources.
         */
        DIVIDER      (0                              , 0                                 ),
        LOGOUT       (R.string.sidebar_logout        , R.drawable.ic_sidemenu_logout     );
        // @formatter:on

        public int textId;
        /**
         * textId and iconId are the string and drawable resource ids that SidebarItemView shows.
         */
        public int iconId;

        Item(final int textId, final int iconId) {
            this.textId = textId;
            this.iconId = iconId;
        }
    }

    // --------------------------------------------------------------------------------------------

    public static class SidebarAdapter extends ArrayAdapter<Item> {

        /**
         * Two view types let ListView recycle dividers and item rows separately, which keeps the
         * cast of convertView to SidebarItemView in getView valid.
         */
        static final int DIVIDER_VIEW = 0;
        static final int ITEM_VIEW = 1;
        static final int VIEW_TYPES = 2;

        public SidebarAdapter(final Context context) {
            // The layout resource is 0 because getView builds its own views and never inflates it.
            super(context, 0, Item.values());
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final Item item = getItem(position);

            // A recycled divider is returned unchanged, since nothing in it depends on the item.
            if (getItemViewType(position) == DIVIDER_VIEW)
                convertView = convertView != null ? convertView : new SidebarDivider(getContext());
            else {
                // Item rows are reused or created, then always reloaded, so a recycled row shows
                // the current item.
                SidebarItemView view = convertView != null ? (SidebarItemView) convertView : new SidebarItemView(getContext());
                view.load(item);
                convertView = view;
            }

            return convertView;
        }

        @Override
        public int getItemViewType(final int position) {
            return getItem(position) == Item.DIVIDER ? DIVIDER_VIEW : ITEM_VIEW;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPES;
        }
    }

    // --------------------------------------------------------------------------------------------

    public static class SidebarItemView extends LinearLayout {

        @Inject.Content
        public LinearLayout layout;

        @Inject.Content
        public ImageView icon;

        @Inject.Content
        public TextView text;

        public SidebarItemView(final Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.sidebar_item, this, true);
            Inject.into(this);
        }

        public void load(final Item item) {
            icon.setImageResource(item.iconId);
            text.setText(item.textId);

            // A recycled row first gets its layout id back, so it keeps no id from a previous item.
            layout.setId(R.id.layout);
            // Rows are matched by their text resource; only these four get a distinct view id, and
            // every other row keeps R.id.layout.
            if (item.textId == Item.AVAILABLE.textId) {
                layout.setId(R.id.available_trips_sidebar);
            }

            if (item.textId == Item.SCHEDULED.textId) {
                layout.setId(R.id.scheduled_trips_sidebar);
            }

            if (item.textId == Item.CHAT.textId) {
                layout.setId(R.id.chat_sidebar);
            }

            if (item.textId == Item.PREPAID_BALANCE.textId) {
                layout.setId(R.id.prepaid_balance);
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    public static class SidebarDivider extends LinearLayout {
        public SidebarDivider(final Context context) {
            super(context);
            // A static separator row with no data to load.
            LayoutInflater.from(getContext()).inflate(R.layout.sidebar_divider, this, true);
        }
    }
}
