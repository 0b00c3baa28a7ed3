/*
 * Stand-in for the expandable list library the apps screen was built with (not served by a
 * registry here): a ListView whose rows open and close their "expandable" part when the
 * "expandable_toggle_button" part is tapped, and which reports taps on chosen views of a row.
 */
package library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import arx.net.cosmotesmile.R;

public class ActionSlideExpandableListView extends ListView {

	public interface OnActionClickListener {
		void onClick(View itemView, View clickedView, int position);
	}

	private OnActionClickListener actionListener;
	private int[] actionIds = new int[0];

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemActionListener(OnActionClickListener listener, int... ids) {
		actionListener = listener;
		actionIds = ids;
	}

	@Override
	public void setAdapter(final ListAdapter rows) {
		super.setAdapter(new BaseAdapter() {
			{
				rows.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}
				});
			}

			public int getCount() {
				return rows.getCount();
			}

			public Object getItem(int position) {
				return rows.getItem(position);
			}

			public long getItemId(int position) {
				return rows.getItemId(position);
			}

			public View getView(final int position, View convertView, ViewGroup parent) {
				final View row = rows.getView(position, convertView, parent);
				final View expandable = row.findViewById(R.id.expandable);
				row.findViewById(R.id.expandable_toggle_button).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						expandable.setVisibility(expandable.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					}
				});
				for (int id : actionIds) {
					row.findViewById(id).setOnClickListener(new OnClickListener() {
						public void onClick(View clicked) {
							if (actionListener != null)
								actionListener.onClick(row, clicked, position);
						}
					});
				}
				return row;
			}
		});
	}
}
