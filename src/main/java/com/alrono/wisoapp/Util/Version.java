package com.alrono.wisoapp.Util;

/**
 * Compares software version strings of the form "pieces.pieces.pieces..."
 * where pieces are numbers. Versions can have different numbers of pieces.
 */
public class Version implements Comparable<Version> {

	private String version;

	public final String get() {
		return this.version;
	}

	public Version(String versionStr) {
		if (versionStr == null)
			throw new IllegalArgumentException("Version can not be null");
		// Each piece must be a digit run. A piece beyond int range passes this check but makes
		// compareTo throw NumberFormatException.
		if (!versionStr.matches("[0-9]+(\\.[0-9]+)*"))
			throw new IllegalArgumentException("Invalid version format");
		this.version = versionStr;
	}

	/**
	 * Return values are {@code 0} if the version strings equals,
	 * {@code -1} if the current version string is lesser, {@code 1} if the current version
	 * string is greater.
	 */
	@Override public int compareTo(Version that) {
		// Any version ranks above null.
		if (that == null) return 1;

		String[] thisParts = this.get().split("\\.");
		String[] thatParts = that.get().split("\\.");

		// Missing pieces count as 0, so "1.0" equals "1.0.0".
		int length = Math.max(thisParts.length, thatParts.length);

		for (int i = 0; i < length; i++) {
			int thisPart = (i < thisParts.length) ? Integer.parseInt(thisParts[i]) : 0;
			int thatPart = (i < thatParts.length) ? Integer.parseInt(thatParts[i]) : 0;
			// Pieces compare numerically: "1.2" vs "1.10" gives 2 < 10, so the result is -1.
			if (thisPart < thatPart) return -1;
			if (thisPart > thatPart) return 1;
		}

		return 0;
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) return true;
		if (that == null) return false;
		if (this.getClass() != that.getClass()) return false;

		return this.compareTo((Version) that) == 0;
	}

}
