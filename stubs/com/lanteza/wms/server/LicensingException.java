// Stand-in of the surrounding media server: thrown where the server's licence does not allow a class.
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	public LicensingException(String msg)
	{
		super(msg);
	}
}
