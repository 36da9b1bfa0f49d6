/*
 * Loads live stream transcoder definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file and hands its root element to loadLiveStreamTranscoderList. That
 * method selects each matching element by XPath and passes it to loadLiveStreamTranscoderItem,
 * which builds one item from its Name, BaseClass, optional Description and Properties/Property
 * children. Each item that is built is stored in the vhost's transcoder definitions map under its
 * name. Every method logs and absorbs its own exceptions instead of throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	public LiveStreamTranscoderUtils()
	{}

	/**
	 * Returns null when Name or BaseClass is absent. If an exception occurs after the item was
	 * constructed, the catch only logs it, so the partly filled item is still returned.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element elem)
	{
		LiveStreamTranscoderItem liveStreamTranscoder = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(elem, "Name");
			Node descriptionNode = XMLUtils.getNodeByTagName(elem, "Description");
			Node base_class_node = XMLUtils.getNodeByTagName(elem, "BaseClass");
			XPath myxpath = XMLUtils.newXPathFactory().newXPath();
			// The path is relative, so it is evaluated against the item element and matches only
			// Property children of its direct Properties child.
			XPathExpression propsExpression = myxpath.compile("Properties/Property");

			if (nameNode == null || base_class_node == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("LiveStreamTranscoderUtils.loadMediaCaster: Error parsing server properties: Name, BaseClass, ProfileDir and TemplateDir are required.");
				return null;
			}

			String name = XMLUtils.getNodeValue(nameNode);
			String description = XMLUtils.getNodeValue(descriptionNode);
			String baseClass = XMLUtils.getNodeValue(base_class_node);
			
			liveStreamTranscoder = new LiveStreamTranscoderItem(name, baseClass);
			
			// Description is optional, and setDescription is called only when a value was found.
			if (description != null)
				liveStreamTranscoder.setDescription(description);

			WMSProperties props = liveStreamTranscoder.getProperties();

			// Every matched Property node is passed to loadConfigProperies together with the
			// item's properties object.
			NodeList propNodes = (NodeList) propsExpression.evaluate(elem, XPathConstants.NODESET);
			if (propNodes != null)
				XMLUtils.loadConfigProperies(propNodes, props);

			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoder.toString());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("LiveStreamTranscoderUtils.loadMediaCaster: Error parsing properties: " + e.toString());
			e.printStackTrace();

		}

		return liveStreamTranscoder;
	}

	public static void loadLiveStreamTranscoderList(Element parentEl, String parentXPathQuery, IVHost vhost)
	{
		try
		{
			XPath myxpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression elementsExpression = myxpath.compile(parentXPathQuery);
			// The query may be absolute, as loadConfigFile passes it, and is then resolved from
			// the document root rather than from parentEl.
			NodeList elNodes = (NodeList) elementsExpression.evaluate(parentEl, XPathConstants.NODESET);
			if (elNodes == null)
				return;

			for (int i = 0; i < elNodes.getLength(); i++)
			{
				// The cast assumes the query selects only elements. An attribute or text match
				// would throw ClassCastException, which ends the whole loop in the catch below.
				Element elem = (Element) elNodes.item(i);
				LiveStreamTranscoderItem liveStreamTranscoder = LiveStreamTranscoderUtils.loadLiveStreamTranscoderItem(vhost, elem);

				// invalid definitions were already logged; skip them and keep loading the rest
				if (liveStreamTranscoder == null)
					continue;

				// put replaces any earlier definition with the same name, so when names repeat,
				// the last one in document order wins.
				vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put(liveStreamTranscoder.getName(), liveStreamTranscoder);

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error("LiveStreamTranscoderUtils.loadLiveStreamTranscoderList: Error load LiveStreamTranscoderList: " + e.toString());
			e.printStackTrace();
		}

	}

	public static void loadConfigFile(IVHost vhost, String fileName)
	{

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the config file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// parse takes fileName as a URI string. A missing or malformed file throws and is only
			// logged, which leaves the vhost's definitions unchanged.
			Document doc = dBuilder.parse(fileName);
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				// Because the path is absolute, only LiveStreamTranscoder elements under
				// Root/LiveStreamTranscoders are loaded, and a root element with another name
				// yields nothing.
				LiveStreamTranscoderUtils.loadLiveStreamTranscoderList(rootNode, "/Root/LiveStreamTranscoders/LiveStreamTranscoder", vhost);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error("LiveStreamTranscoderUtils.loadConfigFile: Error parsing LiveStreamTranscoders config file (" + fileName + "): " + e.toString());
			e.printStackTrace();
		}
	}

}
