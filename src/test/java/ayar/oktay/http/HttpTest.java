/*
 * Tests Http's request helpers against an in-process HTTP server on a free loopback port. Each
 * test sends a request with a Recorder as listener, which notes each callback and whether it ran
 * on the main looper. The test then compares those notes, and the method, Content-Type and body
 * the server saw, with what it expects. Work posted to the main looper runs only when the test
 * idles it through Robolectric, so every check first waits through Recorder.await or settle. The
 * server handler reads the status field on each request, so a test can change the reply code
 * before sending.
 */
package ayar.oktay.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Each request the server gets adds one list, and received takes them in arrival order, so a
     * test reads one entry per request it sends to keep its later checks lined up.
     */
    private final BlockingQueue<List<String>> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String url;
    private int status = 200;

    /**
     * Starts a server on a free loopback port that records each request's method, Content-Type
     * and body, and answers with the body "reply".
     */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the real port is only known after binding, so
        // the url is built from the server address once it has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before replying, so a GET with no body is recorded as an
            // empty string.
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            requests.add(asList(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Content-Type"), body));
            byte[] reply = "reply".getBytes(UTF_8);
            // The status is whatever the running test set, 200 unless changed, and the fixed
            // length tells the client exactly five body bytes follow.
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getReportsOnUiThread() throws Exception {
        Recorder recorder = new Recorder();
        Http.get(url, recorder);

        assertEquals(succeeded("ui"), recorder.await());
        // A GET carries no form, so no Content-Type header arrives and getFirst gives null.
        assertEquals(asList("GET", null, ""), received());
    }

    @Test
    public void getInBackgroundReportsOnceOnWorkerThread() throws Exception {
        Recorder recorder = new Recorder();
        // preRequest is still expected on the UI thread; only the onSuccess callback moves to the
        // worker.
        Http.get(url, ResponseThread.BACKGROUND, recorder);

        assertEquals(succeeded("worker"), recorder.await());
        assertEquals("GET", received().get(0));
    }

    @Test
    public void buildersSendTheirMethodWithFormBody() throws Exception {
        String form = "name=a%20b&name=%26&city=%C4%B0zmir";

        Recorder post = new Recorder();
        Http.post(url).add("name", "a b").add("name", "&").add("city", "İzmir").listener(post).execute();
        assertEquals(succeeded("ui"), post.await());
        assertEquals(asList("POST", FORM, form), received());

        Recorder put = new Recorder();
        Http.put(url).add("name", "a b").add("name", "&").add("city", "İzmir").listener(put).execute();
        assertEquals(succeeded("ui"), put.await());
        assertEquals(asList("PUT", FORM, form), received());

        Recorder delete = new Recorder();
        Http.delete(url).add("name", "a b").add("name", "&").add("city", "İzmir").listener(delete).execute();
        assertEquals(succeeded("ui"), delete.await());
        assertEquals(asList("DELETE", FORM, form), received());
    }

    @Test
    public void failureReportsTheExceptionOnce() throws Exception {
        String closed;
        // Closing the socket when the try block ends leaves a port that was just free and now has
        // no listener, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }

        Recorder ui = new Recorder();
        Http.get(closed, ui);
        assertEquals(asList("preRequest " + closed + " on ui", "onFailure " + closed + " ConnectException on ui"), ui.await());

        Recorder background = new Recorder();
        Http.get(closed, ResponseThread.BACKGROUND, background);
        assertEquals(asList("preRequest " + closed + " on ui", "onFailure " + closed + " ConnectException on worker"), background.await());

        // A relative address or a null form value fails while the request is built
        Recorder relative = new Recorder();
        Http.get("items", relative);
        assertEquals(asList("preRequest items on ui", "onFailure items IllegalArgumentException on ui"), relative.await());

        Recorder nullValue = new Recorder();
        Http.post(url).add("name", null).listener(nullValue).responseThread(ResponseThread.BACKGROUND).execute();
        assertEquals(asList("preRequest " + url + " on ui", "onFailure " + url + " NullPointerException on worker"), nullValue.await());
    }

    @Test
    public void errorStatusWithBodyIsSuccess() throws Exception {
        // The server still sends the body "reply", and the test expects onSuccess, so an error
        // status with a body does not count as a failure.
        status = 404;
        Recorder recorder = new Recorder();
        Http.get(url, recorder);

        assertEquals(succeeded("ui"), recorder.await());
    }

    @Test
    public void formHoldsTheFieldsAddedBeforeExecute() throws Exception {
        Recorder empty = new Recorder();
        Http.post(url).listener(empty).execute();
        assertEquals(succeeded("ui"), empty.await());
        assertEquals(asList("POST", FORM, ""), received());

        Recorder later = new Recorder();
        Http.Post post = Http.post(url).add("first", "1").listener(later);
        post.execute();
        // Adding a field after execute must not reach the request, which the body "first=1" below
        // checks.
        post.add("second", "2");
        assertEquals(succeeded("ui"), later.await());
        assertEquals(asList("POST", FORM, "first=1"), received());
    }

    @Test
    public void requestWithoutListenerIsStillSent() throws Exception {
        Http.get(url, null);

        assertEquals("GET", received().get(0));
        // A callback made without its null check would throw here, from onPostExecute
        settle(10);
    }

    private List<String> succeeded(String thread) {
        return asList("preRequest " + url + " on ui", "onSuccess " + url + " reply on " + thread);
    }

    private List<String> received() throws InterruptedException {
        // poll gives null after ten seconds without a request, so the assertion fails instead of
        // the test hanging.
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Runs what the worker posted to the main looper, as a device's UI thread would, for the
     * given number of 10 ms steps.
     */
    private static void settle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // idle runs the messages already queued on the main looper, and the sleep gives the
            // worker time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Records each callback with the thread it ran on.
     */
    private static class Recorder implements Http.Listener {
        private final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void preRequest(String url) {
            record("preRequest " + url);
        }

        @Override
        public void onSuccess(String url, String response) {
            record("onSuccess " + url + " " + response);
        }

        @Override
        public void onFailure(String url, Exception e) {
            record("onFailure " + url + " " + e.getClass().getSimpleName());
        }

        private void record(String call) {
            // A plain worker thread has no looper, so myLooper returns null there, which differs
            // from the main looper and is tagged "on worker".
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? " on ui" : " on worker"));
        }

        /**
         * Waits, for at most ten seconds, until the request has reported, then settles so that a
         * repeated callback would show.
         */
        List<String> await() throws InterruptedException {
            // Two calls mark a finished request: preRequest, then one of onSuccess or onFailure.
            for (int i = 0; i < 1000 && calls.size() < 2; i++) {
                settle(1);
            }
            // The extra ten steps give a third, repeated callback time to land in the list, so the
            // caller's equality check would catch it.
            settle(10);
            return calls;
        }
    }
}
