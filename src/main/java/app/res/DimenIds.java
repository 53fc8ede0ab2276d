/*
 * Holds named dimension identifiers as public, non-final static fields of an abstract class, read
 * statically from other code. Each name ends in its own value in hexadecimal, from 0x7f070000 +
 * 0x61 = 2131165184 + 97 = 2131165281, and the fields are listed in ascending order. Because the
 * fields are not final, any code can reassign them, and none can act as a switch case label.
 */
package app.res;

public abstract class DimenIds {

    /**
     * 2131165281 to 2131165285 (suffixes 61 to 65) are consecutive, so the gap that follows begins
     * at 66, which has no field.
     */
    public static int dimen_7f070061 = 2131165281;

    public static int dimen_7f070062 = 2131165282;

    public static int dimen_7f070063 = 2131165283;

    public static int dimen_7f070064 = 2131165284;

    public static int dimen_7f070065 = 2131165285;

    public static int dimen_7f07006a = 2131165290;

    public static int dimen_7f07006b = 2131165291;

    public static int dimen_7f07006d = 2131165293;

    public static int dimen_7f07006f = 2131165295;

    public static int dimen_7f070072 = 2131165298;

    public static int dimen_7f07007c = 2131165308;

    public static int dimen_7f07008b = 2131165323;

    public static int dimen_7f07008c = 2131165324;

    public static int dimen_7f070092 = 2131165330;

    public static int dimen_7f0700d7 = 2131165399;

    public static int dimen_7f0700d8 = 2131165400;

    public static int dimen_7f0700db = 2131165403;

    public static int dimen_7f0700dc = 2131165404;

    public static int dimen_7f0700dd = 2131165405;

    public static int dimen_7f0700e0 = 2131165408;

    public static int dimen_7f0700e4 = 2131165412;

    public static int dimen_7f0700e6 = 2131165414;

    public static int dimen_7f070119 = 2131165465;

    public static int dimen_7f07011b = 2131165467;

    public static int dimen_7f07011d = 2131165469;

    public static int dimen_7f07011e = 2131165470;

    /**
     * 0x1ec = 492 above the base gives 2131165676. The list then jumps 182 to 0x2a2, 2131165858.
     */
    public static int dimen_7f0701ec = 2131165676;

    public static int dimen_7f0702a2 = 2131165858;

    public static int dimen_7f0702a9 = 2131165865;

    public static int dimen_7f0702ac = 2131165868;

    public static int dimen_7f070332 = 2131166002;

    public static int dimen_7f070333 = 2131166003;

    public static int dimen_7f070334 = 2131166004;

    public static int dimen_7f07033a = 2131166010;

    public static int dimen_7f07033d = 2131166013;

    /**
     * The longest run here: ten consecutive values from 0x342 to 0x34b, 2131166018 to 2131166027,
     * one field each.
     */
    public static int dimen_7f070342 = 2131166018;

    public static int dimen_7f070343 = 2131166019;

    public static int dimen_7f070344 = 2131166020;

    public static int dimen_7f070345 = 2131166021;

    public static int dimen_7f070346 = 2131166022;

    public static int dimen_7f070347 = 2131166023;

    public static int dimen_7f070348 = 2131166024;

    public static int dimen_7f070349 = 2131166025;

    public static int dimen_7f07034a = 2131166026;

    public static int dimen_7f07034b = 2131166027;

    public static int dimen_7f070350 = 2131166032;

    public static int dimen_7f070351 = 2131166033;

    public static int dimen_7f070357 = 2131166039;

    public static int dimen_7f070358 = 2131166040;

    public static int dimen_7f07035a = 2131166042;

    public static int dimen_7f070380 = 2131166080;

    public static int dimen_7f070381 = 2131166081;

    public static int dimen_7f070383 = 2131166083;

    public static int dimen_7f070387 = 2131166087;

    public static int dimen_7f070388 = 2131166088;

    public static int dimen_7f070389 = 2131166089;

    /**
     * 0x395 to 0x399 are five consecutive values, 2131166101 to 2131166105.
     */
    public static int dimen_7f070395 = 2131166101;

    public static int dimen_7f070396 = 2131166102;

    public static int dimen_7f070397 = 2131166103;

    public static int dimen_7f070398 = 2131166104;

    public static int dimen_7f070399 = 2131166105;

    public static int dimen_7f0703ae = 2131166126;

    public static int dimen_7f0703b0 = 2131166128;

    public static int dimen_7f0703cd = 2131166157;

    public static int dimen_7f0703ce = 2131166158;

    public static int dimen_7f0703cf = 2131166159;

    public static int dimen_7f0703ef = 2131166191;

    public static int dimen_7f0703fc = 2131166204;

    public static int dimen_7f070409 = 2131166217;

    public static int dimen_7f07040a = 2131166218;

    public static int dimen_7f07040b = 2131166219;

    /**
     * This is the largest value: 0x40c = 1036 above 2131165184 gives 2131166220.
     */
    public static int dimen_7f07040c = 2131166220;
}
