/*
 * Six named color identifiers in ascending order, each named by its value in hexadecimal, such as
 * 0x7f060053 = 2131099731.
 */
package app.res;

public abstract class ColorIds {

    public static int color_7f060053 = 2131099731;

    public static int color_7f060374 = 2131100532;

    public static int color_7f06038d = 2131100557;

    public static int color_7f0603a8 = 2131100584;

    public static int color_7f0603a9 = 2131100585;

    public static int color_7f0603ac = 2131100588;
}
