/* Example host: does the part of the server that loads the connector, and no more. Each name=value
 * argument becomes a connector parameter; each request is answered with its own attributes. */
package com.ibm.di.connector;

import com.ibm.di.entry.Entry;

public class ExampleHost
{
	public static void main(String[] args) throws Exception
	{
		OldHTTPServer connector = new OldHTTPServer();
		for (int x = 0; x < args.length; x++) {
			int eq = args[x].indexOf('=');
			connector.setParam(args[x].substring(0, eq), args[x].substring(eq + 1));
		}
		connector.initialize(null);
		connector.selectEntries();
		Entry entry;
		while ((entry = connector.getNextEntry()) != null) {
			StringBuffer data = new StringBuffer();
			String names[] = entry.getAttributeNames();
			for (int x = 0; x < names.length; x++) {
				for (Object value : entry.getValues(names[x]))
					data.append(names[x] + "=" + value + "\n");
			}
			entry.setAttribute("contentData", data.toString());
			connector.putEntry(entry);
		}
	}
}
