/*
 * Reads and writes XML-RPC calls and answers for both the server side and the client side. Reading
 * goes parse, then params, then value, which recurses into structs and arrays. Writing builds the
 * whole document in a StringBuilder with the recursive writeValue, then write adds the XML
 * declaration and sends the bytes. The only state is fieldAccess, which writeValue uses for
 * objects that are not one of the listed value types or a Map.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.format.xml;

import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.AnnotationAwareRpcHandler;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.IFieldAccess;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Standard XML-RPC over the JDK's XML parser. Values: {@code i4}/{@code int} (Integer; written for any integral
 * number), {@code boolean} (Boolean, written 1/0), {@code string} or an untyped value (String; null is written as an
 * empty string), {@code double} (Double; written for any other number), {@code base64} (byte[]), {@code struct}
 * (RpcStruct; written for any Map and, through the field access, for any other object) and {@code array} (Object[]).
 * A fault is {@code <fault><value><struct>} with faultCode and faultString.
 */
public class XmlRequestResponseProcessor implements IRequestResponseProcessor {

  private final IFieldAccess fieldAccess;

  public XmlRequestResponseProcessor(IFieldAccess fieldAccess) {
    this.fieldAccess = fieldAccess;
  }

  @Override
  public RpcRequest parseRequest(AnnotationAwareRpcHandler handler, InputStream in, String encoding)
      throws RpcSerializationException {
    // parse already throws RpcSerializationException, so it stays outside the try.
    Element root = parse(in, encoding, "methodCall");
    try {
      // A missing methodName element makes child return null, and the NullPointerException is
      // caught below and reported as a malformed request.
      return new RpcRequest(child(root, "methodName").getTextContent().trim(), params(root));
    }
    catch (RuntimeException e) {
      throw new RpcSerializationException("Malformed XML-RPC request: " + e, e);
    }
  }

  public RpcResponse parseResponse(InputStream in, String encoding) throws RpcSerializationException {
    Element root = parse(in, encoding, "methodResponse");
    try {
      // A null here means the response has no fault element, so it is read as a normal answer.
      Element fault = child(root, "fault");
      if (fault != null) {
        return new RpcResponse(value(child(fault, "value")), true);
      }
      Object[] params = params(root);
      // An answer without params gives a null result, and any params after the first are ignored.
      return new RpcResponse(params.length > 0 ? params[0] : null, false);
    }
    catch (RuntimeException e) {
      throw new RpcSerializationException("Malformed XML-RPC response: " + e, e);
    }
  }

  public void serializeRequest(RpcRequest request, OutputStream out, String encoding) throws IOException {
    StringBuilder xml = new StringBuilder("<methodCall><methodName>").append(escape(request.getMethodName()))
        .append("</methodName><params>");
    for (Object param : request.getParams()) {
      writeValue(xml.append("<param>"), param).append("</param>");
    }
    write(xml.append("</params></methodCall>"), out, encoding);
  }

  @Override
  public void serializeResponse(RpcResponse response, OutputStream out, String encoding) throws IOException {
    StringBuilder xml = new StringBuilder("<methodResponse>");
    if (response.isFault()) {
      // The result is written directly as the fault's value, so it has to be the
      // faultCode/faultString struct, such as RpcResponse.fault builds.
      writeValue(xml.append("<fault>"), response.getResult()).append("</fault>");
    }
    else {
      writeValue(xml.append("<params><param>"), response.getResult()).append("</param></params>");
    }
    write(xml.append("</methodResponse>"), out, encoding);
  }

  private static void write(StringBuilder xml, OutputStream out, String encoding) throws IOException {
    // The declared encoding is the same one used to make the bytes. An unknown name throws
    // UnsupportedEncodingException, which is an IOException. The stream is flushed but not closed.
    out.write(("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + xml).getBytes(encoding));
    out.flush();
  }

  private static Element parse(InputStream in, String encoding, String rootName) throws RpcSerializationException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // These three features stop the parser from fetching external entities or DTDs that a
      // document names.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      InputSource source = new InputSource(in);
      source.setEncoding(encoding);
      Element root = factory.newDocumentBuilder().parse(source).getDocumentElement();
      // A well-formed document with the wrong root, such as a methodResponse where a methodCall is
      // expected, is rejected here and reported below.
      if (!root.getTagName().equals(rootName)) {
        throw new IllegalArgumentException("not a " + rootName);
      }
      return root;
    }
    catch (Exception e) {
      throw new RpcSerializationException("Malformed XML-RPC document: " + e, e);
    }
  }

