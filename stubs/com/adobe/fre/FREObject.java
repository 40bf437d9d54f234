// Stand-in for the AIR runtime that loads the extension: the part of its Java API that this
// project calls. On a phone the runtime brings the real com.adobe.fre.
package com.adobe.fre;

/**
 * An ActionScript value handed to a function. Reading it as the other kind throws, as the
 * runtime's type mismatch does.
 */
public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(Object value) {
        return new FREObject(value);
    }

    public String getAsString() {
        if (!(value instanceof String)) {
            throw new IllegalStateException("type mismatch: " + value + " is not a String");
        }
        return (String) value;
    }

    public boolean getAsBool() {
        if (!(value instanceof Boolean)) {
            throw new IllegalStateException("type mismatch: " + value + " is not a Boolean");
        }
        return (Boolean) value;
    }
}
