/*
 * Classifies a card id string by testing each type's regular expression in declaration order; the
 * first match wins, and its label is the display text.
 */
package de.lanbera.airiddriverandroid;

import java.util.regex.Pattern;

public enum CardIdType {
	GoID("GoID", "^00\\d{8}?$"),
	AirIDMini("AirID Mini", "^7\\d{9}?$"),
	AirIDMicro("AirID Micro", "^8\\d{9}?$"),
	AirIDClassic("AirID", "^\\d{10}?$"),
	Unknown("Unknown", ".*");

	private final String label;
	private final Pattern pattern;

	CardIdType(String label, String pattern) {
		this.label = label;
		this.pattern = Pattern.compile(pattern);
	}

	/**
	 * Order decides overlaps: '0012345678' also fits AirIDClassic but returns GoID, and
	 * '7123456789' returns AirIDMini before the plain ten-digit check.
	 */
	public static CardIdType identify(String cardId) {
		for (CardIdType type : CardIdType.values()) {
			if (type.pattern.matcher(cardId).matches()) {
				return type;
			}
		}

		return Unknown;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
