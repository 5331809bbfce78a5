/*
 * Reads a local XML file with SAX and turns each app element into an XmlModelDevice, filling its
 * fields from the text of child elements. processFeed registers this handler, runs the parse and
 * returns the list the callbacks built. I/O, configuration and parse errors are rethrown wrapped
 * in a plain Exception.
 */
package tj.agroinform.vineyard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserDevice extends DefaultHandler {
    /**
     * list is made fresh in startDocument; itemsValues is the entry being filled; builder holds
     * the text of the current element.
     */
    List<XmlModelDevice> list = null;
    XmlModelDevice itemsValues = null;
    StringBuilder builder;

    public List<XmlModelDevice> processFeed(String xmlFile) throws Exception {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The callbacks compare localName, which is reliably filled only when namespace
            // awareness is on.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(this);

            File file = new File(xmlFile);
            try (InputStream inputStream = new FileInputStream(file)) {
                xr.parse(new InputSource(inputStream));
            }

        } catch (IOException e) {
            throw new Exception(e);
        } catch (ParserConfigurationException e) {
            throw new Exception(e);
        } catch (SAXException e) {
            throw new Exception(e);
        }
        return list;
    }

    @Override
    public void startDocument() throws SAXException {
        list = new ArrayList<XmlModelDevice>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Reset at each start tag, so at the matching end tag builder holds only that element's
        // own text, e.g. "Vineyard" for a name element.
        builder = new StringBuilder();
        if (localName.equals("app")) {
            itemsValues = new XmlModelDevice();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // "app" is matched case-sensitively, field tags ignoring case; unlisted tags such as the
        // root are ignored.
        if (localName.equals("app")) {
            list.add(itemsValues);
        } else if (localName.equalsIgnoreCase("name")) {
            itemsValues.setName(builder.toString());
        } else if (localName.equalsIgnoreCase("update-date")) {
            itemsValues.setUpdateDate(builder.toString());
        } else if (localName.equalsIgnoreCase("update-version")) {
            itemsValues.setUpdateVersion(builder.toString());
        } else if (localName.equalsIgnoreCase("lang")) {
            itemsValues.setLang(builder.toString());
        } else if (localName.equalsIgnoreCase("update-description")) {
            itemsValues.setUpdateDescription(builder.toString());
        } else if (localName.equalsIgnoreCase("status")) {
            itemsValues.setStatus(builder.toString());
        } else if (localName.equalsIgnoreCase("comment")) {
            itemsValues.setComment(builder.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A single text node may arrive over several calls, so chunks are appended rather than
        // assigned.
        builder.append(ch, start, length);
    }
}
