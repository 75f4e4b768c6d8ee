package com.lanmetra.thechurchapp.s_6G7TV3;

/** Data-binding variable ids of the app's layouts (normally generated with the bindings). */
public class BR {
    public static final int playerController = 7;
}
