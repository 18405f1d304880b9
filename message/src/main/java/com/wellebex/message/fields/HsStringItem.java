package com.wellebex.message.fields;

import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;

/**
 * STRING field; on the wire it is a bytevector: the length, then the UTF-8 bytes.
 */
public class HsStringItem extends HsBytevectorItem {
	public HsStringItem() {
		fieldType = HsFieldFixedAttr.FieldType.STRING;
	}

	public HsStringItem(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);
	}
}
