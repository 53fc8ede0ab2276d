/*
 * Holds named string identifiers as public static fields that are not final, in an abstract class
 * that is never instantiated to read them. Each name ends in its value in hexadecimal, with values
 * rising from 0x7f130026 = 2131951616 + 38 = 2131951654. Keep the name and value matched when
 * changing either, and note that any code may reassign these fields at runtime.
 */
package app.res;

public abstract class StringIds {

    public static int string_7f130026 = 2131951654;

    public static int string_7f130054 = 2131951700;

    public static int string_7f130055 = 2131951701;

    public static int string_7f130056 = 2131951702;

    public static int string_7f130057 = 2131951703;

    public static int string_7f130064 = 2131951716;

    public static int string_7f1300ad = 2131951789;

    public static int string_7f1300c9 = 2131951817;

    public static int string_7f1300cb = 2131951819;

    public static int string_7f130142 = 2131951938;

    /**
     * 0x14d to 0x152 form a run of six consecutive values, 2131951949 to 2131951954.
     */
    public static int string_7f13014d = 2131951949;

    public static int string_7f13014e = 2131951950;

    public static int string_7f13014f = 2131951951;

    public static int string_7f130150 = 2131951952;

    public static int string_7f130151 = 2131951953;

    public static int string_7f130152 = 2131951954;

    public static int string_7f13015d = 2131951965;

    public static int string_7f13015e = 2131951966;

    public static int string_7f130163 = 2131951971;

    public static int string_7f130164 = 2131951972;

    public static int string_7f13016c = 2131951980;

    /**
     * 0x173 to 0x179 form a run of seven, 2131951987 to 2131951993. The next field skips to 0x188,
     * 2131952008.
     */
    public static int string_7f130173 = 2131951987;

    public static int string_7f130174 = 2131951988;

    public static int string_7f130175 = 2131951989;

    public static int string_7f130176 = 2131951990;

    public static int string_7f130177 = 2131951991;

    public static int string_7f130178 = 2131951992;

    public static int string_7f130179 = 2131951993;

    public static int string_7f130188 = 2131952008;

    public static int string_7f13019c = 2131952028;
}
