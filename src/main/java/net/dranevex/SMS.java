/*
 * Shows the stored SMS conversation with one number and sends new texts to it. onCreate reads the
 * number, name and emergency flag from the intent, themes the screen, loads the contact photo
 * through lookupContactId, and fills the shared ChatAdapter from the system SMS provider, oldest
 * first. The send button passes an inactive-hours gate and then calls sendSms. sendSms registers
 * one receiver for the sent result and one for the delivery result before handing the text to
 * SmsManager. A sent result appends the bubble, stores the message and broadcasts a log entry. The
 * static activePhone holds the open conversation's number and is cleared on pause and destroy;
 * pausing always returns to Home and finishes this screen.
 */
package net.dranevex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
import arx.net.dranevex.ui.BaseActivity;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;
import arx.net.dranevex.utils.ThemeConfig;
import com.chat.activitys.ChatAdapter;
import com.chat.activitys.ChatMessage;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Chat-style SMS screen for a single contact:
 * shows the stored conversation and sends new messages.
 */
public class SMS extends BaseActivity {


	/**
	 * The number is reassigned with its separators stripped during onCreate, before any click can
	 * happen, so sendSms always receives the stripped form while phoneView keeps showing the raw
	 * extra.
	 */
	String phoneNumber, contactName;
	private ListView chatView;
	/**
	 * Taken from the "is_emergency" extra, default false; it lets a send through during inactive
	 * hours and is copied into every ChatMessage built here.
	 */
	boolean isEmergency = false;
    /**
     * Replaced on every onCreate; the sent receiver appends through SMS.chatAdapter, so it reaches
     * whichever screen instance was created last.
     */
    public static ChatAdapter chatAdapter;
    
    Button sendButton;
    EditText messageInput;
    TextView nameView, phoneView;
    ImageView contactImage, background;
    /**
     * Kept in fields so the next sendSms and onDestroy can unregister them.
     */
    BroadcastReceiver sentReceiver, deliveredReceiver;
    /**
     * Holds the raw extra value, set before separators are stripped; it is null whenever no
     * conversation screen is open.
     */
    public static String activePhone = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView; Android throws if content
        // has already been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        Logger.logWarning("Theme", "setTheme to AppTheme");
        setContentView(R.layout.sms_layout);
      
         
        final Intent intent = getIntent(); 
        
        phoneNumber = intent.getStringExtra("arx.net.PHONE");
        activePhone = phoneNumber;
        contactName = intent.getStringExtra("arx.net.NAME");
        isEmergency = intent.getBooleanExtra("is_emergency", false);
        
        sendButton = (Button) findViewById(R.id.btnSendSMS);
        messageInput = (EditText) findViewById(R.id.txtMessage);
        nameView = (TextView) findViewById(R.id.txtName);
        phoneView = (TextView) findViewById(R.id.txtPhone);
        contactImage = (ImageView) findViewById(R.id.smsImage);
        background = (ImageView) findViewById(R.id.smsbackground);
        
        int theme = Home.selectedTheme;
        // Home.selectedTheme indexes themeDrawables directly, so an out-of-range theme throws
        // ArrayIndexOutOfBoundsException.
        int resId = ThemeConfig.themeDrawables[theme];
        background.setImageResource(resId);
                
        nameView.setText(contactName);
        phoneView.setText(phoneNumber);
        
        
        // If the contact has no photo, loadContactPhoto falls back to the default contact picture.
        contactImage.setImageBitmap(loadContactPhoto(getContentResolver(),phoneNumber));
        
        chatView = (ListView) findViewById(R.id.chatView);
        chatView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        
        
        chatAdapter = new ChatAdapter(
                getApplicationContext(), 
                R.layout.listitem_discuss
        );
        
