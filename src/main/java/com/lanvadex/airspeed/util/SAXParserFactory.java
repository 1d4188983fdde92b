package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.StringBufferInputStream;

import org.apache.log4j.Logger;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

/**
 * some parsing code that disables DTD's, except for a builder asked to validate against them
 */
public class SAXParserFactory {
    private static final Logger logger = Logger.getLogger( SAXParserFactory.class );

    /**
     * Every entity resolves to an empty stream, so external DTDs and entities are never read.
     */
    private static class NoAccessEntityResolver implements EntityResolver
    {
        @Override
        public InputSource resolveEntity( String publicId, String systemId )
        {
            return new InputSource( new StringBufferInputStream( "" ));
        }
    }
    
    public static SAXBuilder getSAXBuilder()
    {
        return getSAXBuilder(false);
    }

    /**
     * A builder that validates against the document's DTD when validate is set, reading that DTD but
     * no external general entity; otherwise it reads no external DTD or entity.
     */
    public static SAXBuilder getSAXBuilder(boolean validate)
    {
        SAXBuilder builder = new SAXBuilder(validate ? XMLReaders.DTDVALIDATING : XMLReaders.NONVALIDATING);
        if (!validate)
            builder.setEntityResolver( new NoAccessEntityResolver() );
        else
            builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        
        return builder;
    }

    public static Parser getSAXParser() throws Exception
    {
        // Parser class name comes from configuration.
        Parser parser = ParserFactory.makeParser( ConfigProperty.sax1Parser );        
        parser.setEntityResolver( new NoAccessEntityResolver() );
        
        return parser;
    }
}
