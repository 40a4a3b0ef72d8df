/*
 * Passes each of the three standard view constructors straight to AppCompatImageView and adds no
 * drawing or behaviour of its own, so layout XML can inflate it.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }
    public RoundImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
}
