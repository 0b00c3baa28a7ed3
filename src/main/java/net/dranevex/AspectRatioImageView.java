/*
 * An image view whose height follows its measured width so that its drawable keeps its aspect
 * ratio; without a drawable, it takes the height from the spec.
 */
package net.dranevex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	public AspectRatioImageView(Context context) {
		super(context);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// keep the drawable's aspect ratio at the measured width
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		if( getDrawable() != null )
			setMeasuredDimension(width, width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth());
		else 
			setMeasuredDimension(width, View.MeasureSpec.getSize(heightMeasureSpec));
    }
}
