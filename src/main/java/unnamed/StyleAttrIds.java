/*
 * Holds five constant int arrays for other code to read; the abstract class has nothing else, and
 * 16843173 appears in both shapeAttrs and labelAttrs.
 */
package unnamed;

public abstract class StyleAttrIds {
    public static final int[] shapeAttrs = {16843173, 16843551, 16844359, 2130968625, 2130969355};
    public static final int[] trackAttrs = {2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224,
            2130969225};
    public static final int[] buttonAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969216, 2130969226, 2130969227,
            2130969228, 2130970214};
    public static final int[] textAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051};
    public static final int[] labelAttrs = {16843173, 16844052};
}
