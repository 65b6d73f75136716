// Stand-in for the platform that loads the connector: the generated applications' per-request context.
package ixtazo.hubedition.http;

import javax.servlet.http.HttpServletRequest;

public class HttpContext {
    private final HttpServletRequest request;

    public HttpContext(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
