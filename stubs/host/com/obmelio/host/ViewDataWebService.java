/*
 * A POST to the service path is parsed as namespace-aware XML, and the first element inside the
 * SOAP 1.2 Body is the call, whose local name is the method. The call is answered only when the
 * SOAPAction header, or an action in the Content-Type, equals the namespace followed by the
 * method, and only when the method and genre are plain names with a list file. Each non-empty line
 * of that file becomes one Item; values past the fourth are dropped.
 */
package com.obmelio.host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the recommendation web API (SOAP 1.2, http://music.example/api/ViewDataWebService.asmx):
 * a method (GetNewReleases, GetAlbumRanking, GetSingleRanking, ...) called with a genre in
 * enumgenre answers the items of stubs/host/data/music.example/&lt;Method&gt;_&lt;genre&gt;.tsv (one
 * item a line: link, image URL, title, subtitle, tab-separated) as
 * &lt;Method&gt;Response/&lt;Method&gt;Result/Item. A method or genre without a list answers a SOAP Fault.
 */
public final class ViewDataWebService implements LoopbackServer.Handler {
    public static final String HOST = "music.example";
    private static final String PATH = "/api/ViewDataWebService.asmx";
    private static final String NAMESPACE = "http://music.example/";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String[] FIELDS = {"link", "image", "title", "subtitle"};

    /** Registers the service for its host. */
    public static void register() {
        LoopbackServer.register(HOST, new ViewDataWebService());
    }

    @Override
    public LoopbackServer.Response handle(LoopbackServer.Request request) throws IOException {
        if (!PATH.equals(request.uri.getPath())) return LoopbackServer.Response.text(404, "text/plain", "not found");
        if (!"POST".equals(request.method)) return LoopbackServer.Response.text(405, "text/plain", "method not allowed");
        Element call;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.body)).getDocumentElement();
            call = firstElement(firstElement(envelope, SOAP12, "Body"), null, null);
        } catch (Exception e) {
            return fault(400, "Sender", "The request is not a SOAP 1.2 envelope.");
        }
        if (call == null || !NAMESPACE.equals(call.getNamespaceURI())) {
            return fault(400, "Sender", "No method of " + NAMESPACE + " is called.");
        }
        String method = call.getLocalName();
        String action = request.header("soapaction");
        String type = request.header("content-type");
        String expected = NAMESPACE + method;
        if (!expected.equals(action) && (type == null || !type.contains("action=\"" + expected + "\""))) {
            return fault(400, "Sender", "The action does not match the method " + method + ".");
        }
        Element genreElement = firstElement(call, NAMESPACE, "enumgenre");
        String genre = genreElement == null ? "" : genreElement.getTextContent().trim();
        File list = LoopbackServer.dataFile(HOST, method + "_" + genre + ".tsv");
        if (!method.matches("[A-Za-z]+") || !genre.matches("[A-Za-z0-9_]+") || !list.isFile()) {
            return fault(500, "Receiver", "No list for " + method + " and genre '" + genre + "'.");
        }

        StringBuilder body = new StringBuilder();
        body.append("<").append(method).append("Response xmlns=\"").append(NAMESPACE).append("\"><")
                .append(method).append("Result>");
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty()) continue;
            String[] values = line.split("\t");
            body.append("<Item>");
            for (int i = 0; i < FIELDS.length && i < values.length; i++) {
                body.append('<').append(FIELDS[i]).append('>').append(escape(values[i]))
                        .append("</").append(FIELDS[i]).append('>');
            }
            body.append("</Item>");
        }
        body.append("</").append(method).append("Result></").append(method).append("Response>");
        return envelope(200, body.toString());
    }

    private static LoopbackServer.Response fault(int status, String code, String reason) {
        return envelope(status, "<soap:Fault><soap:Code><soap:Value>soap:" + code + "</soap:Value></soap:Code>"
                + "<soap:Reason><soap:Text xml:lang=\"en\">" + escape(reason) + "</soap:Text></soap:Reason></soap:Fault>");
    }

    private static LoopbackServer.Response envelope(int status, String body) {
        return LoopbackServer.Response.text(status, "application/soap+xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>"
                        + body + "</soap:Body></soap:Envelope>");
    }

    // The first child element, of the given namespace and name when they are given
    private static Element firstElement(Element parent, String namespace, String name) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            if (name == null || (name.equals(n.getLocalName()) && namespace.equals(n.getNamespaceURI()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
