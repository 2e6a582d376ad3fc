/*
 * One statistics entry with a type, a date and a body, all kept as plain strings; nothing here
 * parses the date or the body.
 */
package eu.bratavex.scholexplorer.api.model;

public class ScholixStatsModel {

    private String type;

    private String date;

    private String body;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
