/*
 A stand-in for a real ZAPI server, for the tests and the example: volumes per vfiler, created,
 listed by volume-get-iter and by volume-list-info-iter. Start: java stubs/ZapiServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class ZapiServer {

    public final HttpServer server;
    public String lastApi;
    public Map<String, String> lastAttributes;
    public Headers lastHeaders;
    private final Map<String, Map<String, String>> volumes = new HashMap<>();
    private final Map<String, Integer> iterations = new HashMap<>();
    private int tags;
    private Map<String, String> inputs;

    public ZapiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ZapiServer(Integer.parseInt(args[0]));
    }

    /**
     * Never checks the Authorization header, so a request with any credentials, or none, gets an
     * answer. A real ONTAP server rejects requests without valid credentials with HTTP 401.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String results;
        try {
            XMLStreamReader xml = XMLInputFactory.newFactory().createXMLStreamReader(exchange.getRequestBody());
            xml.nextTag();
            lastAttributes = new TreeMap<>();
            for (int i = 0; i < xml.getAttributeCount(); i++) {
                lastAttributes.put(xml.getAttributeLocalName(i), xml.getAttributeValue(i));
            }
            xml.nextTag();
            lastApi = xml.getLocalName();
            inputs = new HashMap<>();
            while (xml.hasNext()) {
                if (xml.next() == XMLStreamReader.START_ELEMENT) {
                    inputs.put(xml.getLocalName(), xml.getElementText());
                }
            }
            lastHeaders = exchange.getRequestHeaders();
            Map<String, List<String>> headers = new TreeMap<>(lastHeaders);
            headers.keySet().removeAll(List.of("Accept", "Authorization", "Connection", "Content-length", "Content-type", "Host", "User-agent"));
            System.out.println(lastApi + " " + lastAttributes + " " + headers);
            results = "passed\">" + serve(volumes.computeIfAbsent(lastAttributes.get("vfiler"), vfiler -> new LinkedHashMap<>()));
        } catch (IllegalStateException e) {
            results = "failed\" errno=\"" + e.getMessage().replaceFirst(" ", "\" reason=\"") + "\">";
        } catch (Exception e) {
            throw new IOException(e);
        }
        // The version attribute is always 1.21 here, whereas a real server reports the API version
        // it supports.
        byte[] body = ("<netapp version=\"1.21\" xmlns=\"http://www.netapp.com/filer/admin\"><results status=\"" + results + "</results></netapp>").getBytes();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // Returns the outputs; a failure is thrown with the message "errno reason".
    private String serve(Map<String, String> volumes) {
        List<String> records = new ArrayList<>(volumes.values());
        String name = inputs.get("name");
        String tag = inputs.get("tag");
        if (lastApi.matches("volume-list-info-iter-(next|end)") && !iterations.containsKey(tag)) {
            throw new IllegalStateException("13001 Unknown tag: " + tag);
        }
        switch (lastApi) {
            case "volume-create":
                if (name == null || volumes.containsKey(name)) {
                    throw new IllegalStateException("17 Volume name missing or taken: " + name);
                }
                volumes.put(name, "<name>" + name + "</name><size>" + inputs.get("size") + "</size>");
                return "";
            case "volume-get-iter":
                int from = tag == null ? 0 : Integer.parseInt(tag);
                int to = Math.min(records.size(), from + Integer.parseInt(inputs.get("max-records")));
                return xml("attributes-list", "volume-attributes", records.subList(from, to)) + (to < records.size() ? "<next-tag>" + to + "</next-tag>" : "");
            case "volume-list-info-iter-start":
                iterations.put(String.valueOf(++tags), 0);
                return "<tag>" + tags + "</tag>";
            case "volume-list-info-iter-next":
                from = iterations.get(tag);
                to = Math.min(records.size(), from + Integer.parseInt(inputs.get("maximum")));
                iterations.put(tag, to);
                return xml("volumes", "volume-info", records.subList(from, to));
            case "volume-list-info-iter-end":
                iterations.remove(tag);
                return "";
            default:
                throw new IllegalStateException("13005 Unable to find API: " + lastApi);
        }
    }

    private static String xml(String list, String element, List<String> records) {
        StringBuilder xml = new StringBuilder("<" + list + ">");
        records.forEach(record -> xml.append("<" + element + ">" + record + "</" + element + ">"));
        return xml + "</" + list + ">";
    }
}
