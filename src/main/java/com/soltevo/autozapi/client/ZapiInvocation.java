/*
 * Sends one API call over HTTP and returns the reply as a response that keeps the connection's
 * input stream open. invoke takes a semaphore permit, opens a connection to the target URL, and
 * writes an envelope element around the request XML from the api callable. It then moves the reply
 * reader onto the envelope's first child and passes that reader, with a closer, to the responses
 * factory. The closer releases the permit and closes the stream, so every response must be closed
 * or the permit stays taken.
 */
package com.soltevo.autozapi.client;

import com.google.common.io.Closeables;
import com.google.common.xml.XmlEscapers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.function.BiFunction;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import static java.nio.charset.StandardCharsets.UTF_8;

class ZapiInvocation<R extends ZapiResponse> {

    private final ZapiTarget target;
    private final ZapiInvocationSettings settings;
    /**
     * Called once per invoke; gives the request XML that is placed inside the envelope.
     */
    private final Callable<Source> api;
    /**
     * Builds the response from the reader standing on the results element, plus the closer that
     * frees the permit and the stream.
     */
    private final BiFunction<XMLStreamReader, Runnable, R> responses;

    ZapiInvocation(ZapiTarget target, ZapiInvocationSettings settings, Callable<Source> api,
                   BiFunction<XMLStreamReader, Runnable, R> responses) {
        this.target = target;
        this.settings = settings;
        this.api = api;
        this.responses = responses;
    }

    public R invoke() {
        // Held until the response is closed.
        Semaphore semaphore = settings.getSemaphore() != null ? settings.getSemaphore() : new Semaphore(1);
        // Without a shared semaphore a new one is made for each call, so nothing limits concurrent
        // calls; with a shared one, a call beyond its permits waits here, ignoring interrupts,
        // until an earlier response is closed.
        semaphore.acquireUninterruptibly();
        try {
            HttpURLConnection connection = (HttpURLConnection) target.getUrl().openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml");
            // User info in the URL is percent-decoded and sent as HTTP Basic credentials, Base64
            // of user:password as written in the URL.
            String userInfo = target.getUrl().getUserInfo();
            if (userInfo != null) {
                byte[] credentials = URLDecoder.decode(userInfo, UTF_8).getBytes(UTF_8);
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials));
            }
            // Settings are in seconds and null counts as 0, which HttpURLConnection treats as no
            // timeout; for example 5 becomes 5000 ms.
            connection.setConnectTimeout(Objects.requireNonNullElse(settings.getConnectTimeout(), 0) * 1000);
            connection.setReadTimeout(Objects.requireNonNullElse(settings.getReadTimeout(), 0) * 1000);
            // These are set last, so a property with the same name as the content type or
            // authorization above replaces it.
            settings.getRequestProperties().forEach(connection::setRequestProperty);
            // Closing the output stream completes the request body before the reply is read.
            try (OutputStream out = connection.getOutputStream()) {
                writeEnvelope(out);
            }
            // HttpURLConnection throws here on an HTTP error status; the catch below then returns
            // the permit.
            InputStream in = connection.getInputStream();
            XMLStreamReader results = XMLInputFactory.newFactory().createXMLStreamReader(in);
            // The first nextTag moves to the envelope root and the second to its first child, the
            // results element that ZapiResponse reads its status from.
            results.nextTag();
            results.nextTag();
            // On success the permit and the stream are released only when the response is closed.
            return responses.apply(results, () -> {
                semaphore.release();
                Closeables.closeQuietly(in);
            });
        } catch (Exception e) {
            // No closer exists yet when something fails, so the permit is released here or it
            // would never come back.
            semaphore.release();
            throw new IllegalStateException(e);
        }
    }

    private void writeEnvelope(OutputStream out) throws Exception {
        // Optional settings become attributes of the root, and a null setting adds nothing; a
        // vTunnel of vs, for example, adds vfiler="vs".
        String netapp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><netapp version=\"1.21\" xmlns=\"http://www.netapp.com/filer/admin\""
                + attribute("vfiler", settings.getVTunnel()) + attribute("originator_id", settings.getOriginatorId())
                + attribute("app_name", settings.getAppName()) + attribute("api_intent", settings.getApiIntent()) + ">";
        out.write(netapp.getBytes(UTF_8));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // A declaration has already been written before the root, and a second one in the middle
        // of the document would make the XML invalid.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // The identity transform copies the request source into the body right after the opening
        // root tag.
        transformer.transform(api.call(), new StreamResult(out));
        out.write("</netapp>".getBytes(UTF_8));
    }

    private static String attribute(String name, String value) {
        // The value is XML-escaped, so a&b is written as a&amp;b; the name goes out as given.
        return value == null ? "" : " " + name + "=\"" + XmlEscapers.xmlAttributeEscaper().escape(value) + "\"";
    }
}
