/*
 * Stand-in for the AIR runtime: a value passed between the game and the extension. It holds a
 * String or an int, and asking for the other type throws, as the runtime does.
 */
package com.adobe.fre;

public class FREObject {

    private final Object valor;

    private FREObject(Object valor) { this.valor = valor; }

    public static FREObject newObject(String valor) { return new FREObject(valor); }
    public static FREObject newObject(int valor) { return new FREObject(Integer.valueOf(valor)); }

    public String getAsString() {
        if (!(valor instanceof String)) throw new IllegalStateException("tipo: nao e String: " + valor);
        return (String) valor;
    }

    public int getAsInt() {
        if (!(valor instanceof Integer)) throw new IllegalStateException("tipo: nao e int: " + valor);
        return (Integer) valor;
    }
}
