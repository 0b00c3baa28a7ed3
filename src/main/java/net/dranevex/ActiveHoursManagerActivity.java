package net.dranevex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.ui.BaseActivity;
import arx.net.dranevex.utils.JsonRequestTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The child's inactive hours. A tap opens an entry in ActiveHoursProperties, the button adds a
 * new one; what the editor returns replaces the stored entry of the same id.
 */
public class ActiveHoursManagerActivity extends BaseActivity {

	ArrayList<MessageRecord> hours = new ArrayList<MessageRecord>();
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				edit(hours.get(position).getId());
			}
		});
		Button add = new Button(this);
		add.setText(R.string.add_inactive_hours);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				edit("-1");
			}
		});
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		screen.addView(add);
		setContentView(screen);
		show();
	}

	private void edit(String id) {
		startActivityForResult(new Intent(this, ActiveHoursProperties.class).putExtra("id", id), 1);
	}

	private void show() {
		MainApplication.reloadInactiveHours();
		hours = MainApplication.getInactiveHours();
		adapter.clear();
		for (MessageRecord entry : hours)
			adapter.add(entry.getName() + "  " + entry.getTimeFrom() + " - " + entry.getTimeTo());
	}

	/** Kids mode reads the entries back from the service (read_hours.asp). */
	@Override
	public void finish() {
		JsonArray entries = new JsonArray();
		for (MessageRecord entry : hours) {
			JsonObject hour = new JsonObject();
			hour.addProperty("id", entry.getId());
			hour.addProperty("name", entry.getName());
			hour.addProperty("time_from", entry.getTimeFrom());
			hour.addProperty("time_to", entry.getTimeTo());
			hour.addProperty("days", entry.getDays());
			hour.addProperty("enabled", entry.getEnabledValue());
			entries.add(hour);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "save_hours");
		params.put("hours", entries.toString());
		new JsonRequestTask(getApplicationContext(), params, "action_manager.asp", null).execute();
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;
		String id = data.getStringExtra("id");
		int newId = 1;
		ArrayList<MessageRecord> kept = new ArrayList<MessageRecord>();
		for (MessageRecord entry : hours) {
			newId = Math.max(newId, Integer.parseInt(entry.getId()) + 1);
			if (!entry.getId().equals(id))
				kept.add(entry);
		}
		kept.add(new MessageRecord("-1".equals(id) ? String.valueOf(newId) : id, data.getStringExtra("name"),
				data.getStringExtra("time_from"), data.getStringExtra("time_to"), data.getStringExtra("days"),
				data.getIntExtra("enabled", 1)));
		MainApplication.flushHours();
		for (MessageRecord entry : kept)
			MainApplication.addActiveHours(entry);
		show();
	}
}
