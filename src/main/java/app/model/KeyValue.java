/*
 * Holds an immutable key and value string pair, parsed from a key=value line or given directly,
 * with both string hashes computed once in the constructor so hashCode only combines them;
 * instances sort by key, then value.
 */
package app.model;

import java.io.Serializable;

import app.geo.Equality;

public class KeyValue implements Comparable<KeyValue>, Serializable {
	public final String key, value;
	public final int keyHash, valueHash;

	public KeyValue(String line) {
		// The line must contain '='; it splits at the first one, so "a=b=c" gives key "a" and
		// value "b=c".
		this(line, line.indexOf('='));
	}

	private KeyValue(String line, int sep) {
		this( line.substring(0, sep), line.substring(sep+1) );
	}

	public KeyValue(String key, String value) {
		this.key = key;
		this.keyHash = key == null ? 0 : Equality.stringHash(key);
		this.value = value;
		this.valueHash = value == null ? 0 : Equality.stringHash(value);
	}

	@Override
	public int compareTo(KeyValue o) {
		// Needs non-null keys and values in both objects, unlike equals, which accepts nulls.
		int comp = key.compareTo(o.key);
		if (comp != 0)
			return comp;

		return value.compareTo(o.value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof KeyValue))
			return false;
		KeyValue other = (KeyValue) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + keyHash;
		result = prime * result + valueHash;
		return result;
	}

	public String toString() {
		return "key=" + key + ", value=" + value;
	}
}
