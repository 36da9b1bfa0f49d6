// Stand-in of the surrounding media server: AMF0 ECMA array, named values like an object.
package com.lanteza.wms.amf;

public class AMFDataMixedArray extends AMFDataObj
{
	public int getType()
	{
		return 8;
	}
}
