/*
 * Three named integer identifiers; each name is its value in hexadecimal, such as 0x7f0b002d =
 * 2131427373.
 */
package app.res;

public abstract class IntegerIds {

    public static int integer_7f0b0002 = 2131427330;

    public static int integer_7f0b002d = 2131427373;

    public static int integer_7f0b0039 = 2131427385;
}
