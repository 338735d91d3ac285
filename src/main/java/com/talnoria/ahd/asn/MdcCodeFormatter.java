/*
 * Keeps two lookup tables between IEEE 11073-10101 reference ids and their 32-bit codes, filled
 * once by the static initializer through add. Each entry combines a partition and a code into one
 * long key. getCodeName and format use that key to find the name, and toLongValue and getCode
 * return it for a name. Lookups in either direction give null for anything not added, and no shown
 * method changes the maps after class loading.
 */
package com.talnoria.ahd.asn;

import java.util.HashMap;
import java.util.Map;

/**
 * IEEE 11073-10101 nomenclature: the reference id (MDC_...) of each code this application reports,
 * keyed by partition and code. A code that is not listed has no name (null).
 */
public final class MdcCodeFormatter {

    /**
     * Maps a combined code (partition in the upper 16 bits) to its reference id; getCodeName
     * builds the same key to read it.
     */
    private static final Map<Long, String> names = new HashMap<Long, String>();
    /**
     * The reverse of names, filled in the same add call so the two stay matched.
     */
    private static final Map<String, Long> codes = new HashMap<String, Long>();

    /**
     * The only writer of both maps; if the same combined code or the same name is added twice, the
     * later call replaces the earlier entry in that map.
     */
    private static void add(int partition, int code, String name) {
        // The partition is widened to long before the shift and the code is added below it, so
        // partition 2 and code 18948 give 131072 + 18948 = 150020. The code must stay under 65536,
        // as every listed one does, or it would carry into the partition bits.
        long full = ((long) partition << 16) + code;
        names.put(full, name);
        codes.put(name, full);
    }

