/*
 * Carries an unsigned 32-bit value in the inherited long mValue. parse decodes it through
 * Utils.DecodeUint32, and serialize emits 7-bit groups with no sign padding.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;

public class HsUint32Item extends HsInt32Item {
	public HsUint32Item(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);
	}
	public HsUint32Item()
	{
		fieldType = HsFieldFixedAttr.FieldType.UINT32;
	}
	
	@Override
	protected void parse(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		HsFieldPresence presence = HsFieldPresence.mandatory;
		if(fixeAttr==null) {
			fieldType = HsFieldFixedAttr.FieldType.UINT32;
		}else {
			presence=extAttr.getPresence();
		}
		Utils.DecodeUint32(buffer, offset, presence, this);
	}
	
	@Override
	public byte[] serialize(HsFieldPresence presence) {
		long value =mValue;
		// Optional presence shifts the value up by one. In a long, 4294967295 plus one does not
		// overflow.
		if (HsFieldPresence.optional==presence) {
			value+=1;
		}
		int i=Utils.GetBytesUint32(value);
		byte[] buffer = new byte[i];
		do {
			buffer[--i] = (byte) (value & 127);
			value >>= 7;
		} while((0!=value)&&(i>0));
		
		buffer[buffer.length - 1] |= 0x80;
		return buffer;
	}
}
