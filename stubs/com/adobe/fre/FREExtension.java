/*
 * Stand-in for the AIR runtime: the interface that an Android extension's initializer implements.
 * The runtime creates the class named in extension.xml, calls initialize, asks it for contexts and
 * calls dispose when the extension is unloaded.
 */
package com.adobe.fre;

public interface FREExtension {
    void initialize();
    FREContext createContext(String tipo);
    void dispose();
}
