/*
 * Splits a label such as beep{loop,gain=0.5} into a bare name and a map of properties, then offers
 * typed lookups with fallbacks. The constructor does all the parsing once, and the getters only
 * read the stored map, which stays null when the braces are absent. Two static helpers scan a list
 * of such labels for one whose bare name equals a wanted name, ignoring any property block.
 */
package com.dortara.haptic.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class that handles the parsing of the name and the
 * optional properties of a name given to an object.
 * The syntax of the optional parameters is as follows:
 * <br/>&lt;name&gt{[&lt;property&gt[=&lt;value&gt],]*}
 */
public class OptionalProperties {
	
	private static final String TAG = OptionalProperties.class.getName();
	
	private static final char FIRST = '{';
	private static final char LAST = '}';
	private static final String SEPARATOR = ",";
	private static final String ASSIGNMENT = "=";
	
	protected String name;
	protected Map<String, String> props;
		
	/**
	 * Create the optional properties from the original string.
	 * @param original the original string containing the name and optional properties
	 */
	public OptionalProperties(String original) {
		// Only the first '{' and the first '}' are used, so repeated or nested blocks are not
		// parsed separately.
		int first = original.indexOf(FIRST);
		int last = original.indexOf(LAST);
		String[] item;
		
		// Retrieve the optional properties
		if (first != -1 && last != -1) {
			// For example, beep{loop,gain=0.5} yields the items loop and gain=0.5.
			String[] array = original.substring(first+1, last).split(SEPARATOR);
			this.props = new HashMap<String, String>(array.length);
			for (int i = 0; i < array.length; i++) {
				item = array[i].split(ASSIGNMENT);				
				// A bare key maps to an empty string, a=b=c keeps only b, and a repeated key keeps
				// its last value.
				this.props.put(item[0], item.length > 1 ? item[1] : "");
			}
		}
		
		// Retrieve the name
		this.name = (first != -1) ? original.substring(0, first) : original;
	}
	
	/**
	 * Return the name extracted from the original string.
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Return the first occurrence of the expected name in the given list.
	 * The given list is compare with the given name, the optional parameters
	 * in the list are ignored when searching for the first occurrence.
	 * @param name the expected name
	 * @param iterator the iterator over the list to compare
	 * @return the found occurrence or null if no occurrence found
	 */
	public static String findNameWithProperties(String name, Iterator<String> iterator) {
		String current;
		
		while (iterator.hasNext()) {
			current = iterator.next();
			// Matches only the exact name or the name followed directly by '{', so beep matches
			// beep{loop} but not beeper.
			if (current.startsWith(name) 
					&& (current.length() == name.length() 
							|| current.charAt(name.length()) == FIRST)){
				return current;
			}
		}
		
		return null;
	}
	
	/**
	 * Return the position of the first occurrence of the expected name in the list.
	 * The given list is compare with the given name, the optional parameters
	 * in the list are ignored when searching for the first occurrence.
	 * @param name the expected name
	 * @param iterator the iterator over the list to compare
	 * @return the position of the found occurrence or -1 if no occurrence found
	 */
	public static int indexOfNameWithProperties(String name, Iterator<String> iterator) {
		String current;
		int i = 0;
		
		while (iterator.hasNext()) {
			current = iterator.next();
			if (current.startsWith(name)
					&& (current.length() == name.length() 
							|| current.charAt(name.length()) == FIRST)){
				// The position counts every item the iterator yielded before the match, and the
				// iterator is left just past it.
				return i;
			}
			i++;
		}
		
		return -1;
	}
		
	/**
	 * Retrieves the boolean value for the given property.
	 * If the given property is not found a default value is returned.
	 * @param name the name of the property
	 * @param defaultValue default value return if property is not found
	 * @return the value of the property
	 */
	public boolean getPropBoolean(String name, boolean defaultValue) {
		
		try {
			if (props != null && props.containsKey(name)) {
				// A property given without a value counts as true, so {loop} reads as true. Other
				// text goes through parseBoolean, where anything but true in any letter case is
				// false.
				defaultValue = props.get(name).length() == 0 ? true : Boolean.parseBoolean(props.get(name));
			}
		} catch (RuntimeException re) {
			Log.e(TAG, name + "=" + ((props != null) ? props.get(name) : "") + ": " + re.getMessage());
		}
		
		return defaultValue;
	}
	
	/**
	 * Retrieves the integer value for the given property.
	 * If the given property is not found a default value is returned.
	 * @param name the name of the property
	 * @param defaultValue default value return if property is not found
	 * @return the value of the property
	 */
	public int getPropInt(String name, int defaultValue) {
		
		try {
			if (props != null && props.containsKey(name)) {
				// A value that is not a valid integer throws, is logged below, and leaves the
				// default to be returned.
				defaultValue = Integer.parseInt(props.get(name));
			}
		} catch (RuntimeException re) {
			Log.e(TAG, name + "=" + ((props != null) ? props.get(name) : "") + ": " + re.getMessage());
		}
		
		return defaultValue;
	}
	
	/**
	 * Retrieves the float value for the given property.
	 * If the given property is not found a default value is returned.
	 * @param name the name of the property
	 * @param defaultValue default value return if property is not found
	 * @return the value of the property
	 */
	public float getPropFloat(String name, float defaultValue) {
		
		try {
			if (props != null && props.containsKey(name)) {
				// Uses the same fallback as getPropInt: a malformed value such as abc is logged
				// and the default is returned.
				defaultValue = Float.parseFloat(props.get(name));
			}
		} catch (RuntimeException re) {
			Log.e(TAG, name + "=" + ((props != null) ? props.get(name) : "") + ": " + re.getMessage());
		}
		
		return defaultValue;
	}
}
