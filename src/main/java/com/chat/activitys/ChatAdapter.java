package com.chat.activitys;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import arx.net.cosmotesmile.R;

/**
 * The conversation in the order the texts were added; incoming texts sit on the left, the
 * child's own on the right.
 */
public class ChatAdapter extends ArrayAdapter<ChatMessage> {

	private final int rowLayout;

	public ChatAdapter(Context context, int rowLayout) {
		super(context, rowLayout);
		this.rowLayout = rowLayout;
	}

	public void addMessage(ChatMessage message) {
		add(message);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		ChatMessage message = getItem(position);
		TextView text = (TextView) convertView.findViewById(R.id.message_text);
		text.setText(message.getBody() + "\n" + message.getTime());
		((LinearLayout) convertView).setGravity(message.isIncoming() ? Gravity.START : Gravity.END);
		return convertView;
	}
}
