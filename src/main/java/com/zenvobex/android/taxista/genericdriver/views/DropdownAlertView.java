/*
 * A frame that holds an inflated alert layout whose text can be replaced; every constructor runs
 * init, so the child view and textView exist before setText is called.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;

public class DropdownAlertView extends FrameLayout {

    TextView textView;

    public DropdownAlertView(Context context) {
        super(context);
        init();
    }

    public DropdownAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropdownAlertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Each instance gets the same fixed id, so a lookup by that id finds it wherever it was
        // created.
        setId(R.id.dropdownAlert);
        addView(inflate(getContext(), R.layout.dropdown_alert, null));
        textView = (TextView) findViewById(R.id.dropdownAlertText);
    }

    public void setText(String text){
        textView.setText(text);
    }
}
