/*
 * Holds one fixed resource identifier as a compile-time int constant.
 */
package app.res;

public final class ResIds {

    public static final int LOGO_RES_ID = 0x7f1002b4;
}
