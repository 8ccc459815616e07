/*
 * Holds a gateway endpoint and an encoded public key as mutable public static strings, so any
 * caller can read or replace them at runtime.
 */
package app.config;

public final class AppConfig {

    public static String gatewayUrl = "http://mobilegw.alipay.com/mgw.htm";

    public static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDENksAVqDoz5SMCZq0bsZwE+I3NjrA" +
            "NyTTwUVSf1+ec1PfPB4tiocEpYJFCYju9MIbawR8ivECbUWjpffZq5QllJg+19CB7V5r" +
            "YGcEnb/M7CS3lFF2sNcRFJUtXUUAqyR3/l7PmpxTwObZ4DLG258dhE2vFlVGXjnuLs+F" +
            "I2hg4QIDAQAB";
}
