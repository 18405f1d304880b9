/*
 * Header record whose business id, function id, package type and user key are fields in the
 * inherited field map under fixed tag ids. Each getter reads the parsed or set field and caches
 * its int in a member. When the field is absent, the getter returns the last cached value, which
 * starts at 0. Setters add an HsInt32Item under the tag when none is mapped. Otherwise they
 * overwrite the existing item in place.
 */
package com.wellebex.message;

import com.wellebex.message.fields.HsFieldItem;
import com.wellebex.message.fields.HsInt32Item;
import com.wellebex.message.fields.HsNoneItem;
import com.wellebex.message.template.HsRecordTemplate;

import java.nio.charset.Charset;

public class HsCommHeaderRecord extends HsCommRecord {
	static final int session_id_tag = 8;
	static final int user_key_tag = 7;
	static final int bizid_tag = 1;
	static final int funcid_tag = 5;
	static final int packettype_tag = 3;

	private int mBizId;
	private int mFuncId;
	private int mPackageType;

	public HsCommHeaderRecord() {
		super();
	}

	public HsCommHeaderRecord(byte[] buffer, HsRecordTemplate headerTpl) {
		super(buffer, 0, headerTpl);
	}

	/**
	 * Returns null when the tag was neither parsed nor set.
	 */
	public String getUserKey() {
		HsFieldItem userKey = getItemByFieldId(user_key_tag);
		if (null != userKey && HsNoneItem.NoneItem != userKey) {
			return userKey.getString();
		}
		return null;
	}

	/**
	 * A null or empty key leaves any existing user key untouched; otherwise its UTF-8 bytes become
	 * a byte-vector field through setFieldValue.
	 */
	public void setUserKey(String keys) {
		if (keys == null || keys.isEmpty()) {
		} else {
			byte[] values = keys.getBytes(Charset.forName("UTF-8"));
			setFieldValue(user_key_tag, values);
		}
	}

	public int getBizId() {
		HsFieldItem biz = getItemByFieldId(bizid_tag);
		if (null != biz && HsNoneItem.NoneItem != biz) {
			mBizId = biz.getInt32();
		}
		return mBizId;
	}

	public void setBizId(int bizId) {
		HsFieldItem biz = getItemByFieldId(bizid_tag);
		if (HsNoneItem.NoneItem == biz) {
			biz = new HsInt32Item();
			biz.setInt32(bizId);
			addItem(bizid_tag, biz);
		}
		biz.setInt32(bizId);
	}

	public int getFuncId() {
		HsFieldItem field = getItemByFieldId(funcid_tag);
		if (null != field && HsNoneItem.NoneItem != field) {
			mFuncId = field.getInt32();
		}
		return mFuncId;
	}

	public void setFuncId(int funcId) {
		HsFieldItem field = getItemByFieldId(funcid_tag);
		if (HsNoneItem.NoneItem == field) {
			field = new HsInt32Item();
			field.setInt32(funcId);
			addItem(funcid_tag, field);
		} else {
			field.setInt32(funcId);
		}
	}

	public int getPackageType() {
		HsFieldItem field = getItemByFieldId(packettype_tag);
		if (null != field && HsNoneItem.NoneItem != field) {
			mPackageType = field.getInt32();
		}
		return mPackageType;
	}

	/**
	 * This is the only setter that also updates the cached member directly.
	 */
	public void setPackageType(int packageType) {
		mPackageType = packageType;
		HsFieldItem field = getItemByFieldId(packettype_tag);
		if (HsNoneItem.NoneItem == field) {
			field = new HsInt32Item();
			field.setInt32(packageType);
			addItem(packettype_tag, field);
		} else {
			field.setInt32(packageType);
		}
	}
}
