// Stand-in for the platform that loads the connector: a holder for an int set by a callee.
package ixtazo.hubedition.util;

public class RefParmHolderInteger extends RefParmHolder {
}
