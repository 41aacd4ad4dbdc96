/* Stand-in for the host server's parsers: reads name=value lines into a new Entry, one attribute each. */
package com.ibm.di.connector;

import com.ibm.di.entry.Entry;
import java.io.Reader;
import java.util.Properties;

public class PropertiesParser
{
	private Reader in;

	public PropertiesParser(Reader in) { this.in = in; }

	public Entry readEntry() throws Exception
	{
		Properties props = new Properties();
		props.load(in);
		Entry entry = new Entry();
		for (String name : props.stringPropertyNames())
			entry.setAttribute(name, props.getProperty(name));
		return entry;
	}
}
