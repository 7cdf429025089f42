/*
 * Stand-in for the AIR runtime: the context through which the game calls an extension's functions.
 * The host hands it the game's activity with entregarActivity, and status events dispatched from
 * any thread are kept, in order, for the host to read back with eventos.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {

    private volatile Activity activity;
    private final List<String[]> eventos = new ArrayList<String[]>();

    public abstract Map<String, FREFunction> getFunctions();
    public abstract void dispose();

    public Activity getActivity() { return activity; }

    public void dispatchStatusEventAsync(String codigo, String nivel) {
        synchronized (eventos) { eventos.add(new String[]{ codigo, nivel }); }
    }

    // Parte do anfitrião: entrega a activity do jogo e lê de volta os eventos { codigo, nivel }.
    public void entregarActivity(Activity a) { activity = a; }

    public List<String[]> eventos() {
        synchronized (eventos) { return new ArrayList<String[]>(eventos); }
    }
}
