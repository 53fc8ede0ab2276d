/*
 * Ten named drawable identifiers in ascending order. Each name ends in its value in hexadecimal,
 * such as 0x7f0800bf = 2131230720 + 191 = 2131230911, and the fields are non-final, so they can be
 * reassigned.
 */
package app.res;

public abstract class DrawableIds {

    public static int drawable_7f0800bf = 2131230911;

    public static int drawable_7f08013e = 2131231038;

    public static int drawable_7f080140 = 2131231040;

    public static int drawable_7f080194 = 2131231124;

    public static int drawable_7f080195 = 2131231125;

    public static int drawable_7f080196 = 2131231126;

    public static int drawable_7f08019f = 2131231135;

    public static int drawable_7f0801a2 = 2131231138;

    public static int drawable_7f0801a8 = 2131231144;

    public static int drawable_7f0801b8 = 2131231160;
}
