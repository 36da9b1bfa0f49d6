// Stand-in of the surrounding media server: media caster helpers, named here as a logger category.
package com.lanteza.wms.util;

public class MediaCasterUtils
{
}
