/*
 * Chained inserts replace placeholders in a JavaScript template: strings go in quoted and escaped,
 * booleans as bare literals.
 */
package valmeMex.valmeMex.helpers;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Fills a script template's {0}, {1}, ... in the order the parameters are inserted.
 */
public class JsCallbackBuilder {

    private String js;

    private int nextIndex = 0;

    public JsCallbackBuilder(String js) {
        this.js = js;
    }

    public JsCallbackBuilder insertStringParameter(String value) {
        // escapeEcmaScript escapes quotes and backslashes, so the value it's becomes 'it\'s'.
        return insert("'" + StringEscapeUtils.escapeEcmaScript(value) + "'");
    }

    public JsCallbackBuilder insertBooleanParameter(boolean value) {
        return insert(String.valueOf(value));
    }

    private JsCallbackBuilder insert(String literal) {
        // replace changes every occurrence of the placeholder, and the counter advances even when
        // the placeholder is absent.
        js = js.replace("{" + nextIndex++ + "}", literal);
        return this;
    }

    @Override
    public String toString() {
        return js;
    }
}
