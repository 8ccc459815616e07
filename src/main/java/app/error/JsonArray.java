package app.error;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array of the values JsonObject holds; parsed from text or built from a List.
 */
public class JsonArray {
	final List<Object> values = new ArrayList<Object>();

	public JsonArray(String text) {
		JsonParser p = new JsonParser(text);
		Object v = p.readValue();
		p.end();
		if (!(v instanceof JsonArray))
			throw new IllegalArgumentException("Not a JSON array");
		this.values.addAll(((JsonArray) v).values);
	}

	JsonArray() {
	}

	public JsonArray(List<Object> list) {
		for (Object v : list)
			this.values.add(JsonObject.wrap(v));
	}

	public int length() {
		return this.values.size();
	}

	public Object get(int index) {
		return this.values.get(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < this.values.size(); i++) {
			if (i > 0)
				sb.append(',');
			JsonObject.write(sb, this.values.get(i));
		}
		return sb.append(']').toString();
	}
}
