// Stand-in for the platform that loads the connector: a holder for a value set by a callee.
package ixtazo.hubedition.util;

public class RefParmHolder {
    private Object val;

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }
}
