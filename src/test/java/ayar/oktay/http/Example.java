package ayar.oktay.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does an app's part: sends a GET and a POST to the url given with -Durl and prints each
 * callback. Run with mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts onSuccess and onFailure calls. It is a field because the anonymous listener cannot
     * assign a local variable.
     */
    private int reported;

    @Test
    public void run() throws InterruptedException {
        String url = System.getProperty("url", "http://127.0.0.1:8000/");
        Http.Listener listener = new Http.Listener() {
            @Override
            public void preRequest(String url) {
                System.out.println("preRequest " + url);
            }

            @Override
            public void onSuccess(String url, String response) {
                System.out.println("onSuccess " + url + "\n" + response);
                reported++;
            }

            @Override
            public void onFailure(String url, Exception e) {
                System.out.println("onFailure " + url + " " + e);
                reported++;
            }
        };

        Http.get(url, listener);
        // This is the second request, so the loop below waits for two reports, one per request.
        Http.post(url).add("name", "value").listener(listener).execute();

        // Callbacks are posted to the main looper, which a device would run by itself
        while (reported < 2) {
            // Without idling the main looper, no callback would run and the loop would never end.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
