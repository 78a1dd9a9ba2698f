/*
 * Holds a JSON array that is both a JsonValue and a List<JsonValue>. Every list method passes its
 * call straight on to the private ArrayList, and toString writes the elements back as JSON text in
 * the order they sit in the list. JsonParser fills it through add while it reads an array.
 */
package splg.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A JSON array. It is a JsonValue and a List<JsonValue> at once, so every list operation is
 * handed on to the ArrayList that holds the elements.
 */
public class JsonList extends JsonValue implements List<JsonValue> {
	/**
	 * This list is the only state. Each List method below reads or changes it, so a change made
	 * through any method, an iterator or a subList view shows up in what toString prints.
	 */
	private final List<JsonValue> items = new ArrayList<>();

	@Override
	public String toString() {
		// Starting the builder with "[" makes the length test below find the first element: a
		// length of 1 means nothing has been written yet, so ", " only goes between elements. Two
		// JsonNumbers 1 and 2 give "[1.0, 2.0]", and an empty list gives "[]".
		StringBuilder s = new StringBuilder("[");
		for (JsonValue item : items) {
			if (s.length() > 1)
				s.append(", ");
			// Each element writes itself through its own toString, so nested lists come out
			// recursively.
			s.append(item);
		}
		s.append("]");
		return s.toString();
	}

	/**
	 * From here to the end each method delegates unchanged to items, so bad indexes and views
	 * behave as in ArrayList; for example, get(5) on a three-element list throws
	 * IndexOutOfBoundsException.
	 */
	@Override public int size() { return items.size(); }
	@Override public boolean isEmpty() { return items.isEmpty(); }
	@Override public boolean contains(Object o) { return items.contains(o); }
	@Override public Iterator<JsonValue> iterator() { return items.iterator(); }
	@Override public Object[] toArray() { return items.toArray(); }
	@Override public <T> T[] toArray(T[] a) { return items.toArray(a); }
	@Override public boolean add(JsonValue e) { return items.add(e); }
	@Override public boolean remove(Object o) { return items.remove(o); }
	@Override public boolean containsAll(Collection<?> c) { return items.containsAll(c); }
	@Override public boolean addAll(Collection<? extends JsonValue> c) { return items.addAll(c); }
	@Override public boolean addAll(int index, Collection<? extends JsonValue> c) { return items.addAll(index, c); }
	@Override public boolean removeAll(Collection<?> c) { return items.removeAll(c); }
	@Override public boolean retainAll(Collection<?> c) { return items.retainAll(c); }
	@Override public void clear() { items.clear(); }
	@Override public JsonValue get(int index) { return items.get(index); }
	@Override public JsonValue set(int index, JsonValue element) { return items.set(index, element); }
	@Override public void add(int index, JsonValue element) { items.add(index, element); }
	@Override public JsonValue remove(int index) { return items.remove(index); }
	@Override public int indexOf(Object o) { return items.indexOf(o); }
	@Override public int lastIndexOf(Object o) { return items.lastIndexOf(o); }
	@Override public ListIterator<JsonValue> listIterator() { return items.listIterator(); }
	@Override public ListIterator<JsonValue> listIterator(int index) { return items.listIterator(index); }
	@Override public List<JsonValue> subList(int fromIndex, int toIndex) { return items.subList(fromIndex, toIndex); }
}
