package splg.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads one JSON object from a Reader or a String. Any text that is not JSON throws an
 * IOException that names the position where reading stopped.
 */
public class JsonParser {
	private final Reader reader;
	/** The character under the cursor, -1 at the end of the input. */
	private int c;
	private long pos = -1;

	public JsonParser(Reader reader) {
		this.reader = reader;
	}

	public JsonParser(String text) {
		this(new StringReader(text));
	}

	/**
	 * Parses the whole input, which must hold a single object, with only whitespace around it.
	 */
	public JsonObject parseObject() throws IOException {
		next();
		skipWhitespace();
		if (c != '{')
			throw error("'{' expected");
		JsonObject obj = parseValue().asObject();
		skipWhitespace();
		if (c != -1)
			throw error("end of input expected");
		return obj;
	}

	private void next() throws IOException {
		c = reader.read();
		pos++;
	}

	private void skipWhitespace() throws IOException {
		while (c == ' ' || c == '\t' || c == '\n' || c == '\r')
			next();
	}

	private IOException error(String message) {
		return new IOException("Invalid JSON at position " + pos + ": " + message);
	}

	private void expect(char ch) throws IOException {
		if (c != ch)
			throw error("'" + ch + "' expected");
		next();
	}

	/**
	 * Reads the value that starts at the cursor and leaves the cursor on the character after it.
	 */
	private JsonValue parseValue() throws IOException {
		skipWhitespace();
		switch (c) {
		case '{': {
			JsonObject obj = new JsonObject();
			next();
			skipWhitespace();
			if (c == '}') {
				next();
				return obj;
			}
			while (true) {
				skipWhitespace();
				if (c != '"')
					throw error("key expected");
				String key = parseString();
				skipWhitespace();
				expect(':');
				obj.entries.put(key, parseValue());
				skipWhitespace();
				if (c == '}') {
					next();
					return obj;
				}
				expect(',');
			}
		}
		case '[': {
			JsonList list = new JsonList();
			next();
			skipWhitespace();
			if (c == ']') {
				next();
				return list;
			}
			while (true) {
				list.add(parseValue());
				skipWhitespace();
				if (c == ']') {
					next();
					return list;
				}
				expect(',');
			}
		}
		case '"':
			return new JsonString(parseString());
		case 't':
			parseLiteral("true");
			return new JsonTrue();
		case 'f':
			parseLiteral("false");
			return new JsonFalse();
		case 'n':
			parseLiteral("null");
			return new JsonNull();
		default:
			if (c == '-' || (c >= '0' && c <= '9'))
				return parseNumber();
			throw error("value expected");
		}
	}

	private void parseLiteral(String literal) throws IOException {
		for (int i = 0; i < literal.length(); i++)
			expect(literal.charAt(i));
	}

	private String parseString() throws IOException {
		StringBuilder s = new StringBuilder();
		next();
		while (c != '"') {
			if (c == -1)
				throw error("unterminated string");
			if (c == '\\') {
				next();
				switch (c) {
				case '"': s.append('"'); break;
				case '\\': s.append('\\'); break;
				case '/': s.append('/'); break;
				case 'b': s.append('\b'); break;
				case 'f': s.append('\f'); break;
				case 'n': s.append('\n'); break;
				case 'r': s.append('\r'); break;
				case 't': s.append('\t'); break;
				case 'u': {
					int code = 0;
					for (int i = 0; i < 4; i++) {
						next();
						int digit = Character.digit(c, 16);
						if (c == -1 || digit == -1)
							throw error("four hex digits expected");
						code = code * 16 + digit;
					}
					s.append((char) code);
					break;
				}
				default:
					throw error("invalid escape");
				}
			} else {
				s.append((char) c);
			}
			next();
		}
		next();
		return s.toString();
	}

	/**
	 * Follows the JSON grammar: an optional minus, an integer part without leading zeros, then
	 * an optional fraction and an optional exponent.
	 */
	private JsonNumber parseNumber() throws IOException {
		StringBuilder s = new StringBuilder();
		if (c == '-')
			take(s);
		if (c == '0')
			take(s);
		else
			takeDigits(s);
		if (c == '.') {
			take(s);
			takeDigits(s);
		}
		if (c == 'e' || c == 'E') {
			take(s);
			if (c == '+' || c == '-')
				take(s);
			takeDigits(s);
		}
		return new JsonNumber(Double.parseDouble(s.toString()));
	}

	private void take(StringBuilder s) throws IOException {
		s.append((char) c);
		next();
	}

	private void takeDigits(StringBuilder s) throws IOException {
		if (c < '0' || c > '9')
			throw error("digit expected");
		while (c >= '0' && c <= '9')
			take(s);
	}
}
