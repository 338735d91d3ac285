/*
 * Static lookups, each a switch that turns a small input number into a fixed code. Any value a
 * switch doesn't list falls back to that method's default code, so no input throws. The methods
 * share no state and can be called in any order.
 */
package com.talnoria.ahd.observation;

// Maps small enumerated values to numeric nomenclature codes.
public class MdcCodeTable {

    /**
     * Inputs 1 to 6 give codes rising by 4 from 29112, 7 and 8 give 29292 and 29296, and 9 and 10
     * give 29140 and 29144. Zero, negatives and values above 10 give 28948.
     */
    public static Integer toTypeCode(int i) {
        Integer i2;

        switch (i) {
            case 1:
                i2 = 29112;
                break;
            case 2:
                i2 = 29116;
                break;
            case 3:
                i2 = 29120;
                break;
            case 4:
                i2 = 29124;
                break;
            case 5:
                i2 = 29128;
                break;
            case 6:
                i2 = 29132;
                break;
            case 7:
                i2 = 29292;
                break;
            case 8:
                i2 = 29296;
                break;
            case 9:
                i2 = 29140;
                break;
            case 10:
                i2 = 29144;
                break;
            default:
                i2 = 28948;
                break;
        }

        return i2;
    }

    /**
     * The starting value equals the case-15 value. So 15, 0 and every input outside 1 to 4 return
     * 29236, while toUnitCode(2), for example, gives 29244.
     */
    public static Integer toUnitCode(int i) {
        Integer i2 = 29236;

        switch (i) {
            case 15:
                i2 = 29236;
                break;
            case 1:
                i2 = 29240;
                break;
            case 2:
                i2 = 29244;
                break;
            case 3:
                i2 = 29248;
                break;
            case 4:
                i2 = 29252;
                break;
        }
        return i2;
    }

    /**
     * Inputs 1 to 7 step by 4 from 29160, so toSiteCode(3) is 29168. Any other input, 0 included,
     * keeps the initial 29156.
     */
    public static Integer toSiteCode(int i) {
        Integer i2 = 29156;

        switch (i) {
            case 1:
                i2 = 29160;
                break;
            case 2:
                i2 = 29164;
                break;
            case 3:
                i2 = 29168;
                break;
            case 4:
                i2 = 29172;
                break;
            case 5:
                i2 = 29176;
                break;
            case 6:
                i2 = 29180;
                break;
            case 7:
                i2 = 29184;
                break;
        }
        return i2;
    }

    /**
     * Inputs 1 to 4 step by 4 from 29260, and 5 gives 29261, one above the code for 1. Every other
     * input keeps 29256.
     */
    public static Integer toMethodCode(int i) {
        Integer i2 = 29256;

        switch (i) {
            case 1:
                i2 = 29260;
                break;
            case 2:
                i2 = 29264;
                break;
            case 3:
                i2 = 29268;
                break;
            case 4:
                i2 = 29272;
                break;
            case 5:
                i2 = 29261;
                break;
        }
        return i2;
    }

    /**
     * Only 1 to 3 are listed, giving 29280, 29284 and 29288; every other input keeps 29276.
     */
    public static Integer toStatusCode(int i) {
        Integer i2 = 29276;

        switch (i) {
            case 1:
                i2 = 29280;
                break;
            case 2:
                i2 = 29284;
                break;
            case 3:
                i2 = 29288;
                break;
        }
        return i2;
    }

    /**
     * Inputs 1 to 5 run from 29216 to 29232 in steps of 4. Others, such as 0 or 6, keep 29212.
     */
    public static Integer toRateCode(int i) {
        Integer i2 = 29212;

        switch (i) {
            case 1:
                i2 = 29216;
                break;
            case 2:
                i2 = 29220;
                break;
            case 3:
                i2 = 29224;
                break;
            case 4:
                i2 = 29228;
                break;
            case 5:
                i2 = 29232;
                break;
        }
        return i2;
    }

    /**
     * Inputs 1 to 5 run from 29192 to 29208 in steps of 4. Others keep 29188.
     */
    public static Integer toLeadCode(int i) {
        Integer i2 = 29188;

        switch (i) {
            case 1:
                i2 = 29192;
                break;
            case 2:
                i2 = 29196;
                break;
            case 3:
                i2 = 29200;
                break;
            case 4:
                i2 = 29204;
                break;
            case 5:
                i2 = 29208;
                break;
        }
        return i2;
    }

    /**
     * Returns a primitive int, unlike the other lookups. The listed inputs are 1 and 3 to 9, so 2,
     * 0 and anything above 9 give 19292, and input 5 yields a negative value.
     */
    public static int toFlagCode(int i) {
        int i2;
        switch (i) {

            case 5:
                i2 = -12616;
                break;

            case 6:
                i2 = 57352;
                break;

            case 7:
                i2 = 57348;
                break;

            case 8:
                i2 = 57376;
                break;

            case 9:
                i2 = 19320;
                break;

            case 3:
                i2 = 57356;
                break;

            case 4:
                i2 = 57360;
                break;

            case 1:
                i2 = 57380;
                break;

            default:
                i2 = 19292;
                break;
        }
        return i2;
    }
}
