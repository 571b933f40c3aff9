/*
 * Chooses whether listener callbacks run on the main thread or the worker thread.
 */
package ayar.oktay.http;

public enum ResponseThread {
    UI,
    BACKGROUND
}
