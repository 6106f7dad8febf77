/*
 * Holds one recipient of a scheduled text: database ids, a name and number, a count of send
 * attempts and a pending, sent or failed result. Copies are made field by field, and the object
 * can be flattened into an Android Parcel. The read constructor must read fields in exactly the
 * order writeToParcel writes them. sentAttempt, setSent and setFailed move the result through one
 * send cycle, and the result is exposed as an enum ordinal through getSent and setSent(int).
 */
package com.elronix.messageDelay.database.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class MDContact implements Parcelable {

	public static String TAG = MDContact.class.getSimpleName();

	/**
	 * -1 marks an id not yet assigned; mParentID is the value getMessageID returns.
	 */
	private long mID, mParentID, mAndroidID;
	/**
	 * Counts send attempts: sentAttempt adds one, and resetStates and prepareForNewInsert set it
	 * back to 0.
	 */
	private int mStatus;
	private String mName, mNumber;
	private TEXT_RESULT mSent;

	public enum TEXT_RESULT {PENDING, SENT, FAILED};
	
	public MDContact() {
		mID = -1;
		mParentID = -1;
		mAndroidID = -1;
		mStatus = 0;
		mSent = TEXT_RESULT.PENDING;
	}
	
	private MDContact(Parcel in) {
		mID = in.readLong();
		mParentID = in.readLong();
		mAndroidID = in.readLong();
		mName = in.readString();
		mNumber = in.readString();
		mStatus = in.readInt();
		// The result travels by constant name, so renaming a TEXT_RESULT constant makes older
		// parcels fail in valueOf.
		mSent = TEXT_RESULT.valueOf(in.readString());
	}
	
	public MDContact(MDContact original) {
		mID = original.getID();
		mParentID = original.getMessageID();
		mAndroidID = original.getAndroidID();
		mName = original.getName();
		mNumber = original.getNumber();
		mStatus = original.getStatus();
		setSent(original.getSent());
	}
	
	public long getAndroidID() { return mAndroidID; }
	public long getID() { return mID; }
	public String getName() { return mName; }
	public String getNumber() { return mNumber; }
	public int getSent() {return mSent.ordinal();}
	public int getStatus() { return mStatus; }
	public long getMessageID() { return mParentID; }
	
	public void setID(long id) { mID = id; }
	public void setAndroidID(long android_id) { mAndroidID = android_id; }
	public void setParentID(long id) { mParentID = id; }
	public void setName(String name) { mName = name; }
	public void setNumber(String number) { mNumber = number; }
	/**
	 * Indexes TEXT_RESULT by ordinal, so 0 is PENDING, 1 SENT and 2 FAILED.
	 */
	public void setSent(int status) {
		if(status >= TEXT_RESULT.values().length) {
			Log.d(TAG, "ERROR, FIND THE CAUSE!");
		}
		mSent = TEXT_RESULT.values()[status];
	}
	public void setStatus(int status) { mStatus = status; }
	
	public void setSent() { mSent = TEXT_RESULT.SENT; }
	public boolean isSent() { return mSent == TEXT_RESULT.SENT; }
	public boolean isFailed() { return mSent == TEXT_RESULT.FAILED; }
	/**
	 * A new attempt puts the result back to PENDING until setSent or setFailed records how it
	 * ended.
	 */
	public void sentAttempt() { 
		mStatus++;
		mSent = TEXT_RESULT.PENDING;
	}
	public void setFailed() { mSent = TEXT_RESULT.FAILED; }
	
	@Override
	public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mID);
		out.writeLong(mParentID);
		out.writeLong(mAndroidID);
		out.writeString(mName);
		out.writeString(mNumber);
		out.writeInt(mStatus);
		out.writeString(mSent.name());
	}

	public String getDisplayName() {
		// A null or empty name falls back to the number, so a contact with name "" shows its
		// number.
		if(mName == null || mName.length() == 0) {
			return mNumber;
		}
		else {
			return mName;
		}
	}
	
	/**
	 * Unlike resetStates, this also clears the id, so the object no longer carries an assigned row
	 * id.
	 */
	public void prepareForNewInsert() {
		mID = -1;
		mSent = TEXT_RESULT.PENDING;
		mStatus = 0;
	}

	public void resetStates() {
		mSent = TEXT_RESULT.PENDING;
		mStatus = 0;
	}
	
	public static final Parcelable.Creator<MDContact> CREATOR =
		new Parcelable.Creator<MDContact>() {

			@Override
			public MDContact createFromParcel(Parcel in) {
				return new MDContact(in);
			}

			@Override
			public MDContact[] newArray(int size) {
				return new MDContact[size];
			}
	};
}
