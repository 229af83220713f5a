/*
 * Compound input field: one layout supplies an edit field and a label, and init configures them
 * from XML attributes. A focus listener clears the hint while focused and shows the label whenever
 * the field is focused or holds text, sliding it in when focus arrives on a hidden label. The
 * listener is also run directly once at setup and again after setText, so the label and hint match
 * the text without any real focus change.
 */
package com.oblania.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblania.common.R;

public class EditTextWithTextView extends FrameLayout {
    protected EditText editText;
    protected TextView textView;

    protected String defaultHint;

    public EditTextWithTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public EditTextWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public EditTextWithTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @SuppressLint("WrongViewCast")
    protected void init(AttributeSet attrs, int defStyle) {
        // The inflated layout becomes this FrameLayout's child before the lookups below, which
        // search within it.
        addView(inflate(getContext(), R.layout.edit_text_with_text_view, null));

        editText = (EditText) findViewById(R.id.editTextWithTextViewEditText);
        textView = (TextView) findViewById(R.id.editTextWithTextViewTextView);

        TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.EditTextWithTextView, defStyle, 0);

        // LABEL
        String label = typedArray.getString(R.styleable.EditTextWithTextView_label);
        if (label != null) textView.setText(label);

        // MAX LENGTH
        int maxLength = typedArray.getInt(R.styleable.EditTextWithTextView_android_maxLength, 0);
        // A maxLength of 0 counts as unset and leaves the filters untouched; otherwise all filters
        // are replaced by one length filter.
        if (maxLength != 0) {
            InputFilter fArray[] = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(fArray);
        }

        // HINT
        String hint = typedArray.getString(R.styleable.EditTextWithTextView_hint);
        if (hint != null) {
            editText.setHint(hint);
            // Without a hint attribute defaultHint stays null, so losing focus sets a null hint.
            defaultHint = hint;
        }

        // INPUT TYPE
        int inputType = typedArray.getInt(R.styleable.EditTextWithTextView_android_inputType, editText.getInputType());
        editText.setInputType(inputType);

        // FOCUSABLE
        boolean focusable = typedArray.getBoolean(R.styleable.EditTextWithTextView_android_focusable, true);
        editText.setFocusable(focusable);

        typedArray.recycle();

        // TOGGLE HINT AND LABEL ON FOCUS CHANGE, ANIMATING THE LABEL IN WHEN FOCUS IS GAINED
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    editText.setHint("");
                else
                    editText.setHint(defaultHint);

                // Animating only a hidden label keeps the slide-in from replaying when a field
                // that already holds text regains focus.
                if (hasFocus && textView.getVisibility() != View.VISIBLE) {
                    Animation animation =
                            AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);

                    textView.startAnimation(animation);
                }

                textView.setVisibility(hasFocus || !editText.getText().toString().equals("")
                        ? View.VISIBLE
                        : View.INVISIBLE);
            }
        });

        // Simulating a lost focus sets the starting hint and hides the label while the field is
        // empty.
        editText.getOnFocusChangeListener()
                .onFocusChange(this, false);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(String text) {
        editText.setText(text);
        // Refreshing as if unfocused shows the label for non-empty text and hides it for empty
        // text, even while the field has focus.
        editText.getOnFocusChangeListener()
                .onFocusChange(editText, false);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setError(String error) {
        editText.setError(error);
    }
}
