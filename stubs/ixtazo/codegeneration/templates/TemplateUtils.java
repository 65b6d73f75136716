// Stand-in for the platform that loads the connector: the code generator's template helper.
package ixtazo.codegeneration.templates;

public final class TemplateUtils {
    /** Replaces each pairs[2k] in the template by pairs[2k+1]. */
    public static StringBuilder replace(String template, String[] pairs) {
        String result = template;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            result = result.replace(pairs[i], pairs[i + 1]);
        }
        return new StringBuilder(result);
    }
}
