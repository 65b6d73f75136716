// Stand-in for the platform that loads the connector: parsing without exceptions.
package ixtazo.hubedition.util;

public final class TryParseUtils {
    /** True, with the value set, when text is an int; false for null or anything else. */
    public static boolean intTryParse(String text, RefParmHolderInteger holder) {
        try {
            holder.setVal(Integer.parseInt(text));
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
}
