/*
 * Carries an unsigned 64-bit value in the inherited long. It is decoded by Utils.DecodeUint64 and
 * written as 7-bit groups, with the high bit of the last byte as the end mark.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;

public class HsUint64Item extends HsInt64Item {
	public HsUint64Item()
	{
		fieldType = HsFieldFixedAttr.FieldType.UINT64;
	}
	
	public HsUint64Item(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);
	}
	
	@Override
	protected void parse(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		HsFieldPresence presence = HsFieldPresence.mandatory;
		if(fixeAttr==null) {
			fieldType = HsFieldFixedAttr.FieldType.UINT64;
		}else {
			presence=extAttr.getPresence();
		}
		Utils.DecodeUint64(buffer, offset, presence, this);
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		long value =mValue;
		if (HsFieldPresence.optional==presence) {
			value+=1;
		}
		int i=Utils.GetBytesUint64(value);
		byte[] buffer = new byte[i];
		do {
			buffer[--i] = (byte) (value & 127);
			// The unsigned shift brings in zeros, so values with bit 63 set still reach zero and
			// end the loop. For example, 128 gives 0x01 0x80.
			value >>>= 7;
		} while(0!=value);
		
		buffer[buffer.length - 1] |= 0x80;
		return buffer;
	}
}
