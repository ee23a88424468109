/*
 * Holds two fixed integer arrays, named as colour and shape attribute sets, with nothing else.
 */
package theme;

public abstract class ThemeAttrs {
    public static final int[] colorAttrs;
    public static final int[] shapeAttrs;

    static {
        colorAttrs = new int[]{2130969222, 2130969647};
        shapeAttrs = new int[]{16842931, 2130969233, 2130969234, 2130969235, 2130969284, 2130969294, 2130969295};
    }
}
