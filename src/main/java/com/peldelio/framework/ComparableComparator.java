package com.peldelio.framework;

import java.lang.reflect.Field;
import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A comparator based on a public field that itself has to be of a comparable type.
 */
public class ComparableComparator implements Comparator<Object> {
	/**
	 * Stays null if the lookup failed; compare() then handles the failure each time and returns 0.
	 */
	private Field field;

	public ComparableComparator(Class<?> clazz, String fieldName) {
		try {
			field = clazz.getField(fieldName);
		} catch (Exception e) {
			Exceptions.handle(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public int compare(Object object1, Object object2) {
		// A null field value sorts before any other. Any failure, such as a type that isn't
		// Comparable, makes the pair count as equal.
		int value = 0;
		try {
			Comparable<Object> comparable1 = (Comparable<Object>)field.get(object1);
			Comparable<Object> comparable2 = (Comparable<Object>)field.get(object2);
			value = ObjectUtils.compare(comparable1, comparable2);
		} catch (Exception e) {
			Exceptions.handle(e);
		}
        return value;
	}
}
