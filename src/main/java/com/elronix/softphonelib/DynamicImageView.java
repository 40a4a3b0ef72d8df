/*
 * Image view that, once it holds a drawable, sizes itself from the drawable alone and ignores the
 * layout's measure specs; with no drawable it measures normally.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class DynamicImageView extends AppCompatImageView {
    public DynamicImageView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if(d!= null) {
            // fixed width, height keeps the drawable's aspect ratio
            int width = 540;
            // A 1080x720 drawable gives 720*540/1080 = 360; ceil rounds any fraction up.
            int height = (int) Math.ceil((float) d.getIntrinsicHeight() * width / d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        }else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