        // Each data change also selects row count-1, the newest message; with 12 messages, row 11
        // is selected.
        chatAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                chatView.setSelection(chatAdapter.getCount() - 1);
            }
        });
        
        chatView.setAdapter(chatAdapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
          
			@Override
            public void onClick(View v) {
				 // Sending is blocked only when inactive hours are enabled, the current time falls
				 // inside them, and the screen is not an emergency one; all three must hold.
				 boolean pass = true;
					
					if (!AppConfig.inactiveHoursEnabled) {
						Logger.logDebug("inactive hours", "[outgoing] IS_INACTIVE_HOURS_ENABLED = false");
					}else{
						Logger.logDebug("inactive hours", "[outgoing] IS_INACTIVE_HOURS_ENABLED = true");
						if (MainApplication.isInInactiveHours()) {
							Logger.logDebug("inactive hours", "[outgoing] isInactiveHours = true");
							if (!isEmergency) {
								Logger.logDebug("inactive hours", "[outgoing] PASS_NUMBER_IS_EMERGENCY = false");
								Toast.makeText(getApplicationContext(), getString(R.string.apps_not_allowed_emergency_sms), Toast.LENGTH_LONG).show();
								pass = false;
							}else{
								Logger.logDebug("inactive hours", "[outgoing] PASS_NUMBER_IS_EMERGENCY = true");
							}
						}else{
							Logger.logDebug("inactive hours", "[outgoing] isInactiveHours = false");
						}
						
					}
					
					if(pass){
	                String number = phoneNumber;
	                String message = messageInput.getText().toString();
	
	                // An empty number or empty text shows a hint instead of sending.
	                if ((number.length() > 0) && (message.length() > 0)) {
	                    sendSms(number, message);
	                } else {
	                	Toast.makeText(getApplicationContext(), R.string.please_enter_message, Toast.LENGTH_SHORT).show();
	                }
				}
            }
        });

        //load existing messages into chat adapter
        try{
	        // History comes from the system SMS provider; an SQLiteException is swallowed, so the
	        // screen still opens with an empty list.
	        Uri uri = Uri.parse("content://sms/");
	        String[] projection = new String[] { "_id","address", "person", "body", "date", "type" };
            // The separators are stripped first, e.g. "210-123 4567" becomes "2101234567", and the
            // result then goes through PhoneUtils.stripLeadingZero.
            phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
            String queryNumber = PhoneUtils.stripLeadingZero(phoneNumber);
            Logger.logVerbose("queryNumber:"+queryNumber);
            
	        int length = queryNumber.length();
	        // With ten or more digits, the last ten are split 3-3-4 and joined with wildcards so
	        // that stored addresses with spaces or a country prefix still match. For
	        // "306912345678", part3 is "5678", part2 is "234" and part1 is "691", giving
	        // "%691%234%5678".
	        if(length >= 10){
	            
		        String part3 = queryNumber.substring(length-4, length);
		        String part2 = queryNumber.substring(length-7, length-4);
		        String part1 = queryNumber.substring(length-10, length-7);
		        
	        	queryNumber = "%"+part1+"%"+part2+"%"+part3;
	        	
	        }

	        
	        
	        
	        // The extra leading "%" turns the pattern into a suffix match; a short number such as
	        // "12345" matches any address ending in 12345. The rows are sorted by ascending date,
	        // so the newest message is added last.
	        Cursor myCursor = getContentResolver().query(uri, projection, "address LIKE ?", new String[] { "%"+queryNumber },  "date asc");
            
            
      	  	Logger.logVerbose("*******", "Searching for sms in content://sms/ found "+myCursor.getCount()+" for "+queryNumber);
	        if (myCursor.moveToFirst()) { 
	            
	        	int addressColumn= myCursor.getColumnIndex("address");
	            int bodyColumn = myCursor.getColumnIndex("body");
	            int dateColumn = myCursor.getColumnIndex("date");
	            int typeColumn = myCursor.getColumnIndex("type");
	            
	            
	            
	            do {
	            
	            	String phone = myCursor.getString(addressColumn);
	            	String body = myCursor.getString(bodyColumn);
	            	long timestamp = myCursor.getLong(dateColumn);
	            	int direction = myCursor.getInt(typeColumn);
	            	
	            	// Only type 2 counts as outgoing (false); every other type value is shown as
	            	// incoming (true).
	            	if (direction == 2) { //outgoing
	            		// History rows carry "none" as the name, whereas messages sent from this
	            		// screen carry contactName.
	            		chatAdapter.addMessage(new ChatMessage(false, body, formatTimestamp(timestamp), phone, "none",isEmergency));
	            	}else{ 
	            		chatAdapter.addMessage(new ChatMessage(true, body, formatTimestamp(timestamp), phone, "none",isEmergency));
	            	}
	 
	            }while (myCursor.moveToNext()); 
	        } 
	        if (!myCursor.isClosed()) { 
	            myCursor.close(); 
	        } 
	
	        
        }catch (SQLiteException se){
        	//ignore
        }
    }
    @Override
    protected void onPause() {
    	// activePhone is cleared first, then Home is launched and the screen finishes, so any
    	// pause ends this screen and the next visit reloads the history in onCreate.
    	activePhone = null;
    	openHome();
        super.onPause();
        finish();
    }
    
    private void openHome() {
        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required.
        // REORDER_TO_FRONT brings an existing Home instance forward instead of stacking a new one,
        // and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        Intent HomeIntent = new Intent(this, Home.class);
        HomeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        HomeIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        HomeIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        HomeIntent
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);                          
        getApplicationContext().startActivity(HomeIntent);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Only before Lollipop, and only when focus is lost: the screen closes system dialogs and
		// then schedules a status-bar collapse.
		if(!hasFocus&&!PhoneUtils.isLollipopOrLater()){
		  ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		  List<RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		  ComponentName topActivity = tasks.get(0).topActivity;
		  String packageName = topActivity.getPackageName();
		  
		  sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		  
		  // Created on the UI thread, so the runnable later runs on the main looper.
		  Handler mainHandler = new Handler();

		  // collapse the status bar through the hidden StatusBarManager API
		  final Runnable myRunnable = new Runnable() {
		      public void run() {
		          try {
					// If the StatusBarManager class or its collapse method is absent, or the call
					// throws, the exception is swallowed and the status bar simply stays as it is.
					Object service = getSystemService("statusbar");
					  Class<?> statusbarManager;
					  
					  statusbarManager = Class.forName("android.app.StatusBarManager");
					  
					  Method collapse = statusbarManager.getMethod("collapse");
					  collapse.setAccessible(true);
					  
					  collapse.invoke(service);
					  }
					  catch(Exception ex){

					  }
		      } 
		  };
		  
		  // Runs once, 500 ms after focus is lost.
		  mainHandler.postDelayed(myRunnable, 500);
		}
	}

    private void sendSms(String number, String message) {
    	
    	// The button is re-enabled by the sent report, whatever its result, or when sending throws.
    	sendButton.setEnabled(false);
    	Logger.logDebug("Sending SMS","Number:"+number+" with message:"+message);
    	
    	String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Both PendingIntents use request code 0 and fixed actions, so every send reuses the same
        // intent identity, and the receivers match on the action alone.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED), 0);
        
        
      //---when the SMS has been sent---
        try{
          	 // The previous receiver is removed before the new one is registered, keeping one live
          	 // receiver per action; an already-removed receiver throws, and that is caught.
          	 if (sentReceiver != null)
          		 unregisterReceiver(sentReceiver);
          	 
        } catch (Exception e) {
 			e.printStackTrace();
 		}
        
        sentReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                        // The result code is the outcome SmsManager sets on the sent broadcast.
                        switch (getResultCode())
                        {
                                case Activity.RESULT_OK:
                                        Toast.makeText(getApplicationContext(), "SMS sent", Toast.LENGTH_SHORT).show();
                                        saveSentMessage(getApplication(), number, message);
                                        
                                        //add chat message
                                        SMS.chatAdapter.addMessage(new ChatMessage(false, message, getCurrentTimestamp(), number, contactName,isEmergency));
                                        
                                        //clear txtMessage
                                        messageInput.setText("");
                                        sendButton.setEnabled(true);
                                        
                                        //add entry to the logs
                                        String action = getString(R.string.sms_sent)+" "+contactName;
                                        broadcastLog(action, 4);
                        				broadcastMessage("CHECK");
                                        
                                        
                                        break;
                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                	Toast.makeText(getApplicationContext(), R.string.generic_failure, Toast.LENGTH_SHORT).show();
                                        break;
                                case SmsManager.RESULT_ERROR_NO_SERVICE:
                                	Toast.makeText(getApplicationContext(), R.string.no_service, Toast.LENGTH_SHORT).show();
                                        break;
                                case SmsManager.RESULT_ERROR_NULL_PDU:
                                	Toast.makeText(getApplicationContext(), "Null PDU", Toast.LENGTH_SHORT).show();
                                        break;
                                case SmsManager.RESULT_ERROR_RADIO_OFF:
                                	Toast.makeText(getApplicationContext(), "Radio off", Toast.LENGTH_SHORT).show();
                                        break;
                        }
                        sendButton.setEnabled(true);
                }
        };
        registerReceiver(sentReceiver, new IntentFilter(SENT));
        
        
        
        //---when the SMS has been delivered---
       try{
          	 if (deliveredReceiver != null)
          		 unregisterReceiver(deliveredReceiver);
          	 
        } catch (Exception e) {
 			e.printStackTrace();
 		}
        
        
       deliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                    switch (getResultCode())
                    {
                            case Activity.RESULT_OK:
                            	Toast.makeText(getApplicationContext(), R.string.sms_delivered, Toast.LENGTH_SHORT).show();
                                    break;
                            case Activity.RESULT_CANCELED:
                            	Toast.makeText(getApplicationContext(), R.string.sms_not_delivered, Toast.LENGTH_SHORT).show();
                                    break;
                    }
                    // Unregisters itself after the first delivery report; the later unregister in
                    // onDestroy then throws, and that exception is caught.
                    unregisterReceiver(this);
            }
        };
        
        registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));        

        //---send the SMS---
        try{
		        SmsManager sms = SmsManager.getDefault();
		        // A null service-centre address makes SmsManager use the default centre. A text
		        // longer than one message goes in parts, and only its last part reports back.
		        ArrayList<String> parts = sms.divideMessage(message);
		        if (parts.size() > 1) {
		        	ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), (PendingIntent) null));
		        	ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>(sentIntents);
		        	sentIntents.set(parts.size() - 1, sentPI);
		        	deliveredIntents.set(parts.size() - 1, deliveredPI);
		        	sms.sendMultipartTextMessage(number, null, parts, sentIntents, deliveredIntents);
		        } else
		        	sms.sendTextMessage(number, null, message, sentPI, deliveredPI);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
				sendButton.setEnabled(true);
				e.printStackTrace();
			}
        

    }
    
    private void saveSentMessage(Context context, String number, String message) {
        ContentValues sentSms = new ContentValues();
        // The stored address is stripped of separators, matching the form used in the history
        // query.
        sentSms.put("address", PhoneNumberUtils.stripSeparators(number));
        sentSms.put("body", message);
        Uri sentUri = Uri.parse("content://sms/sent");
        context.getApplicationContext().getContentResolver().insert(sentUri, sentSms);
    }
    
    private void broadcastMessage(String message) {
		// Sends action "custom-event-name" with "message" set to the given text, passed to
		// LocalBroadcastManager.sendBroadcast.
		Intent intent = new Intent("custom-event-name");
		intent.putExtra("message", message);
		android.support.v4.content.LocalBroadcastManager.getInstance(SMS.this).sendBroadcast(intent);
	}
	
	/*a.k.a Back button */
	@Override
	public void onBackPressed() {
		// onPause already finishes the screen; finish here covers the back path explicitly.
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Each receiver is unregistered in its own try block, so a receiver that was never
		// registered or has already unregistered itself does not stop the other from being
		// removed.
		activePhone = null;
		try{
			unregisterReceiver(deliveredReceiver);
		}catch (Exception e) {
		}
		
		try{
			unregisterReceiver(sentReceiver);
		}catch (Exception e){
		}
        super.onDestroy();
    }
	
	
	/**
	 * Uses the same action as broadcastMessage; listeners tell them apart by the "message" extra
	 * "SAVE_LOG", which also carries the log text and an int type (4 for a sent SMS).
	 */
	private void broadcastLog(String action, int type) {
		Intent intent = new Intent("custom-event-name");
		intent.putExtra("message", "SAVE_LOG");
		intent.putExtra("log", action);
		intent.putExtra("type", type);
		android.support.v4.content.LocalBroadcastManager.getInstance(SMS.this).sendBroadcast(intent);
	}
	
    public Bitmap loadContactPhoto(ContentResolver cr, String number) {
        // The contact id is 0 when no contact matches; the photo stream is then null and the
        // bundled default picture is decoded instead.
        long contactId = lookupContactId(number);
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
        if (input == null) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
        }
        Bitmap photo = BitmapFactory.decodeStream(input);
        try {
            input.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return photo;
    }
    
    /**
     * Walks every matching row, so the last row's _ID wins when several contacts share a number;
     * the result is 0 when there are no rows or the query throws.
     */
    private long lookupContactId(String number) {
        return PhoneUtils.getContactIdFromNumber(number, this);
    }
    
    public String getCurrentTimestamp() {
    	// "kk" is the 1-24 hour, so 00:30 prints as "24:30"; a typical result is "Monday, 3 March
    	// 14:05", in the device's configured locale.
    	SimpleDateFormat timeStampFormat = new SimpleDateFormat("EEEE, d MMMM kk:mm", getResources().getConfiguration().locale);
    	Date now = new Date();
		return timeStampFormat.format(now);
    }
    
    public String formatTimestamp (long date){
    	SimpleDateFormat timeStampFormat = new SimpleDateFormat("EEEE, d MMMM kk:mm", getResources().getConfiguration().locale);
    	// DateFormat.format(Object) accepts a Number as epoch milliseconds, so the raw provider
    	// date can be passed without wrapping it in a Date.
    	String formatted = timeStampFormat.format(date);
    	return formatted; 
    }
}
