package com.b.a.a.a;

/**
 * Stand-in (see d): one fetched feed; a() gives its channel.
 */
public class b_2 {

    private final a_2 channel;

    b_2(a_2 channel) {
        this.channel = channel;
    }

    public a_2 a() {
        return channel;
    }
}
