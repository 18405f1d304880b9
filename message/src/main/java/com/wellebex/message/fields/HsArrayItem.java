package com.wellebex.message.fields;

import com.wellebex.message.HsCommRecord;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;
import com.wellebex.message.template.HsRecordTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ARRAY field: a uint32 count, then each element in its own type, the template's element type for
 * that index, else the array's default element type. The elements are read as a record of
 * mandatory fields, one field an element.
 */
public class HsArrayItem extends HsFieldItem {
	private HsCommRecord mElements;

	public HsArrayItem(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);
		HsUint32Item count = new HsUint32Item(buffer, offset, null, null);
		if (!count.isExist()) {
			return;
		}
		mIsExist = true;
		HsFieldFixedAttr.FieldType[] types = fixeAttr.getArrayType();
		HsRecordTemplate tpl = new HsRecordTemplate();
		for (int i = 0; i < count.getInt32(); i++) {
			HsFieldFixedAttr element = new HsFieldFixedAttr();
			element.setId(i);
			element.setFieldType(null != types && i < types.length ? types[i] : fixeAttr.getArrayDefaultType());
			HsFieldExtAttr elementAttr = new HsFieldExtAttr();
			elementAttr.setFixedAttr(element);
			tpl.addField(elementAttr);
		}
		mElements = new HsCommRecord(buffer, offset + count.TotalBytes, tpl);
		TotalBytes = count.TotalBytes + mElements.totalBytes;
	}

	/**
	 * @return 元素数量
	 */
	public int getItemCount() {
		return null == mElements ? 0 : mElements.getFieldCount();
	}

	/**
	 * @param idx 元素序号
	 * @return 序号idx对应的元素,idx越界返回null
	 */
	public HsFieldItem getItem(int idx) {
		if (idx < 0 || idx >= getItemCount()) {
			return null;
		}
		return mElements.getItemByFieldIndex(idx);
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		HsUint32Item countItem = new HsUint32Item();
		countItem.setUint32(getItemCount());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(countItem.serialize(HsFieldPresence.mandatory));
			if (null != mElements) {
				bos.write(mElements.serialize());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}
}
