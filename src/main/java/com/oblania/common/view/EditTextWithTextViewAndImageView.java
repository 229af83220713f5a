/*
 * Adds an icon to the labeled edit field: once the parent constructor has inflated the layout,
 * initImageView finds the image view in it and shows the drawable named by the image attribute.
 */
package com.oblania.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.oblania.common.R;

public class EditTextWithTextViewAndImageView extends EditTextWithTextView {

    protected ImageView imageView;

    public EditTextWithTextViewAndImageView(Context context) {
        super(context);
        initImageView(null, 0);
    }

    public EditTextWithTextViewAndImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageView(attrs, 0);
    }

    public EditTextWithTextViewAndImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageView(attrs, 0);
    }

    private void initImageView(AttributeSet attrs, int defStyle) {
        // This lookup works only because the parent's init has already added the inflated layout.
        imageView = (ImageView)findViewById(R.id.editTextWithTextViewImageView);

        TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.EditTextWithTextViewAndImageView, defStyle, 0);

        // With no image attribute the id is 0, and setIcon then sets resource 0, which leaves no
        // drawable, yet still makes the view visible.
        int id = typedArray.getResourceId(R.styleable.EditTextWithTextViewAndImageView_image, 0);

        setIcon(id);
    }

    public void setIcon(int id) {
        imageView.setImageResource(id);
        imageView.setVisibility(View.VISIBLE);
    }
}
