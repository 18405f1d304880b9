package com.wellebex.message.template;

/**
 * Presence of a field in a record. TemplateParser lower-cases the presence attribute.
 */
public enum HsFieldPresence {
	mandatory, optional
}
