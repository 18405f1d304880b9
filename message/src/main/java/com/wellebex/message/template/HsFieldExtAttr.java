/*
 * Describes how one field appears inside a particular record template: its operation, presence,
 * shift byte and default value. It also links to the shared fixed attribute that holds the field's
 * id. Attaching a nested record template turns the field into a sequence.
 */
package com.wellebex.message.template;

/**
 * 扩展属性类，表述同一字段在结构模板中表述形式
 *
 *
 */
public class HsFieldExtAttr{
	private HsFieldOperation mOperation;
	private HsFieldPresence mPresence;
	/**
	 * Public because the parser sets or clears its top bit (0x80) directly, marking fields that
	 * take a slot.
	 */
	public byte mShift;
	private String mValue;
	
	private HsRecordTemplate mSequenceTemplate;
	private HsFieldFixedAttr mFixedAttr;

	/**
	 * New fields start with no operation and mandatory presence, the one combination the parser
	 * counts as taking no slot.
	 */
	public HsFieldExtAttr() {
		mOperation = HsFieldOperation.none;
		mPresence = HsFieldPresence.mandatory;
	}

	public HsFieldPresence getPresence() {
		return mPresence;
	}

	public void setPresence(HsFieldPresence presence) {
		this.mPresence = presence;
	}

	public HsFieldOperation getOperation() {
		return mOperation;
	}

	public void setOperation(HsFieldOperation operation) {
		this.mOperation = operation;
	}

	public HsRecordTemplate getSequenceTemplate() {
		return mSequenceTemplate;
	}

	public void setSequenceTemplate(HsRecordTemplate sequenceTemplate) {
		mSequenceTemplate = sequenceTemplate;
	}

	public boolean isSequence() {
		return mSequenceTemplate != null;
	}

	public HsFieldFixedAttr getFixedAttr() {
		return mFixedAttr;
	}

	public void setFixedAttr(HsFieldFixedAttr fixedAttr) {
		this.mFixedAttr = fixedAttr;
	}

	public byte getShift() {
		return mShift;
	}

	public void setShift(byte shift) {
		this.mShift = shift;
	}
	
	public String getDefaultValue() {
		return mValue;
	}
	
	public void setDefaultValue(String value) {
		mValue = value;
	}
	
	public int getFieldId(){
		// Requires setFixedAttr to have been called first; with no fixed attribute this throws
		// NullPointerException.
		return mFixedAttr.getId();
	}
}
