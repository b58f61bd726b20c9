/*
 * Holds one license token and the values needed to verify it: the token, its public key, the start
 * and end timestamps, and the trial and demo flags. LicenseChecker saves and loads these fields
 * through preferences. The one-argument constructor builds the demo default, which checkLicense
 * always treats as unlicensed.
 */
package com.BrariVia.LazyDroidServer;

final class LicenseToken
{
    final LicenseChecker owner;

    String token, key;

    long tokenTimeStampStart, tokenTimeStampEnd;

    boolean trial, demo;

    public LicenseToken(LicenseChecker owner)
    {
        this.owner = owner;

        token = "";
        key = "";

        tokenTimeStampStart = 0;
        tokenTimeStampEnd = 0;

        trial = false;
        demo = true;
    }

    public LicenseToken(LicenseChecker owner, String token, String key, long tokenTimeStampStart, long tokenTimeStampEnd, boolean trial, boolean demo)
    {
        this.owner = owner;

        this.token = token;
        this.key = key;

        this.tokenTimeStampStart = tokenTimeStampStart;
        this.tokenTimeStampEnd = tokenTimeStampEnd;

        this.trial = trial;
        this.demo = demo;
    }

    /**
     * The text lists every field except demo and owner.
     */
    @Override
    public final String toString()
    {
        return
                "Token: " + token + "\n" +
                        "Key: " + key + "\n" +
                        "TokenTimeStampStart: " + tokenTimeStampStart + "\n" +
                        "TokenTimeStampEnd: " + tokenTimeStampEnd + "\n" +
                        "Trial: " + trial
                ;
    }
}
