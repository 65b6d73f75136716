// Stand-in for the platform that loads the connector: the generated applications' request wrapper.
package ixtazo.hubedition.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class OSRequest extends HttpServletRequestWrapper {
    public OSRequest(HttpServletRequest request) {
        super(request);
    }

    /** Invalidates the request's session. */
    public void dispose() {
        HttpSession session = getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}
