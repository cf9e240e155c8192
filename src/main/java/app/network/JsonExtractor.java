/*
 * Cuts leading text off a response so that it starts at the first '{'. For example, ok{"a":1}
 * gives {"a":1}, and text without '{' gives an empty string.
 */
package app.network;

public class JsonExtractor {

    private String json;

    public JsonExtractor(String json) {
        this.json = json;
    }

    public String extractJson() {
        if (json.contains("{")) {
            String[] parts = json.split("\\{", 2);
            try {
                return "{" +parts[parts.length - 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
