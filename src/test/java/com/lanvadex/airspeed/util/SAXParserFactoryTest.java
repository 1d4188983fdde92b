/*
 * Writes a DTD and two XML files that refer to it into a JUnit temporary directory, then parses
 * them with SAXParserFactory.getSAXBuilder(true) and getSAXBuilder(). The validating builder must
 * read the DTD, accept the note holding a to element, add the DTD's default lang attribute, and
 * throw JDOMException for the note holding from instead. The no-argument builder is checked only
 * through the default attribute being absent.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SAXParserFactoryTest
{
    @Test
    void aValidatingBuilderChecksTheDocumentAgainstItsDtdWhileTheOtherReadsNone(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve("note.dtd"), "<!ELEMENT note (to)>\n<!ATTLIST note lang CDATA \"en\">\n<!ELEMENT to (#PCDATA)>\n");
        Path valid = Files.writeString(dir.resolve("valid.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE note SYSTEM \"note.dtd\">\n<note><to>Ann</to></note>\n");
        // The DTD allows note exactly one to child and declares no from element, so this file
        // breaks the content model.
        Path invalid = Files.writeString(dir.resolve("invalid.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE note SYSTEM \"note.dtd\">\n<note><from>Ann</from></note>\n");

        Element note = SAXParserFactory.getSAXBuilder(true).build(valid.toFile()).getRootElement();
        assertEquals("Ann", note.getChildText("to"));
        assertEquals("en", note.getAttributeValue("lang"));
        // A fresh builder is taken for each parse rather than reusing one across documents.
        assertThrows(JDOMException.class, () -> SAXParserFactory.getSAXBuilder(true).build(invalid.toFile()));

        // the default builder leaves the DTD unread, so its default attribute is not added
        assertNull(SAXParserFactory.getSAXBuilder().build(valid.toFile()).getRootElement().getAttributeValue("lang"));
    }
}
