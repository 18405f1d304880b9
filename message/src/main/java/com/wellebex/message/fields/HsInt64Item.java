/*
 * Carries a signed 64-bit value, reusing the storage of HsInt32Item. parse reads the value through
 * Utils.DecodeInt64. serialize writes it in 7-bit groups, most significant first, with the high
 * bit of the last byte marking the end.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;

public class HsInt64Item extends HsInt32Item {
	public HsInt64Item()
	{
		fieldType = HsFieldFixedAttr.FieldType.INT64;
	}
	
	public HsInt64Item(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);
	}
	
	@Override
	protected void parse(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		HsFieldPresence presence = HsFieldPresence.mandatory;
		// Without attributes the value is decoded as mandatory. With them, extAttr must be
		// non-null to supply the presence.
		if(fixeAttr==null) {
			fieldType = HsFieldFixedAttr.FieldType.INT64;
		}else {
			presence=extAttr.getPresence();
		}
		Utils.DecodeInt64(buffer, offset, presence, this);
	}

	@Override
	public void setInt64(long value) {
		mValue = value;
		super.setInt64(value);
	}

	@Override
	public long getInt64() {
		return mValue;
	}

	
	
	@Override
	public byte[] serialize(HsFieldPresence presence) {
		long value =mValue;
		if (value<0) {
			int i=Utils.GetBytesInt64Negative(value);
			byte[] buffer = new byte[i];
			do {
				buffer[--i] = (byte) (value & 127);
				value >>= 7;
			} while(value != -1);

			// The leading group must carry the sign in its 0x40 bit. For example, -65 gives the
			// group 0x3F, so 0x7F is prepended and the result is 0x7F 0xBF.
			if( (buffer[i] & 0x40) == 0 )
				buffer[--i] = 127;

			buffer[buffer.length - 1] |= 0x80;
			return buffer;
		}else {
			if((Long.MAX_VALUE==value)&&(HsFieldPresence.optional==presence)) {
				// Plus one is 2^63, past a long: bit 63 alone, in ten bytes with the sign bit clear.
				return new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x80};
			}
			if (HsFieldPresence.optional==presence) {
				value+=1;
			}
			int i=Utils.GetBytesInt64Positive(value);
			byte[] buffer = new byte[i];
			do {
				buffer[--i] = (byte) (value & 127);
				value >>= 7;
			} while(0!=value);
			
			// Likewise, a positive top group with 0x40 set gets a zero group in front: 64 with
			// mandatory presence encodes as 0x00 0xC0.
			if( (buffer[i] & 0x40) != 0 )
				buffer[--i] = 0;

			buffer[buffer.length - 1] |= 0x80;
			return buffer;
		}
	}

}
