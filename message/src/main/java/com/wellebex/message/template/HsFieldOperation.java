package com.wellebex.message.template;

/**
 * Operation applied to a field whose pmap bit is clear: Default takes the template value, copy and
 * delta start from the previous record's value of the same field.
 */
public enum HsFieldOperation {
	none, Default, copy, delta
}
