package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;

/**
 * Signed 32-bit field, and the base of the other integer items: the int32, uint32 and int64
 * accessors all keep the full value in mValue.
 */
public class HsInt32Item extends HsFieldItem implements Cloneable {
	protected long mValue;

	public HsInt32Item() {
		fieldType = HsFieldFixedAttr.FieldType.INT32;
	}

	public HsInt32Item(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);
		parse(buffer, offset, fixeAttr, extAttr);
	}

	/**
	 * Decodes the value at offset; without a fixed attribute the field counts as mandatory.
	 */
	protected void parse(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		HsFieldPresence presence = HsFieldPresence.mandatory;
		if (fixeAttr == null) {
			fieldType = HsFieldFixedAttr.FieldType.INT32;
		} else {
			presence = extAttr.getPresence();
		}
		Utils.DecodeInt32(buffer, offset, presence, this);
	}

	@Override
	public int getInt32() {
		return (int) mValue;
	}

	@Override
	public void setInt32(int value) {
		mValue = value;
		super.setInt32(value);
	}

	@Override
	public long getUint32() {
		return mValue;
	}

	@Override
	public void setUint32(long value) {
		mValue = value;
		super.setUint32(value);
	}

	@Override
	public long getInt64() {
		return mValue;
	}

	@Override
	public void setInt64(long value) {
		mValue = value;
		super.setInt64(value);
	}

	/**
	 * Adds the previous record's value to a delta field.
	 */
	public void increment(long value) {
		mValue += value;
	}

	/**
	 * Parses a decimal template default; null or empty leaves the item absent.
	 */
	@Override
	public void setString(String str) {
		if (Utils.isEmpty(str)) {
			setExist(false);
		} else {
			setInt64(Long.parseLong(str.trim()));
		}
	}

	/**
	 * Stop-bit form: 7 bits a byte, the highest first, bit 6 of the first byte the sign and bit 7
	 * of the last byte the stop bit. An optional field sends a value that is not negative plus one.
	 */
	@Override
	public byte[] serialize(HsFieldPresence presence) {
		int value = (int) mValue;
		if (value >= 0 && HsFieldPresence.optional == presence) {
			value += 1;
		}
		int size = value < 0 ? Utils.GetBytesInt32Negative(value) : Utils.GetBytesInt32Positive(value);
		byte[] buffer = new byte[size];
		for (int i = size - 1; i >= 0; i--) {
			buffer[i] = (byte) (value & 127);
			value >>= 7;
		}
		buffer[size - 1] |= 0x80;
		return buffer;
	}

	/**
	 * A copy of the same class, so subclasses clone to their own type.
	 */
	@Override
	public HsFieldItem cloneField() {
		try {
			return (HsFieldItem) clone();
		} catch (CloneNotSupportedException e) {
			return HsNoneItem.NoneItem;
		}
	}
}
