package com.lanvadex.airspeed.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;
import org.jdom2.IllegalDataException;

/**
 * This class contains utility methods for the XML DOM
 *
 */
public class XMLUtil
{
    private static final Logger logger = LogManager.getLogger(XMLUtil.class);

    /**
     * Set attribute wrapped in Try/Catch
     *
     * This method should be called if an input value contains user input that
     * is not controlled by the server.  It wraps setAttribute in a try/catch
     * in case there is an invalid character trying to be set.
     *
     * - If there are invalid XML characters, they are removed.
     * - If the value is still invalid, the attribute is set to 'invalid character detected'.
     *
     * @param element  JDOM Element that will have content applied
     * @param attributeName  the name of the attribute
     * @param value  the value of the String being set as the attribute
     */
    public static void setJDOMAttributeSafely(Element element, String attributeName, String value)
    {
        try
        {
            if(!isAttributeValueValid(element, attributeName, value))
            {
                setAndSanitizeJDOMAttribute(element, attributeName, value);
            }
        }
        catch(Exception e)
        {
            logger.error("XMLUtil.setJDOMAttributeSafely, "+attributeName+" not set", e);
        }
    }

    private static void setAndSanitizeJDOMAttribute(Element element, String attributeName, String value)
    {
        try
        {
            //Remove the invalid characters and
            //  set the attribute with the cleaned up value
            element.setAttribute(attributeName, sanitizeXMLData(value));
        }
        catch (IllegalDataException x)
        {
            logger.warn("XMLUtil.setAndSanitizeJDOMAttribute, the attribute "+attributeName+" is set with value 'invalid character detected'" , x);
            element.setAttribute(attributeName, "invalid character detected");
        }
    }

    private static boolean isAttributeValueValid(Element element, String attributeName, String value)
    {
        //Set the attribute with the value as provided by the caller, unless it is invalid
        try
        {
            // setAttribute will check to see if the data is valid XML when it is set.
            element.setAttribute(attributeName, value);
            return true;
        }
        catch (final IllegalDataException x)
        {
            logger.info("XMLUtil.isAttributeValueValid, Illegal character in " + attributeName, x);
            return false;
        }
    }

    /*
     * This function will add the String to the text node of the passed in JDOM Element.  If there are illegal XML
     * characters, the offending characters will be scrubbed with a regular expression.  If call to add the content
     * still fails after the scrub, the error is logged and the content is not added.
     * @param element   JDOM element that will have the content added
     * @param text      incoming String of text to be added to the element
     */
    public static void addContentSafely(Element element, String text)
    {
        if(text == null)
            return;
        try
        {
            element.addContent(text);
        }
        catch (IllegalDataException e)
        {
            logger.info("XMLUtil.addContentSafely, Illegal character detected in element <" + element.getName()+">, sanitizing", e);
            try
            {
                element.addContent(sanitizeXMLData(text));
            }
            catch (IllegalDataException e1)
            {
                logger.warn("XMLUtil.addContentSafely, element <" + element.getName() + "> content could not be sanitized" , e1);
            }

        }
    }

    //this function will scrub out the invalid XML 1.0 values from input value and return a sanitized string
    /*
     * Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
     * Char excludes the control characters other than tab, CR and LF.  Also excluded are the non-characters #xFFFE and #xFFFF.
     */
    public static String sanitizeXMLData(String xmlData)
    {
        if(xmlData == null || xmlData.isEmpty())
            return xmlData;
        final String xml10 = "[^" + "\u0009\r\n" + "\u0020-\uD7FF" + "\uE000-\uFFFD" + "\ud800\udc00-\udbff\udfff" + "]";
        return xmlData.replaceAll(xml10, "");
    }

}
