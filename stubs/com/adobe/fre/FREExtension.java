// Stand-in for the AIR runtime that loads the extension: the part of its Java API that this
// project calls. On a phone the runtime brings the real com.adobe.fre.
package com.adobe.fre;

/**
 * The extension's initializer: the runtime calls initialize, asks it for contexts, then disposes it.
 */
public interface FREExtension {
    void initialize();

    FREContext createContext(String type);

    void dispose();
}
