/*
 * Models one scheduled text: its body, send time in epoch milliseconds, repeat interval, signature
 * flag and recipient contacts, plus an overall status built from the recipients. updateStatus
 * folds each contact's result into mSent and mStatus, and increaseSendOn moves the send time
 * forward one repeat interval. Enums are exchanged as ordinals through the int getters and
 * setters, which is why their constants may only be appended. Parcel reading and writing must keep
 * the same field order, with the recipients nested as typed MDContact parcels. The static helpers
 * turn a status ordinal into the string, color and drawable resources for display.
 */
package com.elronix.messageDelay.database.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elronix.messageDelayExpress.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduledText implements Parcelable {

	public static final int FAIL_AFTER = 5;
	private static final int ONE_DAY = 24 * 60 * 60 * 1000;
	
	//It is important that this EVENT enum NEVER be REMOVED
	// Only add to the end of this list
	public enum EVENT{NORMAL};
	
	//It is important that this repeat every enum NEVER be REMOVED
	// Only add to the end of this list
	public enum REPEAT_EVERY{NEVER, HOURLY, DAY, WEEK, MONTH, YEAR};
	
	//It is important that this status enum NEVER be REMOVED
	// Only add to the end of this list
	public enum TEXT_STATUS_DETAIL{
							PENDING, //Initial
							SENDING, //Being Sent
							SENT, //All messages sent successfully 
							FAILED, //Failed to send all messages
							PROBLEM, //some failed, some didn't
						};
	
	private long mID, mSendOn;
	private String mBody;
	private boolean mRepeat, mSent, mIncludeSignature;
	private REPEAT_EVERY mRepeatEvery = REPEAT_EVERY.NEVER;
	
	/**
	 * setContacts stores the given list reference itself, while addContacts and addContact append
	 * to the current list.
	 */
	private List<MDContact> mRecipients = new ArrayList<MDContact>();
	private EVENT mEvent = EVENT.NORMAL;
	private TEXT_STATUS_DETAIL mStatus = TEXT_STATUS_DETAIL.PENDING;
	
	public ScheduledText() {
		mID = -1;
		mStatus = TEXT_STATUS_DETAIL.PENDING;
		mIncludeSignature = false;
		
		//By default set the send on time to be 1 hour from now
		mSendOn = Calendar.getInstance().getTimeInMillis() + (60 * 60 * 1000); 
	}
	
	/**
	 * Reads in the same order writeToParcel writes; the enums are restored by constant name
	 * through valueOf.
	 */
	private ScheduledText(Parcel in) {
		mID = in.readLong();
		mBody = in.readString();
		mSendOn = in.readLong();
		mRepeat = (in.readInt() == 1);
		mRepeatEvery = REPEAT_EVERY.valueOf(in.readString());
		in.readTypedList(mRecipients, MDContact.CREATOR);
		mEvent = EVENT.valueOf(in.readString());
		mStatus = TEXT_STATUS_DETAIL.valueOf(in.readString());
		mSent =  (in.readInt() == 1);
		mIncludeSignature = (in.readInt() == 1);
	}
	
	/**
	 * Each contact is copied through MDContact's copy constructor, so changing a copy's contact
	 * states leaves the original's contacts as they were.
	 */
	public ScheduledText(ScheduledText original) {
		mID = original.getID(); 
		mBody = original.getBody();
		mSendOn = original.getSendOn();
		mRepeat = original.isRepeating();
		// This runs after mRepeat is copied and sets it again from the interval, so NEVER always
		// yields false here.
		setRepeatEvery(original.getRepeatEveryAsInt());
		for(MDContact contact: original.getContacts()) {
			mRecipients.add(new MDContact(contact));
		}
		setEvent(original.getEvent());
		setStatus(original.getStatus());
		setIncludeSignature(original.includeSignature());
		mSent = original.isSent();
	}
	
	public void setID(long id) { mID = id; }
	public long getID() { return mID; }
	public String getBody() { return mBody; }
	public long getSendOn() { return mSendOn; }
	public REPEAT_EVERY getRepeatEvery() { return mRepeatEvery; }
	public int getRepeatEveryAsInt() { return mRepeatEvery.ordinal(); }
	public void setRepeatEvery(REPEAT_EVERY repeat) { mRepeatEvery = repeat; }
	public void setRepeatEvery(int repeatEvery) { 
		// The int is an ordinal: 0 gives NEVER and not repeating, and 3 gives WEEK and repeating.
		mRepeatEvery = REPEAT_EVERY.values()[repeatEvery]; 
		setRepeating(mRepeatEvery == REPEAT_EVERY.NEVER?false:true);
	}
	
	public boolean isRepeating() { return mRepeat; }
	public List<MDContact> getContacts() { return mRecipients; }
	
	public void setBody(String body) { mBody = body; }
	public void setSendOn(long sendOn) { mSendOn = sendOn; }
	public void setRepeating(boolean repeat) { mRepeat = repeat; }
	public void setContacts(List<MDContact> contacts) { mRecipients = contacts; }
	public void addContacts(List<MDContact> contacts) { mRecipients.addAll(contacts); }
	public void addContact(MDContact contact) { mRecipients.add(contact);}
	
	public boolean isFailed() { return mStatus == TEXT_STATUS_DETAIL.FAILED; }
	public int getStatus() { return mStatus.ordinal(); }
	public boolean isSent() { return mSent; }	
	public int getEvent() {	return EVENT.NORMAL.ordinal(); }
	
	public void setEvent(int event) { mEvent = EVENT.values()[event]; }
	public void setSending() {mStatus = TEXT_STATUS_DETAIL.SENDING; }
	public void setStatus(TEXT_STATUS_DETAIL status) { mStatus = status; }
	public void setStatus(int status) { mStatus = TEXT_STATUS_DETAIL.values()[status]; }
	public void setSent(boolean sent) { mSent = sent; }
	/**
	 * Any positive value counts as sent, and 0 or a negative value as not sent.
	 */
	public void setSent(int sent) { mSent = (sent>0)?true:false; }
	
	@Override
    public boolean equals(Object o) {
		ScheduledText compare = (ScheduledText) o;
		// Only ids are compared, so two unsaved texts that both hold -1 are equal.
		return (mID == compare.getID());
    }
	
	@Override
	public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mID);
		out.writeString(mBody);
		out.writeLong(mSendOn);
		out.writeInt(mRepeat?1:0);
		out.writeString(mRepeatEvery.name());
		// Each recipient is written through its own writeToParcel, and the read constructor reads
		// them back with MDContact.CREATOR.
		out.writeTypedList(mRecipients);
		out.writeString(mEvent.name());
		out.writeString(mStatus.name());
		out.writeInt(mSent?1:0);
		out.writeInt(mIncludeSignature?1:0);
	}
	
	public boolean isFirstRun() { return (mStatus == TEXT_STATUS_DETAIL.PENDING); }

	/**
	 * The body and schedule are kept, while the text and every recipient lose their ids and
	 * recipient send states are reset.
	 */
	public void prepareForNewInsert() { 
		mID = -1; 
		for(MDContact contact: mRecipients) {
			contact.prepareForNewInsert();
		}
	}

	/**
	 * Example: with three recipients where one failed and two were sent, failCount is 1 and sent
	 * is false, so the status becomes PROBLEM; if all three failed it becomes FAILED.
	 */
	public void updateStatus() {
		int failCount = 0;
		boolean sent = true;
		for(MDContact contact: mRecipients){
			if(!contact.isSent()) {
				sent = false;
			}
			if(contact.isFailed()) {
				failCount++;
			}
		}
		
		// If there are no failures and not every contact is sent, mStatus is left unchanged.
		setSent(sent);
		
		// An empty recipient list gives 0 == 0 and so FAILED, but sent stays true, so the status
		// then becomes SENT.
		if(failCount == mRecipients.size()) {
			setStatus(TEXT_STATUS_DETAIL.FAILED);
		}
		else if(failCount > 0) {
			setStatus(TEXT_STATUS_DETAIL.PROBLEM);
		}
		
		//Sent takes precedence over a failure state
		if(sent) {
			setStatus(TEXT_STATUS_DETAIL.SENT);
		}
		
	}
	
	/**
	 * The move is calendar-aware: a daily text on Jan 31 moves to Feb 1, and a monthly one on Jan
	 * 31 lands on the last day of February.
	 */
	public void increaseSendOn() {
		Calendar today = Calendar.getInstance();
		today.setTime(new Date(getSendOn()));
		
		int field;
		switch(mRepeatEvery) {
		case HOURLY:
			field = Calendar.HOUR_OF_DAY;
			break;
		case DAY:
			field = Calendar.DAY_OF_MONTH;
			break;
		case WEEK:
			field = Calendar.WEEK_OF_MONTH;
			break;
		case MONTH:
			field = Calendar.MONTH;
			break;
		case YEAR:
			field = Calendar.YEAR;
			break;
		default:
			// NEVER, or any value not matched above, returns without changing the send time.
			return;
		}
		// For WEEK_OF_MONTH, adding 1 moves the date forward seven days.
		today.add(field, 1);
		
		//Set the next time this message should go out
		setSendOn(today.getTimeInMillis());
	}
	
	public static boolean repeatEnumToBoolean(int enumVal) {
		// The int is a REPEAT_EVERY ordinal, so 0 gives false and any other valid value gives
		// true.
		return (REPEAT_EVERY.values()[enumVal] != REPEAT_EVERY.NEVER);
	}
	
	/**
	 * Ids and the send time stay as they are; only the overall status and every recipient's result
	 * and attempt count are cleared.
	 */
	public void resetStates() {
		mStatus = TEXT_STATUS_DETAIL.PENDING;
		mSent = false;
		
		for(MDContact contact: mRecipients) {
			contact.resetStates();
		}
	}

	/**
	 * The returned list is new, but it holds the same contact objects as mRecipients.
	 */
	public List<MDContact> getFailedContacts() {
		List<MDContact> contacts = new ArrayList<MDContact>();
		for(MDContact contact: mRecipients) {
			if(contact.isFailed()) {
				contacts.add(contact);
			}
		}
		return contacts;
	}

	public static String statusToUserFriendlyStatus(Context context, int status) {
		String userFriendlyStatus;
		
		// status is a TEXT_STATUS_DETAIL ordinal; each constant has its own case, so the default
		// branch is reached by no current constant.
		switch(TEXT_STATUS_DETAIL.values()[status]) {
		case PENDING:
			userFriendlyStatus = context.getString(R.string.Pending);
			break;
		case SENDING:
			userFriendlyStatus = context.getString(R.string.Sending);
			break;
		case SENT:
			userFriendlyStatus = context.getString(R.string.Sent);
			break;
		case FAILED:
			userFriendlyStatus = context.getString(R.string.Failed);
			break;
		case PROBLEM:
			userFriendlyStatus = context.getString(R.string.Problem);
			break;
		default:
			userFriendlyStatus = context.getString(R.string.Pending);
		}
		
		return userFriendlyStatus;
	}

	public static int statusToColor(Context context, int status) {
		int color;
		// PENDING, SENDING and SENT share the neutral color, so only FAILED and PROBLEM stand out.
		switch(TEXT_STATUS_DETAIL.values()[status]) {
		case PENDING:
		case SENDING:
		case SENT:
			color = context.getResources().getColor(R.color.white);
			break;
		case FAILED:
			color = context.getResources().getColor(R.color.red_failed);
			break;
		case PROBLEM:
			color = context.getResources().getColor(R.color.amber_warning);
			break;
		default:
			color = context.getResources().getColor(R.color.white);
		}
		
		return color;
	}

	public static int statusToDrawable(Context context, int status) {
		int drawable;
		
		// Same grouping as statusToColor: FAILED and PROBLEM get their own icons, and every other
		// status gets the ok icon.
		switch(TEXT_STATUS_DETAIL.values()[status]) {
		case PENDING:
		case SENDING:
		case SENT:
			drawable = R.drawable.listitem_ok;
			break;
		case FAILED:
			drawable = R.drawable.listitem_failed;
			break;
		case PROBLEM:
			drawable = R.drawable.listitem_warning;
			break;
		default:
			drawable = R.drawable.listitem_ok;
		}
		
		return drawable;
	}

	public void setIncludeSignature(boolean include) { mIncludeSignature = include; }
	public boolean includeSignature() { return mIncludeSignature; }
	/**
	 * Mirrors setSent(int): any positive value includes the signature.
	 */
	public void setIncludeSignature(int include) { mIncludeSignature = (include>0)?true:false; }
	
	public static final Parcelable.Creator<ScheduledText> CREATOR =
		new Parcelable.Creator<ScheduledText>() {

			@Override
			public ScheduledText createFromParcel(Parcel in) {
				return new ScheduledText(in);
			}

			@Override
			public ScheduledText[] newArray(int size) {
				return new ScheduledText[size];
			}
	};
}
