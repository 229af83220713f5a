/*
 * Shows the extra charges of a trip as rows, each pairing an amount field with a type spinner and
 * a delete button. A row whose item amount is zero waits for input: choosing a type other than the
 * placeholder, with a numeric amount typed in, stores both on the item and recomputes the total.
 * Each change ends in refreshPrice, which sums all item amounts, adds the activity's base price
 * and asks the activity to show the result.
 */
package com.zenvobex.android.taxista.genericdriver.activity.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.TripCostActivity;
import com.zenvobex.android.taxista.genericdriver.model.AdditionalItem;

public class AdapterAdditionalList extends ArrayAdapter<AdditionalItem>{

    private TripCostActivity tripCostActivity;
    /**
     * Type labels shared by every row spinner; index 0 is the placeholder prompt, and an item's
     * stored type is one of these strings.
     */
    private String[] list_tips;

    public AdditionalItem additional;
    public static class ViewHolder{

        EditText etAmount;
        Spinner spTip;
        ImageButton ibtnDelete;
    }

    public ViewHolder holder = null;
    final ArrayAdapter<String> adapter;
    double costAdditional;

    public AdapterAdditionalList(TripCostActivity tripCostActivity, String[] list_tips) {
        super(tripCostActivity,R.layout.additional_item);
        this.tripCostActivity = tripCostActivity;
        this.list_tips = list_tips;
        // Writes the prompt into the array the caller passed rather than into a copy, so the array
        // needs at least one element and the caller loses its first entry.
        this.list_tips[0] = tripCostActivity.getResources().getString(R.string.type_additional);
        // One spinner adapter serves every row, since all rows offer the same labels.
        adapter = new ArrayAdapter<String>(tripCostActivity,android.R.layout.simple_list_item_1, this.list_tips);
    }

    @Override
    public AdditionalItem getItem(int position){
        return super.getItem(position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        if (view == null) {
            view =  tripCostActivity.getLayoutInflater().inflate(R.layout.additional_item, null );

            holder = new ViewHolder();

            holder.etAmount = (EditText) view.findViewById( R.id.etAmount );
            holder.spTip = (Spinner) view.findViewById( R.id.spTip );

            holder.spTip.setAdapter(this.adapter);

            holder.ibtnDelete = (ImageButton) view.findViewById(R.id.ibtnDelete);

            view.setTag( holder );
        } else  {
            holder = (AdapterAdditionalList.ViewHolder) view.getTag();
        }

        this.additional = getItem( position );
        // The spinner listener acts on its own row, not on the last row bound.
        final ViewHolder holder = this.holder;
        final AdditionalItem additional = this.additional;
        // A recycled row keeps the listener of the row it showed before, which acts only while the
        // row still shows its item.
        holder.spTip.setTag(additional);

        // A zero amount marks a row not yet filled in, so its field, spinner and end icon are
        // reset before the listener is attached.
        if(this.additional.getAmount() == 0) {

            holder.etAmount.getText().clear();
            holder.spTip.setSelection(0);
            holder.etAmount.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

            // Spinner select other
            holder.spTip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Position 0 is the prompt, so picking it, or being reset to it, does nothing;
                    // this also keeps the reset below from looping.
                    if(position != 0 && holder.spTip.getTag() == additional){

                        String txtAmount = holder.etAmount.getText().toString();

                        // Text with no digit, such as a lone ".", counts as no amount.
                        if(txtAmount.matches(".*\\d.*")){
                            // For example, the text 2.5 with spinner position 1 stores an amount
                            // of 2.5 and the type list_tips[1].
                            double amount = Double.parseDouble(txtAmount);

                            additional.setAmount(amount);
                            additional.setType(list_tips[position]);

                            holder.etAmount.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_chat_sent, 0);
                            refreshPrice();

                        }else{
                            // With no amount, the type choice is undone and the field is flagged
                            // so the user enters one.
                            holder.spTip.setSelection(0);
                            holder.etAmount.requestFocus();
                            holder.etAmount.setError(tripCostActivity.getResources().getString(R.string.amount_enter));
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } else {

            holder.etAmount.setText(String.valueOf(additional.getAmount()));
            holder.etAmount.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_chat_sent, 0);

            int pos = 0;

            // Keeps the last label equal to the stored type; with no match, pos stays 0 and the
            // prompt shows.
            for (int i = 0; i < list_tips.length; i++) {

                if(additional.getType().equals(list_tips[i])){
                    pos = i;
                }
            }

            holder.spTip.setSelection(pos);
        }

        // delete item
        holder.ibtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Uses the position captured at this bind; the listener is replaced on every bind,
                // so it follows the row's current position.
                remove(getItem(position));
                AdapterAdditionalList.this.notifyDataSetChanged();

                refreshPrice();
            }
        });

        return view;
    }

    /**
     * For example, a base price of 10.0 with extras of 2.5 and 1.5 shows 14.0; an empty list shows
     * the base price alone.
     */
    public void refreshPrice(){

        costAdditional = 0.0;

        for (int i = 0; i < getCount(); i++) {
            costAdditional += getItem(i).getAmount();
        }

        double total = tripCostActivity.price + costAdditional;

        tripCostActivity.showPrice(total);
    }

    /**
     * Returns the sum from the latest refreshPrice call, or 0.0 before any call.
     */
    public double getCostAdditional() {
        return costAdditional;
    }

}
