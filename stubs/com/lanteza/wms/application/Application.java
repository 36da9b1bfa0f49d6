// Stand-in of the surrounding media server: an application of a vhost.
package com.lanteza.wms.application;

public class Application
{
	private String name = null;

	public Application(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
