package resources;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text with placeholders such as ${LOG}, each replaced by all that was appended to its key.
 */
public class Template {

    private final String content;
    private final Map<String, StringBuilder> values;

    private Template(String content) {
        this.content = content;
        this.values = new LinkedHashMap<>();
    }

    public static Template build(String content) {
        return new Template(content);
    }

    public void append(String key, String value) {
        values.computeIfAbsent(key, k -> new StringBuilder()).append(value);
    }

    public String getContent() {
        String result = content;
        for (Map.Entry<String, StringBuilder> entry : values.entrySet()) {
            result = result.replace("${" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

}
