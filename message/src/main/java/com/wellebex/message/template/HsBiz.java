/*
 * Keeps, for one business entry, an id, a note, shared field attributes keyed by field id text,
 * and record templates keyed by record id text joined with the packet type. A parser fills both
 * maps while reading a template, and readers look up records by numeric id and packet type.
 */
package com.wellebex.message.template;

import java.util.HashMap;

public class HsBiz {
	private int mId;
	private String mNote;

	public HsBiz(){
		mHsRecordTemplates = new HashMap<String, HsRecordTemplate>();
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}


	private HashMap<String, HsFieldFixedAttr> mFixedFields = new HashMap<String, HsFieldFixedAttr>();

	public void addField(String key, HsFieldFixedAttr field) {
		mFixedFields.put(key, field);

	}
	public HsFieldFixedAttr getFixedField(String fieldId){
		return mFixedFields.get(fieldId);
	}

	public HsFieldFixedAttr deleteField(String key) {
		if (mFixedFields.containsKey(key)) {
			return mFixedFields.remove(key);
		}
		return null;
	}

	private HashMap<String,HsRecordTemplate> mHsRecordTemplates;

	// Records are keyed by the record id followed by the packet type.
	public void addRecord(String key,HsRecordTemplate record, int packetType) {
		// The key is plain concatenation: id "12" with type 3 gives "123", and so does id "1" with
		// type 23. Two such records share one key, and the later put replaces the earlier.
		mHsRecordTemplates.put(key+packetType, record);

	}
	public HsRecordTemplate getRecord(int atomid, int packet_type){
		// The key is built from an int here. So getRecord(12, 3) finds a record added as
		// addRecord("12", r, 3), but not one whose id text was "012".
		return mHsRecordTemplates.get(atomid+""+packet_type);
	}

	public HsRecordTemplate deleteRecord(String key, int packetType) {
		// Same concatenation as addRecord. A delete only matches a record stored with identical id
		// text and packet type.
		key = key+packetType;
		if (mHsRecordTemplates.containsKey(key)) {
			return mHsRecordTemplates.remove(key);
		}
		return null;
	}
}
