/*
 * One form field, a name and a value, placed into the request body.
 */
package ayar.oktay.http;

public class RequestArgument {
    public String parameter;
    public String value;

    public RequestArgument(String parameter, String value) {
        this.parameter = parameter;
        this.value = value;
    }
}
