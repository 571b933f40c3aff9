/*
 * Runs one HTTP request as an AsyncTask and reports to a Listener. preRequest fires before the
 * background work. When the task ends with UI delivery, a null result means failure (passing the
 * stored exception e) and any non-null result means success. Subclasses do the request and set e.
 */
package ayar.oktay.http;

import android.os.AsyncTask;

public abstract class BaseHttpRequest<E> extends AsyncTask<String, Void, E> {
    private String url;

    protected Listener<E> listener;
    protected Exception e;
    protected ResponseThread responseThread;

    public interface Listener<E> {
        void onSuccess(String url, E response);

        void onFailure(String url, Exception e);

        void preRequest(String url);
    }

    public BaseHttpRequest(Listener<E> listener, ResponseThread responseThread) {
        this.listener = listener;
        this.responseThread = responseThread;
    }

    public void setListener(Listener<E> listener) {
        this.listener = listener;
    }

    /**
     * The url is stored before starting so that onPreExecute and onPostExecute, which receive no
     * url themselves, can pass it to the listener.
     */
    public void execute(String url) {
        this.url = url;
        execute(new String[]{url});
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null)
            listener.preRequest(url);
    }

    @Override
    protected void onPostExecute(E result) {
        if (listener != null && responseThread == ResponseThread.UI) {
            if (result == null)
                listener.onFailure(url, e);
            else
                listener.onSuccess(url, result);
        }
    }
}
