// Stand-in for the Google Mobile Ads (AdMob) SDK's LoadAdError: the code and message of a failed load.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The answer the stand-ins give to every request: code 3, "No fill". */
    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError(" + code + ", " + message + ")";
    }
}
