// Stand-in of the surrounding media server: DOM look-ups and typed Property lists.
package com.lanteza.util;

import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;

public class XMLUtils
{
	public static Node getNodeByTagName(Element parent, String tagName)
	{
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tagName))
				return child;
		}
		return null;
	}

	public static String getNodeValue(Node node)
	{
		return node == null ? null : node.getTextContent().trim();
	}

	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	public static void loadConfigProperies(NodeList propNodes, WMSProperties props)
	{
		for (int i = 0; i < propNodes.getLength(); i++)
		{
			if (!(propNodes.item(i) instanceof Element prop))
				continue;
			String name = getNodeValue(getNodeByTagName(prop, "Name"));
			if (name == null || name.isEmpty())
				continue;
			String value = getNodeValue(getNodeByTagName(prop, "Value"));
			String type = getNodeValue(getNodeByTagName(prop, "Type"));
			props.setProperty(name, typedValue(type == null ? "String" : type, value == null ? "" : value));
		}
	}

	private static Object typedValue(String type, String value)
	{
		switch (type.toLowerCase())
		{
			case "boolean":
				return Boolean.valueOf(value);
			case "integer":
				return Integer.valueOf(value);
			case "long":
				return Long.valueOf(value);
			case "double":
				return Double.valueOf(value);
			default:
				return value;
		}
	}
}
