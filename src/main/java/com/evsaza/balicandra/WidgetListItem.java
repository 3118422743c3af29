package com.evsaza.balicandra;

import org.json.JSONObject;

/**
 * Holds one widget row: its text, a content type, an int colour passed to setTextColor and a font
 * size in sp.
 */
public class WidgetListItem {
    public String header;
    public String contentType;
    public int textColor;
    public int fontSize;

    WidgetListItem(String header, String contentType, int textColor, int fontSize) {
        this.header = header;
        this.contentType = contentType;
        this.textColor = textColor;
        this.fontSize = fontSize;
    }

    /**
     * Returns null if any of the four keys is missing or cannot be read as the needed type, so
     * callers must handle null.
     */
    static public WidgetListItem fromJSONObject(JSONObject obj) {
        try {
            String header = obj.getString("header");
            String contentType = obj.getString("contentType");
            int textColor = obj.getInt("textColor");
            int fontSize = obj.getInt("fontSize");
            return new WidgetListItem(header, contentType, textColor, fontSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
