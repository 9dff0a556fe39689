package com.bravelix.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ArrayList with the joining and cleaning helpers the plug-in uses on label and clause lists.
 */
public class BravelixList<T> extends ArrayList<T> {

	public BravelixList() {
		super();
	}

	public BravelixList(int initialCapacity) {
		super(initialCapacity);
	}

	public BravelixList(Collection<? extends T> items) {
		super(items == null ? new ArrayList<T>() : items);
	}

	public BravelixList(Iterable<? extends T> items) {
		super();
		for (T item : items) {
			add(item);
		}
	}

	public BravelixList(T[] items) {
		super(List.of(items));
	}

	/**
	 * Returns a new list without null, empty or blank strings.
	 */
	public static BravelixList<String> removeBlanks(List<String> items) {
		BravelixList<String> result = new BravelixList<String>(items);
		result.compact();
		return result;
	}

	/**
	 * Drops null entries, and strings that are empty or blank, in place.
	 */
	public BravelixList<T> compact() {
		removeIf(item -> item == null || (item instanceof String && ((String) item).isBlank()));
		return this;
	}

	/**
	 * Adds each of the items that the list does not hold yet, in their order.
	 */
	public void ensureContains(Collection<? extends T> items) {
		for (T item : items) {
			if (!contains(item)) {
				add(item);
			}
		}
	}

	public T first() {
		return isEmpty() ? null : get(0);
	}

	public T last() {
		return isEmpty() ? null : get(size() - 1);
	}

	/**
	 * Joins with single spaces, the form that BravelixString.split(String) reads back.
	 */
	public String join() {
		return join(" ");
	}

	public String join(String delimiter) {
		StringBuilder builder = new StringBuilder();
		for (T item : this) {
			if (builder.length() > 0) {
				builder.append(delimiter);
			}
			builder.append(item);
		}
		return builder.toString();
	}
}
