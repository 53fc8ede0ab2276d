/*
 * Holds named view identifiers as public static fields of an abstract class, read statically by
 * other code. Each name ends in the hexadecimal form of its value, such as 0x7f0a008d = 2131361792
 * + 141 = 2131361933, and the fields rise in value from top to bottom. The fields are not final,
 * so any code can reassign them, and they cannot serve as switch case labels.
 */
package app.res;

public abstract class ViewIds {

    public static int view_7f0a008d = 2131361933;

    public static int view_7f0a0098 = 2131361944;

    public static int view_7f0a009a = 2131361946;

    public static int view_7f0a00a4 = 2131361956;

    public static int view_7f0a00bf = 2131361983;

    public static int view_7f0a00c0 = 2131361984;

    /**
     * A wide gap here: 0x138 = 312 above the base gives 2131362104, 120 past the previous field's
     * value.
     */
    public static int view_7f0a0138 = 2131362104;

    public static int view_7f0a015a = 2131362138;

    public static int view_7f0a017b = 2131362171;

    public static int view_7f0a017c = 2131362172;

    public static int view_7f0a017d = 2131362173;

    public static int view_7f0a0180 = 2131362176;

    public static int view_7f0a0182 = 2131362178;

    public static int view_7f0a0183 = 2131362179;

    public static int view_7f0a0185 = 2131362181;

    public static int view_7f0a018c = 2131362188;

    public static int view_7f0a0194 = 2131362196;

    public static int view_7f0a0196 = 2131362198;

    public static int view_7f0a0197 = 2131362199;

    public static int view_7f0a0198 = 2131362200;

    public static int view_7f0a0199 = 2131362201;

    public static int view_7f0a019b = 2131362203;

    public static int view_7f0a019c = 2131362204;

    public static int view_7f0a019d = 2131362205;

    public static int view_7f0a019e = 2131362206;

    public static int view_7f0a019f = 2131362207;

    public static int view_7f0a01a2 = 2131362210;

    public static int view_7f0a01a9 = 2131362217;

    public static int view_7f0a01ab = 2131362219;

    public static int view_7f0a01af = 2131362223;

    public static int view_7f0a01b2 = 2131362226;

    /**
     * 0x1b2 to 0x1b9 form a run of eight consecutive values, 2131362226 to 2131362233. Suffix 1ba
     * has no field, and the list resumes at 1bb.
     */
    public static int view_7f0a01b3 = 2131362227;

    public static int view_7f0a01b4 = 2131362228;

    public static int view_7f0a01b5 = 2131362229;

    public static int view_7f0a01b6 = 2131362230;

    public static int view_7f0a01b7 = 2131362231;

    public static int view_7f0a01b8 = 2131362232;

    public static int view_7f0a01b9 = 2131362233;

    public static int view_7f0a01bb = 2131362235;

    public static int view_7f0a0226 = 2131362342;

    public static int view_7f0a0231 = 2131362353;

    public static int view_7f0a0232 = 2131362354;

    public static int view_7f0a026b = 2131362411;

    public static int view_7f0a026c = 2131362412;

    public static int view_7f0a026e = 2131362414;

    /**
     * 0x26e to 0x273 are six consecutive values, 2131362414 to 2131362419. Suffix 26d has no
     * field.
     */
    public static int view_7f0a026f = 2131362415;

    public static int view_7f0a0270 = 2131362416;

    public static int view_7f0a0271 = 2131362417;

    public static int view_7f0a0272 = 2131362418;

    public static int view_7f0a0273 = 2131362419;

    public static int view_7f0a028d = 2131362445;

    /**
     * This is the largest value: 0x296 = 662 above 2131361792 gives 2131362454.
     */
    public static int view_7f0a0296 = 2131362454;
}
