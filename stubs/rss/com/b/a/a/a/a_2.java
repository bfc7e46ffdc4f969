package com.b.a.a.a;

import java.util.List;

/**
 * Stand-in (see d): an RSS channel and its items.
 */
public class a_2 {

    /** One item of the channel: a() title, b() link, c() description. */
    public static class a_3 {
        private final String title;
        private final String link;
        private final String description;

        a_3(String title, String link, String description) {
            this.title = title;
            this.link = link;
            this.description = description;
        }

        public String a() {
            return title;
        }

        public String b() {
            return link;
        }

        public String c() {
            return description;
        }
    }

    private final List<a_3> items;

    a_2(List<a_3> items) {
        this.items = items;
    }

    /** The channel's items, in feed order. */
    public List<a_3> a() {
        return items;
    }
}
