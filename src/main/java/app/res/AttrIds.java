/*
 * Holds named integer identifiers as public static fields of an abstract class, so other code
 * reads them as AttrIds.attr_... without any instance. Each field name ends in the hexadecimal
 * form of its own value, and the fields run in ascending order of value, so a changed value needs
 * a matching rename to keep the two in step. The fields are not final: any code may reassign one,
 * and readers see whatever value it holds at that moment. Because they are not compile-time
 * constants, none of them can serve as a switch case label.
 */
package app.res;

public abstract class AttrIds {

    /**
     * 0x7f040041 is 0x7f040000 plus 0x41, that is 2130968576 + 65 = 2130968641. Every field here
     * shares the 0x7f04 prefix and differs only in its low part.
     */
    public static int attr_7f040041 = 2130968641;

    public static int attr_7f04006b = 2130968683;

    public static int attr_7f040091 = 2130968721;

    public static int attr_7f040094 = 2130968724;

    public static int attr_7f0400ea = 2130968810;

    /**
     * 2130968844 to 2130968847 (suffixes 10c to 10f) form a consecutive run. The next field then
     * jumps to 11c, 2130968860, because only these identifiers are listed, not the whole range.
     */
    public static int attr_7f04010c = 2130968844;

    public static int attr_7f04010d = 2130968845;

    public static int attr_7f04010e = 2130968846;

    public static int attr_7f04010f = 2130968847;

    public static int attr_7f04011c = 2130968860;

    public static int attr_7f04011d = 2130968861;

    public static int attr_7f040121 = 2130968865;

    public static int attr_7f040122 = 2130968866;

    public static int attr_7f040123 = 2130968867;

    public static int attr_7f040124 = 2130968868;

    public static int attr_7f040125 = 2130968869;

    public static int attr_7f040126 = 2130968870;

    /**
     * Suffix 127 is absent, so 2130968871 has no field here: the run 121 to 126 stops, and it
     * resumes at 128.
     */
    public static int attr_7f040128 = 2130968872;

    public static int attr_7f040129 = 2130968873;

    public static int attr_7f04012a = 2130968874;

    public static int attr_7f04012b = 2130968875;

    public static int attr_7f04012c = 2130968876;

    public static int attr_7f04012d = 2130968877;

    public static int attr_7f04012e = 2130968878;

    public static int attr_7f04012f = 2130968879;

    public static int attr_7f040130 = 2130968880;

    public static int attr_7f040131 = 2130968881;

    public static int attr_7f040132 = 2130968882;

    public static int attr_7f040133 = 2130968883;

    public static int attr_7f040134 = 2130968884;

    public static int attr_7f040136 = 2130968886;

    public static int attr_7f040138 = 2130968888;

    public static int attr_7f040139 = 2130968889;

    public static int attr_7f04013a = 2130968890;

    public static int attr_7f04013c = 2130968892;

    public static int attr_7f04013d = 2130968893;

    public static int attr_7f04013e = 2130968894;

    public static int attr_7f04013f = 2130968895;

    public static int attr_7f040140 = 2130968896;

    public static int attr_7f040142 = 2130968898;

    public static int attr_7f040143 = 2130968899;

    public static int attr_7f040144 = 2130968900;

    public static int attr_7f040145 = 2130968901;

    public static int attr_7f040146 = 2130968902;

    public static int attr_7f040147 = 2130968903;

    public static int attr_7f040148 = 2130968904;

    public static int attr_7f040149 = 2130968905;

    public static int attr_7f04014a = 2130968906;

    public static int attr_7f04014b = 2130968907;

    /**
     * Suffix 14c is skipped, so the list moves from 2130968907 straight to 2130968909.
     */
    public static int attr_7f04014d = 2130968909;

    public static int attr_7f04014e = 2130968910;

    public static int attr_7f04014f = 2130968911;

    public static int attr_7f040150 = 2130968912;

    /**
     * The gaps widen from here: 0x187 is 2130968967, and the next field jumps to 0x200,
     * 2130969088.
     */
    public static int attr_7f040187 = 2130968967;

    public static int attr_7f040200 = 2130969088;

    public static int attr_7f040201 = 2130969089;

    public static int attr_7f040202 = 2130969090;

    public static int attr_7f0402db = 2130969307;

    public static int attr_7f0402dc = 2130969308;

    public static int attr_7f0402ec = 2130969324;

    public static int attr_7f04037d = 2130969469;

    public static int attr_7f04037e = 2130969470;

    public static int attr_7f04038c = 2130969484;

    public static int attr_7f040394 = 2130969492;

    public static int attr_7f040397 = 2130969495;

    public static int attr_7f0403a1 = 2130969505;

    public static int attr_7f0403a8 = 2130969512;

    public static int attr_7f0403bf = 2130969535;

    public static int attr_7f0403cd = 2130969549;

    public static int attr_7f0403d1 = 2130969553;

    public static int attr_7f0403d3 = 2130969555;

    public static int attr_7f0403d5 = 2130969557;

    public static int attr_7f0403d6 = 2130969558;

    public static int attr_7f0403d7 = 2130969559;

    public static int attr_7f0403dc = 2130969564;

    public static int attr_7f0403dd = 2130969565;

    public static int attr_7f0403df = 2130969567;

    public static int attr_7f0403e0 = 2130969568;

    public static int attr_7f0403e3 = 2130969571;

    public static int attr_7f0403f3 = 2130969587;

    public static int attr_7f040404 = 2130969604;

    public static int attr_7f040493 = 2130969747;

    public static int attr_7f04049e = 2130969758;

    public static int attr_7f0404cd = 2130969805;

    public static int attr_7f0404f0 = 2130969840;

    public static int attr_7f0404f1 = 2130969841;

    public static int attr_7f0404f3 = 2130969843;

    public static int attr_7f0404f4 = 2130969844;

    public static int attr_7f0404f5 = 2130969845;

    public static int attr_7f0404f6 = 2130969846;

    public static int attr_7f04055f = 2130969951;

    public static int attr_7f040581 = 2130969985;

    /**
     * This is the largest value: 0x60b is 1547 above 2130968576, giving 2130970123.
     */
    public static int attr_7f04060b = 2130970123;
}
