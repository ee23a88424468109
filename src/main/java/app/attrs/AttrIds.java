/*
 * Holds fixed tables of attribute ids, one public static int array per group, for other code to
 * read. The class is abstract and has only static members, so it cannot be instantiated. Each
 * array is in ascending numeric order. Some ids appear in more than one array: chipAttrs and
 * layoutAttrs share two values, and switchAttrs and layoutAttrs share one.
 */
package app.attrs;

public abstract class AttrIds
{
    public static final int[] headerAttrs = new int[]{
            16843173, 16843551, 16844359, 2130968627, 2130969223};
    public static final int[] chipAttrs = new int[]{
            2130969103,
            2130969104,
            2130969105,
            2130969106,
            2130969107,
            2130969108,
            2130969109,
            2130969110,
                };
    public static final int[] switchAttrs = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969101,
            2130969111,
            2130969112,
            2130969113,
            2130969851
    };
    public static final int[] layoutAttrs = new int[]{
            2130969109,
            2130969110,
            2130969112
    };
    public static final int[] textAttrs = new int[]
            {
                    16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
                    16843265, 16843275, 16844048, 16844049, 16844050, 16844051
            };
    public static final int[] titleAttrs = new int[]
        {
                16843173, 16844052
        };
}
