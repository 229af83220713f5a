/*
 * Shows two paged lists, corporate receipts and debt invoices, on two tabs in one screen. Each
 * list has its own adapter, loading flag and page counter. A page is requested when the screen
 * resumes, with the list cleared first, and again when the user scrolls down to the last row. Each
 * response's "rows" array is mapped row by row with Gson into the adapter. The flag blocks a
 * second request for the same list until the first one answers or fails. The sidebar and the
 * result of a resend-trip activity can both end or change how the screen is left.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.CorporateItem;
import com.zenvobex.android.taxista.genericdriver.model.DebtItem;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTabsActivity extends DriverFragmentActivity implements AdapterView.OnItemClickListener {

	@Inject.Content
	public ListView listDebt;
	@Inject.Content
	public ListView listCorporate;
	@Inject.Content
	public TextView emptyListDebt;
	@Inject.Content
	public TextView emptyListCorporate;
	
	protected ArrayAdapter<DebtItem> adapterDebt;
	protected ArrayAdapter<CorporateItem> adapterCorporate;
	
	/**
	 * Page counters hold the next page number to request and are sent as strings; they go up only
	 * after a page that returned rows.
	 */
	protected int pageCorporate = 0;
	protected int pageDebt = 0;
	protected int pageScheduled = 0;
	
	/**
	 * Set while a request for that list is in flight; both success and error paths clear it, so no
	 * later page can load if a callback never arrives.
	 */
	protected boolean loadingCorporateItems = false;
	protected boolean loadingDebtItems = false;

	protected Sidebar sidebar;
	protected Menu actionbar;

	private TabHost tabhost;
	public static int RESEND_TRIP_RESULT_CODE = 1000;
	public static DecimalFormat decimalFormat = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared for this screen; onActivityResult sets it again just before finishing on a
		// resend-trip result.
		GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.balance_tabs);
		tabhost = (TabHost) findViewById(R.id.tabhost);
		tabhost.setup();
		Utils.setNewTab(this, tabhost, "tab1", R.string.tab_corporate, R.id.tabCorporate);
		Utils.setNewTab(this, tabhost, "tab2", R.string.debt, R.id.tabDebt);
		
		ArrayList<CorporateItem> receiptItems = new ArrayList<CorporateItem>();
		ArrayList<DebtItem> invoiceItems = new ArrayList<DebtItem>();
		
		adapterDebt = defineArrayAdapterDebt(invoiceItems);
		adapterCorporate = defineArrayAdapterCorporate(receiptItems);
		
		listDebt.setAdapter(adapterDebt);
		
		listCorporate.setAdapter(adapterCorporate);

		// Load the next page when the end of the list is reached
		listDebt.setOnScrollListener(new AbsListView.OnScrollListener() {

			
			public int lastFirstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads only on a downward scroll with the last row in view, e.g. first 12,
				// visible 8, total 20 gives 20 >= 20, so the next page is asked for; scrolling
				// back up never triggers a load.
				if (lastFirstVisibleItem < firstVisibleItem && firstVisibleItem + visibleItemCount >= totalItemCount)
					getHistoryInvoiceItems();
				if (lastFirstVisibleItem >= firstVisibleItem) {
					if (firstVisibleItem == 0 && pageDebt != 1) {
					}
				}
				// Remembered so the next callback can tell a downward scroll from an upward one or
				// a layout pass with an unchanged position.
				lastFirstVisibleItem = firstVisibleItem;
			}
		});

		listCorporate.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public int lastFirstVisibleReceiptItem;
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (lastFirstVisibleReceiptItem < firstVisibleItem && firstVisibleItem + visibleItemCount >= totalItemCount)
					getHistoryReceiptItems();
				if (lastFirstVisibleReceiptItem >= firstVisibleItem) {
					if (firstVisibleItem == 0 && pageScheduled != 1) {
					}
				}
				lastFirstVisibleReceiptItem = firstVisibleItem;
			}
		});

		
		listDebt.setOnItemClickListener(this);
		listCorporate.setOnItemClickListener(this);
		sidebar = getSidebar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both lists are rebuilt from page 0 on every resume, so returning from another screen
		// shows fresh data rather than appending to the old rows.
		reloadInvoiceItems();
		reloadReceiptItems();
	}

	protected ArrayAdapter<DebtItem> defineArrayAdapterDebt(final ArrayList<DebtItem> items) {
		return new ArrayAdapter<DebtItem>(this, R.layout.debt_item, R.id.tvDebt_id, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter fills the id view with the item's toString; the lines below
				// overwrite it with the formatted label.
				View registro = super.getView(position, convertView, parent);
				TextView id = (TextView) registro.findViewById(R.id.tvDebt_id);
				TextView chargesDate = (TextView) registro.findViewById(R.id.tvDebt_charges_date);
				TextView total = (TextView) registro.findViewById(R.id.tvDebt_total);
				DebtItem item = items.get(position);

				id.setText(getResources().getString(R.string.invoice_n) + " " + item.getId());
				chargesDate.setText(item.getChargesDate());
				// Totals use the shared "0.00" pattern, so 12.5 is shown as "$ 12.50".
				total.setText("$ " + decimalFormat.format(item.getTotal()));
				return registro;
			}
		};
	}

	protected ArrayAdapter<CorporateItem> defineArrayAdapterCorporate(final ArrayList<CorporateItem> items) {
		return new ArrayAdapter<CorporateItem>(this, R.layout.corporate_item, R.id.tvCorporate_id, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View registro = super.getView(position, convertView, parent);
				TextView id = (TextView) registro.findViewById(R.id.tvCorporate_id);
				TextView chargesDate = (TextView) registro.findViewById(R.id.tvCorporate_charges_date);
				TextView total = (TextView) registro.findViewById(R.id.tvCorporate_total);
				CorporateItem item = items.get(position);
				id.setText(getResources().getString(R.string.receipt_n) + " " + item.getId());
				chargesDate.setText(item.getChargesDate());
				total.setText("$ " + decimalFormat.format(item.getTotal()));
				return registro;
			}
		};
	}

	protected void reloadInvoiceItems() {
		adapterDebt.clear();
		pageDebt = 0;
		// Resets both the invoice and the receipt page counters before fetching page 0 of
		// invoices.
		pageCorporate = 0;
		getHistoryInvoiceItems();
	}

	protected void reloadReceiptItems() {
		adapterCorporate.clear();
		pageScheduled = 0;
		getHistoryReceiptItems();
	}

	protected void getHistoryInvoiceItems() {
		// A call made while a request is pending is dropped rather than queued, which keeps fast
		// scrolling from requesting the same page twice.
		if (!loadingDebtItems) {
			showSpinner();
			loadingDebtItems = true;
			dS.getInvoicesHistory(String.valueOf(pageDebt), new Async.Observer<JSONObject>() {

				@Override
				public void onResult(JSONObject result) {
					try {
						Log.d("JSON INVOICE ", result.toString());
						
						JSONObject registro;
						JSONArray rows = result.getJSONArray("rows");
						
						// An empty array gives a bound of -1, so the loop adds nothing and the
						// empty label is then shown.
						for (int i = 0; i <= rows.length() - 1; i++) {
							registro = (JSONObject) rows.get(i);

							// A row that Gson cannot map is logged and skipped, so one bad row
							// does not discard the rest of the page.
							try{
								adapterDebt.add(new Gson().fromJson(registro.toString(), DebtItem.class));
							}catch(Exception e){
								e.printStackTrace();
							}
						}

						// The empty label shows only while the list has no rows at all.
						emptyListDebt.setVisibility(adapterDebt.getCount() > 0 ? View.GONE : View.VISIBLE);
						loadingDebtItems = false;
						
						// An empty page leaves the counter unchanged, so the next end-of-list
						// scroll asks for the same page again; e.g. page 0 with 20 rows moves the
						// counter to 1.
						if (rows.length() > 0)
							pageDebt++;

					} catch (JSONException e) {
						emptyListDebt.setVisibility(View.VISIBLE);
						loadingDebtItems = false;
						e.printStackTrace();
					}
					hideSpinner();
				}

				@Override
				public void onError(Throwable exception) {
					// On failure the empty label is shown and the flag is cleared, so a later
					// scroll or resume can try again.
					emptyListDebt.setVisibility(View.VISIBLE);
					loadingDebtItems = false;
					Log.i("RESULT", "NOK");
					hideSpinner();
				}
			});
		}
	}

	protected void getHistoryReceiptItems() {
		if (!loadingCorporateItems) {
			showSpinner();
			loadingCorporateItems = true;
			// Same flow as the invoice loader, but for receipts, paged by the corporate counter.
			dS.getReceiptsHistory(String.valueOf(pageCorporate), new Async.Observer<JSONObject>() {

				@Override
				public void onResult(JSONObject result) {
					try {
						Log.d("JSON RECEIPTS ", result.toString());
						
						JSONObject registro;
						JSONArray rows = result.getJSONArray("rows");
						
						for (int i = 0; i <= rows.length() - 1; i++) {
							
							registro = (JSONObject) rows.get(i);
							try{
							adapterCorporate.add(new Gson().fromJson(registro.toString(), CorporateItem.class));
							}catch(Exception e){
								e.printStackTrace();
							}
						}

						emptyListCorporate.setVisibility(adapterCorporate.getCount() > 0 ? View.GONE : View.VISIBLE);
						loadingCorporateItems = false;
						
						if (rows.length() > 0)
							pageCorporate++;

					} catch (JSONException e) {
						emptyListCorporate.setVisibility(View.VISIBLE);
						loadingCorporateItems = false;
						e.printStackTrace();
					}
					hideSpinner();
				}

				@Override
				public void onError(Throwable exception) {
					emptyListCorporate.setVisibility(View.VISIBLE);
					loadingCorporateItems = false;
					Log.i("RESULT", "NOK");
					hideSpinner();
				}
			});

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu is inflated before super is called, and a reference to it is kept in actionbar.
		inflater.inflate(R.menu.main_action_bar, menu);
		actionbar = menu;
		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open sidebar, and only a second press leaves the screen.
		if (sidebar.isVisible()) {
			sidebar.hide();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only when both the request code and the result code equal 1000 does the screen finish,
		// with the splash flag set.
		if (requestCode == RESEND_TRIP_RESULT_CODE && resultCode == RESEND_TRIP_RESULT_CODE) {
			GO_TO_SPLASH_ON_RESTART = true;
			finish();
		}
	}

}
