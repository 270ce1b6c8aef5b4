// Part of the plain stand-in for the discovery server (see DiscoveryServer): its query language (MQL) subset.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubs.server.ModelStore.StoredObject;

/**
 * A query of the store in the server stand-in's subset of MQL:
 * {@code select <attr>[, <attr>...]|* from <Class> [where <attr> <op> '<value>' [and|or ...]] [order by <attr> [asc|desc]]},
 * where op is {@code equals}, {@code ==}, {@code starts-with}, {@code contains} or one of {@code <}, {@code >},
 * {@code <=}, {@code >=} (numbers by value, other values by their text), {@code and} binds closer than
 * {@code or}, and a quote inside a value is doubled. The class is given by its short or full
 * name and matches its subclasses too.
 */
public final class MqlQuery {

	/** One condition: attribute, operator, value. */
	private static final class Condition {
		final String attribute;
		final String op;
		final String value;

		Condition(String attribute, String op, String value) {
			this.attribute = attribute;
			this.op = op;
			this.value = value;
		}

		boolean matches(StoredObject o) {
			return matches(o.get(attribute));
		}

		private boolean matches(Object v) {
			if (v == null) {
				return false;
			}
			if (v instanceof List) {
				for (Object item : (List<?>) v) {
					if (matches(item instanceof ModelStore.Ref ? ((ModelStore.Ref) item).guid : item)) {
						return true;
					}
				}
				return false;
			}
			String s = String.valueOf(v);
			switch (op) {
			case "starts-with":
				return s.startsWith(value);
			case "contains":
				return s.contains(value);
			case "<":
				return compare(s, value) < 0;
			case ">":
				return compare(s, value) > 0;
			case "<=":
				return compare(s, value) <= 0;
			case ">=":
				return compare(s, value) >= 0;
			default:
				return "guid".equals(attribute) ? s.equalsIgnoreCase(value) : s.equals(value);
			}
		}
	}

	/** The operators of a condition. */
	private static final List<String> OPERATORS = Arrays.asList("equals", "==", "starts-with", "contains", "<", ">", "<=",
			">=");

	/** The selected attributes; null for all. */
	private final List<String> select_;
	private final String className_;
	/** Alternatives (or) of conditions that must all hold (and); empty for no condition. */
	private final List<List<Condition>> where_ = new ArrayList<List<Condition>>();
	private String orderBy_;
	private boolean descending_;

	private MqlQuery(List<String> select, String className) {
		select_ = select;
		className_ = className;
	}

	/** The query "select * from className where a equals 'v' and ..." for the given attribute values. */
	public static MqlQuery of(String className, Map<String, String> equalsAttributes) {
		MqlQuery q = new MqlQuery(null, className);
		List<Condition> all = new ArrayList<Condition>();
		for (Map.Entry<String, String> e : equalsAttributes.entrySet()) {
			all.add(new Condition(e.getKey(), "equals", e.getValue()));
		}
		if (!all.isEmpty()) {
			q.where_.add(all);
		}
		return q;
	}

	/** Parses a query; IllegalArgumentException tells what is wrong with it. */
	public static MqlQuery parse(String text) {
		if (text == null) {
			throw new IllegalArgumentException("Missing query");
		}
		Tokens t = new Tokens(text);
		t.expect("select");
		List<String> select = null;
		if (t.peekIs("*")) {
			t.next();
		} else {
			select = new ArrayList<String>();
			select.add(t.word());
			while (t.peekIs(",")) {
				t.next();
				select.add(t.word());
			}
		}
		t.expect("from");
		MqlQuery q = new MqlQuery(select, t.word());
		if (t.peekIs("where")) {
			t.next();
			List<Condition> and = new ArrayList<Condition>();
			q.where_.add(and);
			while (true) {
				String attribute = t.word();
				String op = t.next().toLowerCase();
				if (!OPERATORS.contains(op)) {
					throw new IllegalArgumentException("Unknown operator: " + op);
				}
				and.add(new Condition(attribute, op, t.value()));
				if (t.peekIs("and")) {
					t.next();
				} else if (t.peekIs("or")) {
					t.next();
					and = new ArrayList<Condition>();
					q.where_.add(and);
				} else {
					break;
				}
			}
		}
		if (t.peekIs("order")) {
			t.next();
			t.expect("by");
			q.orderBy_ = t.word();
			if (t.peekIs("asc") || t.peekIs("desc")) {
				q.descending_ = t.next().equalsIgnoreCase("desc");
			}
		}
		if (t.hasNext()) {
			throw new IllegalArgumentException("Unexpected '" + t.next() + "' in query: " + text);
		}
		return q;
	}

