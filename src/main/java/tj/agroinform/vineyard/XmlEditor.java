/*
 * Maintains a local XML file of app entries (name, update date, version, language) under a
 * "mobile-app" root. Callers set filePath and the addXml* fields before calling any method.
 * CreateXmlFile writes a bare root. XmlEdit updates the entry whose lang matches or else appends
 * one through XmlAddNewChild. Every change reparses the whole file with Doc and writes it back.
 * The two editing methods return null on success and the exception message on failure.
 */
package tj.agroinform.vineyard;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlEditor {

    /**
     * Inputs shared by all methods: filePath names the file read and overwritten, and the addXml*
     * values become the text of a newly added entry.
     */
    public String
            filePath,
            addXmlAppName,
            addXmlAppUpdateVersion, addXmlAppUpdateDate, addXmlAppLang;

    /**
     * Replaces any existing file with a root that holds only a comment; failures are printed, not
     * thrown or returned.
     */
    public void CreateXmlFile (){
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();

            Element rootElement = doc.createElement("mobile-app");
            doc.appendChild(rootElement);

            // comment
            Comment comment = doc.createComment("update.xml");
            rootElement.appendChild(comment);

            // save file
            prettyPrint(doc);
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes doc to filePath as UTF-8 with indentation, overwriting the file.
     */
    public final void prettyPrint(Document doc) throws Exception {

        Transformer transformerPrint = TransformerFactory.newInstance().newTransformer();
        transformerPrint.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformerPrint.setOutputProperty(OutputKeys.INDENT, "yes");

        StringWriter safe = new StringWriter();
        transformerPrint.transform(new DOMSource(doc), new StreamResult(filePath));
        System.out.println(safe.toString());
    }

    /**
     * Appends one app element whose children follow the fixed order name, update-date,
     * update-version, lang, then rewrites the file without indentation. The error string returned
     * on failure can itself be null.
     */
    public String XmlAddNewChild(){
        try {
            Document doc = Doc();

            Element parent = doc.getDocumentElement();
            Element child = doc.createElement("app");

            Element childName = doc.createElement("name");
            childName.appendChild( doc.createTextNode(addXmlAppName) );
            child.appendChild(childName);

            Element childUpdateDate = doc.createElement("update-date");
            childUpdateDate.appendChild( doc.createTextNode(addXmlAppUpdateDate) );
            child.appendChild(childUpdateDate);

            Element childUpdateVersion = doc.createElement("update-version");
            childUpdateVersion.appendChild( doc.createTextNode(addXmlAppUpdateVersion) );
            child.appendChild(childUpdateVersion);

            Element childLang = doc.createElement("lang");
            childLang.appendChild( doc.createTextNode(addXmlAppLang) );
            child.appendChild(childLang);

            parent.appendChild(child);

            Transformer transformerPrint = TransformerFactory.newInstance().newTransformer();
            transformerPrint.transform(new DOMSource(doc), new StreamResult(new File(filePath)));

            Log.d("OrchardPortal TAG", "Added new child in XML");
            return null;
        } catch (Exception e) { Log.d("OrchardPortal TAG", String.valueOf(e.getMessage())); return e.getMessage(); }
    }

    /**
     * Matches by position: the i-th lang, update-version and update-date are taken to belong to
     * the same entry, as XmlAddNewChild writes them together. For example, with langs [en, ru] and
     * langCode "ru", i=1 matches, and version and date at index 1 are overwritten. With "tj",
     * nothing matches, so a new entry is added.
     */
    public String XmlEdit(String langCode, String lastVersion, String lastUpdDate) {
        try {
            Document doc = Doc();

            // stays true when no entry for langCode exists yet
            boolean equal = true;
            for (int i=0; i<doc.getElementsByTagName("update-version").getLength(); i++){
                if ((doc.getElementsByTagName("lang").item(i).getTextContent()).equals(langCode)) {
                    // Edit
                    equal = false;
                    doc.getElementsByTagName("update-version").item(i).setTextContent(lastVersion);
                    doc.getElementsByTagName("update-date").item(i).setTextContent(lastUpdDate);
                    break;
                }
                else { equal = true; }
            }

            // The new entry takes its values from the addXml* fields, not from these parameters,
            // so callers must set the fields as well.
            if (equal) { return XmlAddNewChild(); }
            else {
                Transformer transformerPrint = TransformerFactory.newInstance().newTransformer();
                transformerPrint.transform(new DOMSource(doc), new StreamResult(new File(filePath)));
            }

            Log.d("OrchardPortal TAG", "Edited");
            return null;
        } catch (Exception e) { Log.d("OrchardPortal TAG", String.valueOf(e.getMessage())); return e.getMessage(); }
    }

    /**
     * Parses the file fresh on each call, so every edit starts from what is on disk.
     */
    private Document Doc () throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docBuildFactory.newDocumentBuilder();
        return docBuilder.parse(new File(filePath));
    }
}
