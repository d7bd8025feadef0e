/*
 * Represents a rebranding choice as an index and name pair, with two predefined constants and a
 * case-insensitive parser that returns one of them.
 */
package com.bridalio.safeq.terminal.rebranding;

import java.io.Serializable;

public final class Rebranding implements Serializable {

	public static final Rebranding NONE = new Rebranding(0, "NONE");
	public static final Rebranding IPM = new Rebranding(1, "IPM");

	private final int index;
	private final String name;

	public Rebranding(int index, String name) {
		this.index = index;
		this.name = name;
	}

	/**
	 * Compares the text to each constant's name ignoring case, so "ipm" yields IPM; any other text
	 * throws IllegalArgumentException, and a null value throws NullPointerException.
	 */
	public static Rebranding valueOf(String value) {
		Rebranding rebranding;
		if (value.equalsIgnoreCase(NONE.name)) {
			rebranding = NONE;
		} else if (value.equalsIgnoreCase(IPM.name)) {
			rebranding = IPM;
		} else {
			throw new IllegalArgumentException("Cannot parse into an element of Rebranding [" + value + "]");
		}
		return rebranding;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof Rebranding) {
			Rebranding thatRebranding = (Rebranding) o;
			equal = thatRebranding.name.equals(this.name) && thatRebranding.index == this.index;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		int result = index;
		// Hashes index and name together, so objects that are equal by equals get the same hash.
		result = 63 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	public String getName() {
		return name;
	}
}
