/*
 * Wraps OkHttp in one-shot AsyncTask requests. get starts a GET straight away, while post, put and
 * delete return builders that collect form fields, a listener and a delivery thread before
 * starting an Http task. doInBackground builds a form body for non-GET requests and sends it
 * synchronously on the worker thread. With UI delivery it returns the body text for the base class
 * to hand over on the main thread. With BACKGROUND delivery it calls the listener itself from the
 * worker thread. Any exception is logged, stored in e and turns into a null result.
 */
package ayar.oktay.http;

import android.util.Log;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Http extends BaseHttpRequest<String> {

    public interface Listener extends BaseHttpRequest.Listener<String> {
    }

    private static final String LOG_TAG = Http.class.getName();

    /**
     * Callbacks go to the main thread by default.
     */
    public static void get(String url, Listener listener) {
        new Http(listener, ResponseThread.UI, RequestType.GET).execute(url);
    }

    public static void get(String url, ResponseThread responseThread, Listener listener) {
        new Http(listener, responseThread, RequestType.GET).execute(url);
    }

    public static Post post(String url) {
        return new Post(url);
    }

    public static Put put(String url) {
        return new Put(url);
    }

    public static Delete delete(String url) {
        return new Delete(url);
    }

    private RequestType requestType;
    private RequestArgument[] requestArguments;

    /**
     * With requestArguments null, doInBackground adds no form fields, so non-GET requests send an
     * empty form body.
     */
    private Http(Listener listener, ResponseThread responseThread, RequestType requestType) {
        super(listener, responseThread);

        this.requestType = requestType;
        this.requestArguments = null;
    }

    private Http(Listener listener, ResponseThread responseThread, RequestType requestType, RequestArgument... requestArguments) {
        super(listener, responseThread);

        this.requestType = requestType;
        this.requestArguments = requestArguments;
    }

    @Override
    protected String doInBackground(String... strings) {
        String url = strings[0];
        OkHttpClient client = new OkHttpClient.Builder().build();
        FormBody.Builder builder = new FormBody.Builder();
        Request request;

        try {
            // GET never carries a body, so its arguments are skipped even when present.
            if (requestType != RequestType.GET && requestArguments != null) {
                for (RequestArgument requestArgument : requestArguments) {
                    builder.add(requestArgument.parameter, requestArgument.value);
                }
            }

            // Any type not matched below, GET included, builds a request with no method set, which
            // OkHttp sends as GET.
            if (requestType == RequestType.POST)
                request = new Request.Builder().url(url).post(builder.build()).build();
            else if (requestType == RequestType.PUT)
                request = new Request.Builder().url(url).put(builder.build()).build();
            else if (requestType == RequestType.DELETE)
                request = new Request.Builder().url(url).delete(builder.build()).build();
            else
                request = new Request.Builder().url(url).build();

            // Only transport or I/O errors throw here. An HTTP error status such as 404 still
            // returns a response, so its body text reaches onSuccess.
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            response.body().close();
            // For UI delivery the returned text goes to onPostExecute, which calls onSuccess on
            // the main thread. For BACKGROUND delivery the listener runs right here on the worker
            // thread.
            if (responseThread == ResponseThread.UI)
                return result;
            else if (listener != null)
                listener.onSuccess(url, result);
            // Background delivery already happened; a non-null result marks success
            return "";
        } catch (Exception e) {
            Log.e(LOG_TAG, "Http request failed", e);
            // Stored before returning null so that onPostExecute can pass this exception to
            // onFailure when delivering on the UI thread.
            this.e = e;

            if (responseThread == ResponseThread.BACKGROUND && listener != null)
                listener.onFailure(url, e);
        }

        // Reached only through the catch block, so null always signals a failed request.
        return null;
    }

    /**
     * Collects POST form fields in the order they are added. Repeating a parameter name sends both
     * fields. Delivery defaults to the UI thread unless responseThread changes it.
     */
    public static class Post {
        private String url;
        private ArrayList<RequestArgument> requestArguments;
        private Listener listener;
        private ResponseThread responseThread;

        private Post(String url) {
            responseThread = ResponseThread.UI;
            this.url = url;
            requestArguments = new ArrayList<>();
        }

        public Post add(String parameter, String value) {
            requestArguments.add(new RequestArgument(parameter, value));
            return this;
        }

        public Post listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Post responseThread(ResponseThread responseThread) {
            this.responseThread = responseThread;
            return this;
        }

        public void execute() {
            // The array is sized to the list, so toArray fills it exactly. For example, two add
            // calls give a two-element array passed to the varargs constructor.
            RequestArgument[] requestArguments = new RequestArgument[this.requestArguments.size()];
            new Http(listener, responseThread, RequestType.POST, this.requestArguments.toArray(requestArguments)).execute(url);
        }
    }

    /**
     * Same builder flow as Post, but the collected fields are sent as the body of a PUT request.
     */
    public static class Put {
        private String url;
        private ArrayList<RequestArgument> requestArguments;
        private Listener listener;
        private ResponseThread responseThread;

        private Put(String url) {
            responseThread = ResponseThread.UI;
            this.url = url;
            requestArguments = new ArrayList<>();
        }

        public Put add(String parameter, String value) {
            requestArguments.add(new RequestArgument(parameter, value));
            return this;
        }

        public Put listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Put responseThread(ResponseThread responseThread) {
            this.responseThread = responseThread;
            return this;
        }

        public void execute() {
            RequestArgument[] requestArguments = new RequestArgument[this.requestArguments.size()];
            new Http(listener, responseThread, RequestType.PUT, this.requestArguments.toArray(requestArguments)).execute(url);
        }
    }

    /**
     * Same builder flow as Post. The collected fields are sent as a form body on the DELETE
     * request.
     */
    public static class Delete {
        private String url;
        private ArrayList<RequestArgument> requestArguments;
        private Listener listener;
        private ResponseThread responseThread;

        private Delete(String url) {
            responseThread = ResponseThread.UI;
            this.url = url;
            requestArguments = new ArrayList<>();
        }

        public Delete add(String parameter, String value) {
            requestArguments.add(new RequestArgument(parameter, value));
            return this;
        }

        public Delete listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Delete responseThread(ResponseThread responseThread) {
            this.responseThread = responseThread;
            return this;
        }

        public void execute() {
            RequestArgument[] requestArguments = new RequestArgument[this.requestArguments.size()];
            new Http(listener, responseThread, RequestType.DELETE, this.requestArguments.toArray(requestArguments)).execute(url);
        }
    }

    public enum RequestType {
        GET,
        POST,
        DELETE,
        PUT
    }
}
