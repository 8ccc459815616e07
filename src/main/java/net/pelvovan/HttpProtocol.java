package net.pelvovan;

/**
 * The "http:" scheme for Connector: a plain-socket ConnectionProvider on port 80 by default.
 */
public class HttpProtocol extends ConnectionProvider {
}
