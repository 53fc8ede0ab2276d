/*
 * Holds named style identifiers as non-final public static fields of an abstract class, listed in
 * ascending order. Each name ends in the hexadecimal form of its value: 0x7f14016f is 2132017152 +
 * 367 = 2132017519. The fields are not constants, so any code may reassign them and none can be a
 * switch case label.
 */
package app.res;

public abstract class StyleIds {

    public static int style_7f14016f = 2132017519;

    public static int style_7f1401bf = 2132017599;

    public static int style_7f140229 = 2132017705;

    public static int style_7f140270 = 2132017776;

    public static int style_7f140276 = 2132017782;

    public static int style_7f1402af = 2132017839;

    public static int style_7f1402b5 = 2132017845;

    public static int style_7f1402bd = 2132017853;

    public static int style_7f1402bf = 2132017855;

    public static int style_7f1402c3 = 2132017859;

    public static int style_7f1402c5 = 2132017861;

    /**
     * The list jumps from 0x2cb to 0x3cb here, 256 values apart: 2132017867 versus 2132018123.
     */
    public static int style_7f1402cb = 2132017867;

    /**
     * 0x3cb to 0x3ce form a run of four consecutive values, 2132018123 to 2132018126.
     */
    public static int style_7f1403cb = 2132018123;

    public static int style_7f1403cc = 2132018124;

    public static int style_7f1403cd = 2132018125;

    public static int style_7f1403ce = 2132018126;

    public static int style_7f1403d4 = 2132018132;

    public static int style_7f1403d5 = 2132018133;

    public static int style_7f140447 = 2132018247;

    public static int style_7f14047c = 2132018300;

    public static int style_7f1404aa = 2132018346;

    public static int style_7f1404ab = 2132018347;

    public static int style_7f1404b3 = 2132018355;

    public static int style_7f1404c1 = 2132018369;

    public static int style_7f1404cb = 2132018379;

    public static int style_7f1404cc = 2132018380;

    public static int style_7f1404cf = 2132018383;

    public static int style_7f1404d3 = 2132018387;

    public static int style_7f1404d4 = 2132018388;

    public static int style_7f1404ec = 2132018412;

    public static int style_7f14050f = 2132018447;

    /**
     * This is the largest value: 0x517 = 1303 above 2132017152 gives 2132018455.
     */
    public static int style_7f140517 = 2132018455;
}
