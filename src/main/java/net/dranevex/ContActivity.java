package net.dranevex;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.ui.BaseActivity;
import arx.net.dranevex.utils.JsonRequestTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The parent picks, from the phone's address book, the contacts the child may call and text.
 * The picks replace the "contacts" table and the service's list; a contact that was an
 * emergency contact stays one.
 */
public class ContActivity extends BaseActivity {

	final List<Contact> phoneContacts = new ArrayList<Contact>();
	ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ContactsDatabase db = ContactsDatabase.getInstanceForTable(this, "contacts");
		List<Contact> allowed = db.getContacts();
		List<String> labels = new ArrayList<String>();
		List<Integer> picked = new ArrayList<Integer>();
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		while (cursor != null && cursor.moveToNext()) {
			Contact contact = new Contact(cursor.getString(0), cursor.getString(1), 1, 0);
			for (Contact old : allowed)
				if (old.getPhoneNumber().equals(contact.getPhoneNumber())) {
					contact.setEmergency(old.isEmergency());
					picked.add(phoneContacts.size());
				}
			phoneContacts.add(contact);
			labels.add(contact.getName() + "\n" + contact.getPhoneNumber());
		}
		if (cursor != null)
			cursor.close();

		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
		for (int i : picked)
			list.setItemChecked(i, true);

		Button save = new Button(this);
		save.setText(R.string.ok);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.deleteContacts();
				JsonArray picks = new JsonArray();
				for (int i = 0; i < phoneContacts.size(); i++)
					if (list.isItemChecked(i)) {
						db.insertContact(phoneContacts.get(i));
						JsonObject pick = new JsonObject();
						pick.addProperty("name", phoneContacts.get(i).getName());
						pick.addProperty("phone", phoneContacts.get(i).getPhoneNumber());
						pick.addProperty("is_emergency", phoneContacts.get(i).isEmergency() ? 1 : 0);
						picks.add(pick);
					}
				((MainApplication) getApplication()).setContacts(db.getAllContacts(ContActivity.this));
				// kids mode reads the contacts back from the service (read_contacts.asp)
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "save_contacts");
				params.put("contacts", picks.toString());
				new JsonRequestTask(getApplicationContext(), params, "action_manager.asp", null).execute();
				finish();
			}
		});
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		screen.addView(save);
		setContentView(screen);
	}
}
