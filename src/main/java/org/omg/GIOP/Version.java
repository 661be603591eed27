/*
 * GIOP protocol version as two raw octets, major and minor.
 */
package org.omg.GIOP;

public final class Version
{
    public Version(byte major, byte minor)
    {
        this.major = major;
        this.minor = minor;
    }

    public byte major;
    public byte minor;
}
