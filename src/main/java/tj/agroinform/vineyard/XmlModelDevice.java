package tj.agroinform.vineyard;

// An entry of the device's register (files/update.xml): the same fields as the server's entries.
public class XmlModelDevice extends XmlModelServer {
}
