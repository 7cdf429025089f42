/*
 * Stand-in for the AIR runtime: one function that a context hands the game, called with the
 * context and the game's arguments and answering with one value.
 */
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext contexto, FREObject[] argumentos);
}
