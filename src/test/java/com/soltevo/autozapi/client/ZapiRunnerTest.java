/*
 * Tests the runner end to end against a local HTTP server on a free port, with credentials carried
 * in the URL. Each test instance gets its own server. The constructor creates vol1 to vol5 in
 * vserver five, so every listing there expects exactly those names in that order.
 */
package com.soltevo.autozapi.client;

import com.google.common.collect.Lists;
import com.soltevo.autozapi.ApiExecutionException;
import com.soltevo.autozapi.example.Example.VolumeCreate;
import com.soltevo.autozapi.example.Example.VolumeGetIter;
import com.soltevo.autozapi.example.Example.VolumeListInfoIterStart;
import com.soltevo.autozapi.marshal.ApiMarshallerFactory;

import java.io.StringReader;
import java.net.URL;
import java.util.concurrent.Semaphore;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import stubs.ZapiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ZapiRunnerTest {

    private static final String FIVE = "[vol1, vol2, vol3, vol4, vol5]";
    /**
     * Port 0 lets the system choose a free port, which is read back from the server's address
     * below.
     */
    private final ZapiServer server = new ZapiServer(0);
    private final ZapiTarget target = new ZapiTarget(new URL("http://root:pw@localhost:" + server.server.getAddress().getPort()),
            ZapiTarget.Type.CLUSTER, ZapiTarget.Encoding.XML);
    private final ZapiRunner runner = new ZapiRunner(target, new ApiMarshallerFactory());
    /**
     * A copy of the runner with the vserver set. Its requests carry vfiler five, while the base
     * runner's requests carry no vfiler and land in a separate set of volumes.
     */
    private final ZapiRunner five = runner.withVServer("five");

    public ZapiRunnerTest() throws Exception {
        for (int i = 1; i <= 5; i++) {
            five.run(new VolumeCreate("vol" + i, "1g"));
        }
    }

    @Test
    public void runReturnsTheResponseOrThrowsTheServersError() {
        assertEquals("cluster " + target.getUrl(), runner.getTargetType() + " " + runner.getUrl());
        // vol1 already exists in five from the constructor, so the server replies failed with
        // errno 17, and run raises the code and reason joined by a space.
        ApiExecutionException e = assertThrows(ApiExecutionException.class, () -> five.run(new VolumeCreate("vol1", "1g")));
        assertEquals("17 Volume name missing or taken: vol1", e.getMessage());
    }

    @Test
    public void settingsReachTheServer() {
        runner.withVServer("vs").withOriginatorId("o").withApplicationName("a").withIntent("i").withConnectTimeout(5)
                .withReadTimeout(5).withRequestProperty("X-Trace", "t").run(new VolumeCreate("vol1", "1g"));
        // The server records the attributes sorted by name; version comes from the envelope
        // itself, and the vserver setting appears as vfiler.
        assertEquals("{api_intent=i, app_name=a, originator_id=o, version=1.21, vfiler=vs}",
                server.lastAttributes.toString());
        assertEquals("t", server.lastHeaders.getFirst("X-Trace"));
        // Basic auth built from the user info in the target URL.
        assertEquals("Basic cm9vdDpwdw==", server.lastHeaders.getFirst("Authorization"));
    }

    @Test
    public void aPermitIsHeldUntilTheResponseIsClosed() throws Exception {
        Semaphore semaphore = new Semaphore(1);
        ZapiRunner limited = new ZapiRunner(target, semaphore);
        // A raw call to an unknown API still gets a well-formed reply, only with failed status, so
        // a response is returned while it holds the single permit.
        RawXmlZapiResponse response = limited.invoke(new StreamSource(new StringReader("<foo/>")));
        assertEquals(0, semaphore.availablePermits());
        // A failed raw reply throws nothing; the caller reads status, errno and reason from the
        // response.
        assertEquals("FAILED 13005 Unable to find API: foo", response.getStatus() + " " + response.getErrorCode() + " " + response.getErrorReason());
        response.close();
        assertEquals(1, semaphore.availablePermits());
        // run must close its own response, because the permit is back after it returns.
        limited.run(new VolumeCreate("v", "1g"));
        assertEquals(1, semaphore.availablePermits());
    }

    @Test
    public void invokeReturnsTheResultsXml() throws Exception {
        // max-records 9 is more than the five volumes, so one page holds them all.
        XMLStreamReader results = five.invoke(XMLInputFactory.newFactory().createXMLEventReader(
                new StringReader("<volume-get-iter><max-records>9</max-records></volume-get-iter>"))).getResults();
        // Three steps from results lead to attributes-list, then volume-attributes, then name,
        // whose text is the first volume.
        results.nextTag();
        results.nextTag();
        results.nextTag();
        assertEquals("vol1", results.getElementText());
    }

    @Test
    public void iterationsYieldEveryRecordAndEndTheStartedOnes() {
        // Batches of two need next calls returning 2, 2, 1 and 0 records; the empty batch triggers
        // the end call, which is the last API the server saw.
        assertEquals(FIVE, Lists.newArrayList(five.iterate(new VolumeListInfoIterStart(), 2)).toString());
        assertEquals("volume-list-info-iter-end", server.lastApi);
        // list uses the default batch of 100, so all five records come in one batch before the
        // empty one.
        assertEquals(FIVE, five.list(new VolumeListInfoIterStart()).toString());
        CloseableIterator<?> volumes = five.iterate(new VolumeListInfoIterStart(), 2);
        volumes.next();
        // Closing after one record sends the end call early, without fetching the rest.
        volumes.close();
        assertEquals("volume-list-info-iter-end", server.lastApi);
        VolumeGetIter getIter = new VolumeGetIter();
        getIter.maxRecords = 2;
        // Pages of two follow next tags 2 and 4, and the request's tag is null again afterwards,
        // so list can reuse the same request from the start.
        assertEquals(FIVE, Lists.newArrayList(five.iterate(getIter)).toString());
        assertEquals(FIVE, five.list(getIter).toString());
    }
}
