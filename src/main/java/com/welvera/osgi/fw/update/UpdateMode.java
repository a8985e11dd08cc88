package com.welvera.osgi.fw.update;

/**
 * How updates are handled; the integer value is the persisted form.
 */
public enum UpdateMode {
	AUTOMATIC(0), ON_DEMAND(1), NEVER(2);

	private final int intValue;

	UpdateMode(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return this.intValue;
	}

	public static UpdateMode getEnum(Integer intValue) {
		for (UpdateMode mode : values()) {
			if (mode.intValue == intValue) {
				return mode;
			}
		}
		throw new IllegalArgumentException("Unknown update mode: " + intValue);
	}
}
