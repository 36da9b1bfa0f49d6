// Stand-in of the surrounding media server: the core module, named as a logger category.
package com.lanteza.wms.module;

public class ModuleCore
{
}
