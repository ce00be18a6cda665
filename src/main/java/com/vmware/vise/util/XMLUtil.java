package com.vmware.vise.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML helpers.
 */
public final class XMLUtil {

   private static final Log _logger = LogFactory.getLog(XMLUtil.class);

   private XMLUtil() {
   }

   /**
    * @return the parsed document; null when the text is not well-formed XML
    */
   public static Document parseXml(String xml) {
      try {
         // A new factory for each call, so no parser state is shared between threads.
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      } catch (Exception e) {
         _logger.warn("Failed to parse XML", e);
         return null;
      }
   }

   /**
    * @return the first child element of the node with the given tag name; null when none
    */
   public static Element getChildTag(Node node, String tagName) {
      List<Element> children = getChildTags(node, tagName);
      return children.isEmpty() ? null : children.get(0);
   }

   /**
    * @return the child elements of the node with the given tag name, in document order
    */
   public static List<Element> getChildTags(Node node, String tagName) {
      List<Element> result = new ArrayList<>();
      // Only direct children are looked at, not deeper descendants.
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         // getNodeName gives the qualified name, so a prefixed tag matches only when the prefix is
         // given too.
         if (child instanceof Element && tagName.equals(child.getNodeName())) {
            result.add((Element) child);
         }
      }
      return result;
   }
}