	/** The selected attributes; null for all. */
	public List<String> getSelect() {
		return select_;
	}

	public String getClassName() {
		return className_;
	}

	public boolean matches(StoredObject o) {
		if (!o.isA(className_)) {
			return false;
		}
		if (where_.isEmpty()) {
			return true;
		}
		for (List<Condition> and : where_) {
			boolean all = true;
			for (Condition c : and) {
				all &= c.matches(o);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	/** The matching objects of the store, in the query's order (else in the order they were created). */
	public List<StoredObject> run(ModelStore store) {
		List<StoredObject> list = new ArrayList<StoredObject>();
		for (StoredObject o : store.all()) {
			if (matches(o)) {
				list.add(o);
			}
		}
		if (orderBy_ != null) {
			final String attr = orderBy_;
			Comparator<StoredObject> c = (a, b) -> compare(a.get(attr), b.get(attr));
			Collections.sort(list, descending_ ? c.reversed() : c);
		}
		return list;
	}

	/** Orders values: missing first, numbers by value, others by their text. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
		} catch (NumberFormatException e) {
			return a.toString().compareTo(b.toString());
		}
	}

	/** The words, quoted values and signs of a query. */
	private static final class Tokens {
		private final List<String> tokens_ = new ArrayList<String>();
		/** Which tokens were quoted values. */
		private final List<Boolean> quoted_ = new ArrayList<Boolean>();
		private int next_;

		Tokens(String text) {
			int i = 0;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '\'') {
					StringBuilder v = new StringBuilder();
					i++;
					while (true) {
						if (i >= text.length()) {
							throw new IllegalArgumentException("Unterminated value in query: " + text);
						}
						if (text.charAt(i) == '\'') {
							if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
								v.append('\'');
								i += 2;
								continue;
							}
							i++;
							break;
						}
						v.append(text.charAt(i++));
					}
					add(v.toString(), true);
				} else if (text.startsWith("==", i) || text.startsWith("<=", i) || text.startsWith(">=", i)) {
					add(text.substring(i, i + 2), false);
					i += 2;
				} else if (c == '<' || c == '>') {
					add(String.valueOf(c), false);
					i++;
				} else if (c == ',' || c == '*') {
					add(String.valueOf(c), false);
					i++;
				} else if (isWordChar(c)) {
					int start = i;
					while (i < text.length() && isWordChar(text.charAt(i))) {
						i++;
					}
					add(text.substring(start, i), false);
				} else {
					throw new IllegalArgumentException("Unexpected '" + c + "' in query: " + text);
				}
			}
		}

		private static boolean isWordChar(char c) {
			return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == '$';
		}

		private void add(String token, boolean quoted) {
			tokens_.add(token);
			quoted_.add(quoted);
		}

		boolean hasNext() {
			return next_ < tokens_.size();
		}

		boolean peekIs(String word) {
			return hasNext() && !quoted_.get(next_) && tokens_.get(next_).equalsIgnoreCase(word);
		}

		String next() {
			if (!hasNext()) {
				throw new IllegalArgumentException("Query ends too early");
			}
			return tokens_.get(next_++);
		}

		void expect(String word) {
			if (!peekIs(word)) {
				throw new IllegalArgumentException("Expected '" + word + "'" + (hasNext() ? " at '" + tokens_.get(next_) + "'" : ""));
			}
			next_++;
		}

		/** A name: a word that is no quoted value or sign. */
		String word() {
			if (!hasNext() || quoted_.get(next_) || !isWordChar(tokens_.get(next_).charAt(0))) {
				throw new IllegalArgumentException("Expected a name" + (hasNext() ? " at '" + tokens_.get(next_) + "'" : ""));
			}
			return tokens_.get(next_++);
		}

		/** A value: quoted, or a plain word such as a number. */
		String value() {
			if (hasNext() && quoted_.get(next_)) {
				return tokens_.get(next_++);
			}
			return word();
		}
	}
}
