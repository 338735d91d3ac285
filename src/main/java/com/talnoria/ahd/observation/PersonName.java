/*
 * Holds escaped name components and a name type. encode joins them with carets in the order
 * family, given, middle, suffix, prefix, degree, then a one-letter type code. The no-argument
 * constructor leaves every part empty and marks the name Unknown; the six-argument one keeps the
 * Legal default.
 */
package com.talnoria.ahd.observation;

public class PersonName {
    private String encoded;

    private NameType nameType = NameType.Legal;

    public enum NameType {
        Legal, Unknown;

        /**
         * Unknown maps to "U"; Legal, or any other constant, falls to "L".
         */
        public static String toCode(NameType type) {
            String s;
            switch (type) {
                case Unknown:
                    s = "U";
                    break;
                default:
                    s = "L";
                    break;
            }
            return s;
        }
    }

    private String givenName = "";
    private String familyName = "";
    private String middleName = "";
    private String suffix = "";
    private String prefix = "";
    private String degree = "";

    /**
     * With every part empty, encode yields six carets followed by "U".
     */
    public PersonName() {
        nameType = NameType.Unknown;
    }

    /**
     * Arguments come in the order given, family, middle, prefix, suffix, degree, but encode writes
     * suffix before prefix. For example, ("Ann", "Lee", "", "Dr", "Jr", "") encodes as
     * "Lee^Ann^^Jr^Dr^^L" when escaping leaves the text unchanged.
     */
    public PersonName(String str, String str2, String str3, String str4, String str5, String str6) {
        assignParts(str, str2, str3, str4, str5, str6);
    }

    private void assignParts(String str, String str2, String str3, String str4, String str5, String str6) {
        this.suffix = ObxSegment.escapeText(str5);
        this.prefix = ObxSegment.escapeText(str4);
        this.familyName = ObxSegment.escapeText(str2);
        this.givenName = ObxSegment.escapeText(str);
        this.middleName = ObxSegment.escapeText(str3);
        this.degree = ObxSegment.escapeText(str6);
    }

    /**
     * The null replacements are written back into the fields, so later calls see the same values.
     */
    public String encode() {
        this.givenName = this.givenName == null ? "" : this.givenName;
        this.middleName = this.middleName == null ? "" : this.middleName;
        this.suffix = this.suffix == null ? "" : this.suffix;
        this.prefix = this.prefix == null ? "" : this.prefix;
        this.degree = this.degree == null ? "" : this.degree;
        this.encoded = this.familyName + "^" + this.givenName + "^" + this.middleName + "^" + this.suffix + "^" + this.prefix + "^" + this.degree + "^" + NameType.toCode(this.nameType);
        // strip trailing separators
        int length = this.encoded.length() - 1;
        while (length > 0) {
            if (!this.encoded.endsWith("^")) {
                break;
            }
            this.encoded = this.encoded.substring(0, length);
            length--;
        }
        return this.encoded;
    }
}
