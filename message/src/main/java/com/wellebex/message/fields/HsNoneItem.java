package com.wellebex.message.fields;

import com.wellebex.message.template.HsFieldPresence;

/**
 * The item of a field that a record does not hold. There is one shared instance, NoneItem, which
 * callers compare by identity; it never exists, serializes to no bytes and clones to itself.
 */
public class HsNoneItem extends HsFieldItem {
	public static final HsNoneItem NoneItem = new HsNoneItem();

	private HsNoneItem() {
	}

	@Override
	public boolean isExist() {
		return false;
	}

	@Override
	public HsFieldItem cloneField() {
		return this;
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		return new byte[0];
	}
}
