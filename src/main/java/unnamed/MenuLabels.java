/*
 * Defines sixteen menu labels and, index for index, the byte codes that go with each label.
 */
package unnamed;

public interface MenuLabels
{
    /**
     * Label 0 is null rather than an empty string, and its code entry is null as well.
     */
    public static final String emptyText = null;
    public static final byte[] seedCodes = { 0, 1 };
    /**
     * Each code array continues the numbering from the last element of the array before it, so the
     * arrays hold 0–1, 2–3, 4–5 and so on without gaps; changing one array shifts every later one.
     */
    public static final byte[] codesOne = { (byte)(MenuLabels.seedCodes[1] + 1), (byte)(MenuLabels.seedCodes[1] + 2) };
    public static final byte[] codesTwo = { (byte)(MenuLabels.codesOne[1] + 1), (byte)(MenuLabels.codesOne[1] + 2) };
    public static final byte[] codesThree = { (byte)(MenuLabels.codesTwo[1] + 1), (byte)(MenuLabels.codesTwo[1] + 2) };
    public static final byte[] codesFour = { (byte)(MenuLabels.codesThree[1] + 1), (byte)(MenuLabels.codesThree[1] + 2) };
    public static final byte[] codesFive = { (byte)(MenuLabels.codesFour[1] + 1), (byte)(MenuLabels.codesFour[1] + 2) };
    /**
     * codesSix and codesTen take three codes, so the array after each starts from its third
     * element: codesSix is 12–14 and codesSeven begins at 15.
     */
    public static final byte[] codesSix = { (byte)(MenuLabels.codesFive[1] + 1), (byte)(MenuLabels.codesFive[1] + 2), (byte)(MenuLabels.codesFive[1] + 3) };
    public static final byte[] codesSeven = { (byte)(MenuLabels.codesSix[2] + 1), (byte)(MenuLabels.codesSix[2] + 2) };
    public static final byte[] codesEight = { (byte)(MenuLabels.codesSeven[1] + 1), (byte)(MenuLabels.codesSeven[1] + 2) };
    public static final byte[] codesNine = { (byte)(MenuLabels.codesEight[1] + 1), (byte)(MenuLabels.codesEight[1] + 2) };
    public static final byte[] codesTen = { (byte)(MenuLabels.codesNine[1] + 1), (byte)(MenuLabels.codesNine[1] + 2), (byte)(MenuLabels.codesNine[1] + 3) };
    public static final byte[] codesEleven = { (byte)(MenuLabels.codesTen[2] + 1), (byte)(MenuLabels.codesTen[2] + 2) };
    public static final byte[] codesTwelve = { (byte)(MenuLabels.codesEleven[1] + 1), (byte)(MenuLabels.codesEleven[1] + 2) };
    public static final byte[] codesThirteen = { (byte)(MenuLabels.codesTwelve[1] + 1), (byte)(MenuLabels.codesTwelve[1] + 2) };
    public static final String[] labels = { emptyText, "", "返回", "", "设定", "选单", "", "提示", "社区", "转换", "退出", "解除", "继续", "选择", "变更", "翌日" };
    /**
     * labelCodes lines up with labels: entries 0 and 1 are null, label 2 uses seedCodes, and
     * labels 3 to 15 use codesOne to codesThirteen in order.
     */
    public static final byte[][] labelCodes = { null, null, MenuLabels.seedCodes, MenuLabels.codesOne, MenuLabels.codesTwo, MenuLabels.codesThree, MenuLabels.codesFour, MenuLabels.codesFive, MenuLabels.codesSix, MenuLabels.codesSeven, MenuLabels.codesEight, MenuLabels.codesNine, MenuLabels.codesTen, MenuLabels.codesEleven, MenuLabels.codesTwelve, MenuLabels.codesThirteen };
}
