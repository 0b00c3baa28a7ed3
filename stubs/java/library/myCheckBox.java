/*
 * Stand-in for the check box of the same expandable list library (see
 * ActionSlideExpandableListView): a plain check box the list can report taps on.
 */
package library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class myCheckBox extends CheckBox {

	public myCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
