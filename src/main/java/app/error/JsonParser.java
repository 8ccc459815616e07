package app.error;

/**
 * Reads JSON text into JsonObject, JsonArray, String, Boolean, Integer, Long, Double or null.
 */
class JsonParser {
	private final String s;
	private int pos;

	JsonParser(String text) {
		this.s = text;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException(what + " at " + this.pos);
	}

	private void skip() {
		while (this.pos < this.s.length() && Character.isWhitespace(this.s.charAt(this.pos)))
			this.pos++;
	}

	private char next() {
		skip();
		if (this.pos >= this.s.length())
			throw error("Unexpected end");
		return this.s.charAt(this.pos++);
	}

	void end() {
		skip();
		if (this.pos < this.s.length())
			throw error("Unexpected text");
	}

	Object readValue() {
		char c = next();
		switch (c) {
		case '{': {
			JsonObject o = new JsonObject();
			skip();
			if (this.pos < this.s.length() && this.s.charAt(this.pos) == '}') {
				this.pos++;
				return o;
			}
			while (true) {
				if (next() != '"')
					throw error("Expected a name");
				String name = readString();
				if (next() != ':')
					throw error("Expected ':'");
				o.values.put(name, readValue());
				c = next();
				if (c == '}')
					return o;
				if (c != ',')
					throw error("Expected ',' or '}'");
			}
		}
		case '[': {
			JsonArray a = new JsonArray();
			skip();
			if (this.pos < this.s.length() && this.s.charAt(this.pos) == ']') {
				this.pos++;
				return a;
			}
			while (true) {
				a.values.add(readValue());
				c = next();
				if (c == ']')
					return a;
				if (c != ',')
					throw error("Expected ',' or ']'");
			}
		}
		case '"':
			return readString();
		default:
			this.pos--;
			return readLiteral();
		}
	}

	private String readString() {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (this.pos >= this.s.length())
				throw error("Unterminated string");
			char c = this.s.charAt(this.pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (this.pos >= this.s.length())
				throw error("Unterminated string");
			char e = this.s.charAt(this.pos++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				if (this.pos + 4 > this.s.length())
					throw error("Unterminated string");
				sb.append((char) Integer.parseInt(this.s.substring(this.pos, this.pos + 4), 16));
				this.pos += 4;
				break;
			default: sb.append(e);
			}
		}
	}

	private Object readLiteral() {
		int start = this.pos;
		while (this.pos < this.s.length() && ",:]}".indexOf(this.s.charAt(this.pos)) < 0
				&& !Character.isWhitespace(this.s.charAt(this.pos)))
			this.pos++;
		String word = this.s.substring(start, this.pos);
		if (word.equals("true"))
			return Boolean.TRUE;
		if (word.equals("false"))
			return Boolean.FALSE;
		if (word.equals("null"))
			return null;
		try {
			if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
				long v = Long.parseLong(word);
				return v == (int) v ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v);
			}
			return Double.valueOf(word);
		} catch (NumberFormatException ex) {
			throw error("Bad value '" + word + "'");
		}
	}
}
