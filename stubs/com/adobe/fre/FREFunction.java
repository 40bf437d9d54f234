// Stand-in for the AIR runtime that loads the extension: the part of its Java API that this
// project calls. On a phone the runtime brings the real com.adobe.fre.
package com.adobe.fre;

/**
 * A function that the app calls by the name under which getFunctions lists it.
 */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
