package com.wellebex.message.template;

import java.util.ArrayList;

/**
 * Template of one record: a function's header or body, or the records of a sequence. Fields keep
 * the order of the template file.
 */
public class HsRecordTemplate {
	private int mId;
	private int mPacketType;
	private ArrayList<HsFieldExtAttr> mFields = new ArrayList<HsFieldExtAttr>();

	/**
	 * Count of fields that take a pmap bit; TemplateParser counts it up.
	 */
	public int mSlots;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public int getPacketType() {
		return mPacketType;
	}

	public void setPacketType(int packetType) {
		this.mPacketType = packetType;
	}

	/**
	 * Bytes of the pmap: 7 flags a byte, as Utils.haveValue and setPmapValue read them.
	 */
	public int getPMapBytes() {
		return (mSlots + 6) / 7;
	}

	public int getFieldCount() {
		return mFields.size();
	}

	public HsFieldExtAttr getField(int idx) {
		return mFields.get(idx);
	}

	public int getFieldId(int idx) {
		return mFields.get(idx).getFieldId();
	}

	public void addField(HsFieldExtAttr field) {
		mFields.add(field);
	}
}