  /**
   * With no params element the result is an empty array. Every child element of params is read as
   * a param whatever its tag.
   */
  private Object[] params(Element root) {
    List<Object> params = new ArrayList<>();
    Element paramsElement = child(root, "params");
    if (paramsElement != null) {
      for (Element param : children(paramsElement)) {
        params.add(value(child(param, "value")));
      }
    }
    return params.toArray();
  }

  private Object value(Element value) {
    List<Element> typed = children(value);
    // An untyped value such as <value>abc</value> is read as the String "abc", without trimming.
    if (typed.isEmpty()) {
      return value.getTextContent();
    }
    // Only the first child element counts, and any others are ignored.
    Element element = typed.get(0);
    String text = element.getTextContent();
    switch (element.getTagName()) {
      case "i4":
      case "int":
        // Surrounding whitespace is trimmed, so " 42 " gives 42. Text that is not a number, or is
        // out of int range, throws, and the caller reports it as malformed.
        return Integer.valueOf(text.trim());
      case "boolean":
        // Only the text 1 is true; 0, "true" and any other text are false.
        return text.trim().equals("1");
      case "string":
        return text;
      case "double":
        return Double.valueOf(text.trim());
      case "base64":
        // The MIME decoder ignores line breaks inside the encoded text.
        return Base64.getMimeDecoder().decode(text);
      case "struct":
        RpcStruct struct = new RpcStruct();
        for (Element member : children(element)) {
          // If a name repeats, the later value replaces the earlier one but keeps the first one's
          // position. A member without a name fails as malformed.
          struct.put(child(member, "name").getTextContent(), value(child(member, "value")));
        }
        return struct;
      case "array":
        List<Object> values = new ArrayList<>();
        // Each child element of data is read as a value whatever its tag, and an array without
        // data fails as malformed.
        for (Element arrayValue : children(child(element, "data"))) {
          values.add(value(arrayValue));
        }
        return values.toArray();
      default:
        // An unlisted type, for example dateTime.iso8601, ends the whole parse as malformed.
        throw new IllegalArgumentException("unknown type " + element.getTagName());
    }
  }

  /**
   * Returns the same builder so that calls can be chained. The order of the checks matters:
   * Boolean comes before Number, and the struct branch catches everything left over.
   */
  private StringBuilder writeValue(StringBuilder xml, Object value) {
    xml.append("<value>");
    if (value instanceof Boolean) {
      xml.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
    }
    else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
      // Long, Short and Byte are written by their decimal text, the same as Integer.
      xml.append("<i4>").append(value).append("</i4>");
    }
    else if (value instanceof Number) {
      // Any other Number, such as a Float 1.5f, is written through doubleValue as 1.5.
      xml.append("<double>").append(((Number) value).doubleValue()).append("</double>");
    }
    else if (value instanceof byte[]) {
      xml.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>");
    }
    else if (value instanceof Object[]) {
      xml.append("<array><data>");
      for (Object element : (Object[]) value) {
        writeValue(xml, element);
      }
      xml.append("</data></array>");
    }
    else if (value == null || value instanceof String) {
      // A null is written as an empty string and reads back as "", not as null.
      xml.append("<string>").append(value == null ? "" : escape((String) value)).append("</string>");
    }
    else {
      xml.append("<struct>");
      // Map keys are written through toString. Any other object, such as an InterfaceInfo, is
      // turned into a struct by fieldAccess, and each value is written recursively.
      for (Map.Entry<?, ?> member : (value instanceof Map ? (Map<?, ?>) value : fieldAccess.getFields(value)).entrySet()) {
        writeValue(xml.append("<member><name>").append(escape(member.getKey().toString())).append("</name>"),
            member.getValue()).append("</member>");
      }
      xml.append("</struct>");
    }
    return xml.append("</value>");
  }

  private static String escape(String text) {
    // The & is replaced first; otherwise the &lt; made for "<" would turn into &amp;lt;.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Returns the first direct child element with that tag, or null if there is none.
   */
  private static Element child(Element parent, String name) {
    for (Element element : children(parent)) {
      if (element.getTagName().equals(name)) {
        return element;
      }
    }
    return null;
  }

  /**
   * Only element nodes are kept, so whitespace and comments between tags do not count as children.
   */
  private static List<Element> children(Element parent) {
    List<Element> elements = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        elements.add((Element) node);
      }
    }
    return elements;
  }
}
