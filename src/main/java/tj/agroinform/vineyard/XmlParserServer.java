/*
 * Downloads an XML feed from a URL and parses it with SAX into XmlModelServer entries, one per app
 * element. Child element text fills the name, dates, version, language, description, status and
 * comment. processFeed installs this handler and returns the list built during the parse. External
 * entity loading is switched off where the parser allows it. Failures surface as a wrapped
 * Exception.
 */
package tj.agroinform.vineyard;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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

public class XmlParserServer extends DefaultHandler {

    /**
     * Per-parse state: list is recreated in startDocument, itemsValues is the current app entry,
     * and builder gathers element text.
     */
    List<XmlModelServer> list = null;
    XmlModelServer itemsValues = null;
    StringBuilder builder;

    public List<XmlModelServer> processFeed(String xmlFile) throws Exception {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(this);
            try {
                // Stops the parser from fetching outside resources named in the downloaded
                // document; if a parser rejects a feature, parsing goes on with its defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not support switching these features
            }

            // xmlFile must be a full URL; openStream does blocking network I/O, which Android
            // forbids on the main thread.
            URL url = new URL(xmlFile);
            try (InputStream inputStream = url.openStream()) {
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
        list = new ArrayList<XmlModelServer>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Starting a new builder at every tag keeps each field's value limited to its own
        // element's text.
        builder = new StringBuilder();
        if (localName.equals("app")) {
            itemsValues = new XmlModelServer();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Only a closing app tag adds the finished entry; other field tags set values on it, and
        // unknown tags change nothing.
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
        // Text can be split across several callbacks, so it is accumulated until the end tag.
        builder.append(ch, start, length);
    }
}
