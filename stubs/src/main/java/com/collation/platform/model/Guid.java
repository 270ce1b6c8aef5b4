// Stand-in replacement of the discovery server's client library class com.collation.platform.model.Guid,
// written from its callers.
package com.collation.platform.model;

import java.io.Serializable;
import java.util.UUID;

/** A 128 bit object identifier, written as 32 upper case hexadecimal digits. */
public final class Guid implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long high_;
	private final long low_;

	/** Creates a new random guid. */
	public Guid() {
		UUID uuid = UUID.randomUUID();
		high_ = uuid.getMostSignificantBits();
		low_ = uuid.getLeastSignificantBits();
	}

	/** Parses a guid of 32 hexadecimal digits (either case). */
	public Guid(String text) throws GuidFormatException {
		if (text == null || text.length() != 32) {
			throw new GuidFormatException("Not a guid of 32 hexadecimal digits: " + text);
		}
		long high = 0;
		long low = 0;
		for (int i = 0; i < 32; i++) {
			char c = text.charAt(i);
			int digit = c < 128 ? Character.digit(c, 16) : -1;
			if (digit < 0) {
				throw new GuidFormatException("Not a guid of 32 hexadecimal digits: " + text);
			}
			if (i < 16) {
				high = (high << 4) | digit;
			} else {
				low = (low << 4) | digit;
			}
		}
		high_ = high;
		low_ = low;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Guid)) {
			return false;
		}
		Guid g = (Guid) o;
		return high_ == g.high_ && low_ == g.low_;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(high_) * 31 + Long.hashCode(low_);
	}

	@Override
	public String toString() {
		return String.format("%016X%016X", high_, low_);
	}
}