    static {
        // partition 2, SCADA: measurements
        add(2, 16168, "MDC_ECG_TIME_PD_RR_GL");
        add(2, 16770, "MDC_ECG_HEART_RATE");
        add(2, 18458, "MDC_PULS_OXIM_PULS_RATE");
        add(2, 18474, "MDC_PULS_RATE_NON_INV");
        add(2, 18948, "MDC_PRESS_BLD_NONINV");
        add(2, 18949, "MDC_PRESS_BLD_NONINV_SYS");
        add(2, 18950, "MDC_PRESS_BLD_NONINV_DIA");
        add(2, 18951, "MDC_PRESS_BLD_NONINV_MEAN");
        add(2, 19292, "MDC_TEMP_BODY");
        add(2, 19384, "MDC_PULS_OXIM_SAT_O2");
        add(2, 19532, "MDC_PULS_OXIM_DEV_STATUS");
        add(2, 20490, "MDC_RESP_RATE");
        add(2, 29112, "MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD");
        add(2, 29116, "MDC_CONC_GLU_CAPILLARY_PLASMA");
        add(2, 29120, "MDC_CONC_GLU_VENOUS_WHOLEBLOOD");
        add(2, 29124, "MDC_CONC_GLU_VENOUS_PLASMA");
        add(2, 29128, "MDC_CONC_GLU_ARTERIAL_WHOLEBLOOD");
        add(2, 29132, "MDC_CONC_GLU_ARTERIAL_PLASMA");
        add(2, 29140, "MDC_CONC_GLU_ISF");
        add(2, 57664, "MDC_MASS_BODY_ACTUAL");
        add(2, 57668, "MDC_LEN_BODY_ACTUAL");
        add(2, 57676, "MDC_BODY_FAT");
        add(2, 57680, "MDC_RATIO_MASS_BODY_LEN_SQ");

        // partition 4, dimensions: units
        add(4, 512, "MDC_DIM_DIMLESS");
        add(4, 544, "MDC_DIM_PERCENT");
        add(4, 1297, "MDC_DIM_CENTI_M");
        add(4, 1344, "MDC_DIM_FOOT");
        add(4, 1376, "MDC_DIM_INCH");
        add(4, 1600, "MDC_DIM_X_L");
        add(4, 1618, "MDC_DIM_MILLI_L");
        add(4, 1728, "MDC_DIM_X_G");
        add(4, 1731, "MDC_DIM_KILO_G");
        add(4, 1746, "MDC_DIM_MILLI_G");
        add(4, 1760, "MDC_DIM_LB");
        add(4, 1952, "MDC_DIM_KG_PER_M_SQ");
        add(4, 2130, "MDC_DIM_MILLI_G_PER_DL");
        add(4, 2176, "MDC_DIM_SEC");
        add(4, 2195, "MDC_DIM_MICRO_SEC");
        add(4, 2208, "MDC_DIM_MIN");
        add(4, 2240, "MDC_DIM_HR");
        add(4, 2272, "MDC_DIM_DAY");
        add(4, 2368, "MDC_DIM_YR");
        add(4, 2720, "MDC_DIM_BEAT_PER_MIN");
        add(4, 2848, "MDC_DIM_X_L_PER_MIN");
        add(4, 3843, "MDC_DIM_KILO_PASCAL");
        add(4, 3872, "MDC_DIM_MMHG");
        add(4, 3968, "MDC_DIM_X_JOULES");
        add(4, 4288, "MDC_DIM_OHM");
        add(4, 4416, "MDC_DIM_FAHR");
        add(4, 4722, "MDC_DIM_MILLI_MOLE_PER_L");
        add(4, 5472, "MDC_DIM_INTL_UNIT");
        add(4, 6048, "MDC_DIM_DEGC");
        add(4, 6624, "MDC_DIM_RESP_PER_MIN");
        add(4, 6656, "MDC_DIM_STEP");
        add(4, 6848, "MDC_DIM_TICK");

        // partition 8, infrastructure: device specializations and time synchronization
        add(8, 4096, "MDC_DEV_SPEC_PROFILE_HYDRA");
        add(8, 4100, "MDC_DEV_SPEC_PROFILE_PULS_OXIM");
        add(8, 4102, "MDC_DEV_SPEC_PROFILE_MIN_ECG");
        add(8, 4103, "MDC_DEV_SPEC_PROFILE_BPM");
        add(8, 4104, "MDC_DEV_SPEC_PROFILE_TEMP");
        add(8, 4109, "MDC_DEV_SPEC_PROFILE_RESP_RATE");
        add(8, 4111, "MDC_DEV_SPEC_PROFILE_SCALE");
        add(8, 4113, "MDC_DEV_SPEC_PROFILE_GLUCOSE");
        add(8, 4114, "MDC_DEV_SPEC_PROFILE_COAG");
        add(8, 4115, "MDC_DEV_SPEC_PROFILE_INSULIN_PUMP");
        add(8, 4116, "MDC_DEV_SPEC_PROFILE_BCA");
        add(8, 4117, "MDC_DEV_SPEC_PROFILE_PEAK_FLOW");
        add(8, 4120, "MDC_DEV_SPEC_PROFILE_SABTE");
        add(8, 4121, "MDC_DEV_SPEC_PROFILE_CGM");
        add(8, 4137, "MDC_DEV_SPEC_PROFILE_HF_CARDIO");
        add(8, 4138, "MDC_DEV_SPEC_PROFILE_HF_STRENGTH");
        add(8, 4167, "MDC_DEV_SPEC_PROFILE_AI_ACTIVITY_HUB");
        add(8, 4168, "MDC_DEV_SPEC_PROFILE_AI_MED_MINDER");
        add(8, 7693, "MDC_MOC_VMS_MDS_AHD");
        add(8, 7936, "MDC_TIME_SYNC_NONE");
        add(8, 7937, "MDC_TIME_SYNC_NTPV3");
        add(8, 7938, "MDC_TIME_SYNC_NTPV4");
        add(8, 7939, "MDC_TIME_SYNC_SNTPV4");
        add(8, 7940, "MDC_TIME_SYNC_SNTPV4330");
        add(8, 7941, "MDC_TIME_SYNC_BTV1");
        add(8, 7942, "MDC_TIME_SYNC_RADIO");
        add(8, 7943, "MDC_TIME_SYNC_HL7_NCK");
        add(8, 7944, "MDC_TIME_SYNC_CDMA");
        add(8, 7945, "MDC_TIME_SYNC_GSM");
        add(8, 7946, "MDC_TIME_SYNC_EBWW");
        add(8, 7947, "MDC_TIME_SYNC_USB_SOF");

        // partition 129, health and fitness
        add(129, 103, "MDC_HF_DISTANCE");
        // Health and fitness codes are small, so partition 129 and code 103 give 8454144 + 103 =
        // 8454247.
        add(129, 110, "MDC_HF_SPEED");
        add(129, 111, "MDC_HF_CAD");
        add(129, 114, "MDC_HF_HR");
        add(129, 117, "MDC_HF_STRIDE");
        add(129, 119, "MDC_HF_ENERGY");
        add(129, 123, "MDC_HF_SESSION");
        add(129, 125, "MDC_HF_ACTIVITY_TIME");
        add(129, 126, "MDC_HF_AGE");
        add(129, 127, "MDC_HF_ACTIVITY_INTENSITY");
    }

    /**
     * Only static lookups, so no instances.
     */
    private MdcCodeFormatter() {
    }

    /**
     * The reference id of a code, for example partition 2 and code 18948 give
     * "MDC_PRESS_BLD_NONINV".
     */
    public static String getCodeName(AsnTypes.IntBase2 partition, AsnTypes.IntBase2 code) {
        // Builds the key exactly as add does; a partition and code pair that was never added
        // returns null.
        return names.get(((long) partition.value << 16) + code.value);
    }

    /**
     * Same result as getCodeName, including null for unlisted codes.
     */
    public static String format(AsnTypes.IntBase2 partition, AsnTypes.IntBase2 code) {
        return getCodeName(partition, code);
    }

    /**
     * The 32-bit code of a reference id: the partition in the upper 16 bits, the code below.
     */
    public static Long toLongValue(String name) {
        // A null name returns null without a lookup, and an unlisted name also gives null from the
        // map.
        return name == null ? null : codes.get(name);
    }

    /**
     * The code of a reference id within its partition.
     */
    public static Integer getCode(String name) {
        Long full = toLongValue(name);
        // Keeps the low 16 bits and drops the partition: MDC_DIM_DEGC is 262144 + 6048 = 268192,
        // which masks to 6048.
        return full == null ? null : Integer.valueOf((int) (full & 0xFFFF));
    }
}
