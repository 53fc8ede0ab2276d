/*
 * Holds named layout identifiers as non-final public static fields of an abstract class, listed in
 * ascending order. Each name ends in the hexadecimal form of its value: 0x7f0d0023 is 2131558400 +
 * 35 = 2131558435. Since the fields are not compile-time constants, they cannot be switch case
 * labels, and any code may reassign them.
 */
package app.res;

public abstract class LayoutIds {

    public static int layout_7f0d0023 = 2131558435;

    public static int layout_7f0d002f = 2131558447;

    public static int layout_7f0d0030 = 2131558448;

    public static int layout_7f0d0031 = 2131558449;

    public static int layout_7f0d0046 = 2131558470;

    public static int layout_7f0d0047 = 2131558471;

    public static int layout_7f0d004e = 2131558478;

    public static int layout_7f0d004f = 2131558479;

    /**
     * Suffixes 4e to 50 run consecutively, 2131558478 to 2131558480. Suffix 51 has no field, and
     * the list resumes at 52.
     */
    public static int layout_7f0d0050 = 2131558480;

    public static int layout_7f0d0052 = 2131558482;

    public static int layout_7f0d0053 = 2131558483;

    public static int layout_7f0d0054 = 2131558484;

    public static int layout_7f0d0065 = 2131558501;

    public static int layout_7f0d0066 = 2131558502;

    public static int layout_7f0d0067 = 2131558503;

    public static int layout_7f0d0069 = 2131558505;

    public static int layout_7f0d006b = 2131558507;

    public static int layout_7f0d006e = 2131558510;

    public static int layout_7f0d006f = 2131558511;

    public static int layout_7f0d0074 = 2131558516;

    public static int layout_7f0d0075 = 2131558517;
}
