/*
 * Holds one page's name and its HTML. Both values are set only in the constructor and are never
 * changed afterwards, because no method here writes them.
 */
package com.zalvinor.android.model;

/**
 * A page shown by PageActivity: its name (navigation, before, after) and its HTML content.
 */
public class Page {

    private String name;
    private String content;

    public Page(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

}
