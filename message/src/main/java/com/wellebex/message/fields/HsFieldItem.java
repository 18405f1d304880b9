/*
 * Base type of the message fields. It tracks whether a field is present, its FieldType and, after
 * parsing, how many bytes the field consumed. Typed accessors return zero or null by default, and
 * their setters only mark the field present, so each subclass overrides the pair it supports and
 * must implement serialize.
 */
package com.wellebex.message.fields;

import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;

public abstract class HsFieldItem {
	public HsFieldFixedAttr.FieldType fieldType;
	protected boolean mIsExist;
	/**
	 * 该域在2进制序列中字节总数，仅在反序列化时生效。
	 */
	public int TotalBytes;
	public HsFieldItem(){}
	public HsFieldItem(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr)
	{
		// Only the field type is taken here; decoding the buffer at offset is left to the
		// subclass.
		if(null!=fixeAttr) {
			fieldType=fixeAttr.getFieldType();
		}
	}
	
	/************ 通用函数 *******************/	
	public boolean isExist() { return mIsExist; }
	public void setExist(boolean is) { mIsExist = is; }

	/************ INT32 *******************/	
	public int getInt32() { return 0; }
	public void setInt32(int value) { mIsExist = true; }

	/************ UINT32 *******************/	
	public long getUint32() { return 0; }
	public void setUint32(long value) { mIsExist = true; }

	/************ INT64 *******************/	
	public long getInt64() { return 0; }
	public void setInt64(long value) { mIsExist = true; }

	/************ RAW DATA ****************/
	public byte[] getRawData() { return null;}
	public void setRawData(byte[] raw) {mIsExist = true;}
	
	/************ STRING ******************/
	public String getString() { return null;}
	public void setString(String str) {mIsExist = true;}
	
	/**
	 * 对本身进行深度克隆，返回克隆后的对象。
	 * @return 克隆后的对象
	 */
	public HsFieldItem cloneField() {return HsNoneItem.NoneItem;}
	
	public abstract byte[] serialize(HsFieldPresence presence);

}
