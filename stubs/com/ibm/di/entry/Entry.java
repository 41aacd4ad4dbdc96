/* Stand-in for the host server's Entry: attributes, each a list of values, and properties, found by name whatever its case. */
package com.ibm.di.entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Entry
{
	private Map<String, List<Object>> attributes = new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER);

	private Map<String, Object> properties = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	public void setAttribute(String name, Object value)
	{
		attributes.remove(name);
		addAttributeValue(name, value);
	}

	public void addAttributeValue(String name, Object value)
	{
		if (!attributes.containsKey(name))
			attributes.put(name, new ArrayList<Object>());
		attributes.get(name).add(value);
	}

	public List<Object> getValues(String name) { return attributes.get(name); }

	public String getString(String name)
	{
		List<Object> values = attributes.get(name);
		return values == null ? null : values.get(0).toString();
	}

	public String[] getAttributeNames() { return attributes.keySet().toArray(new String[0]); }

	public void setProperty(String name, Object value) { properties.put(name, value); }

	public Object getProperty(String name) { return properties.get(name); }
}
