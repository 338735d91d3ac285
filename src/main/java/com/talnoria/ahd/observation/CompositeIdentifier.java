/*
 * Validates an identifier system and one to three value parts, then encodes them once through
 * ExtendedIdentifier into the public encoded string that toString returns. The system string
 * becomes ExtendedIdentifier's id, and the parts, joined by "&", become its authority.
 */
package com.talnoria.ahd.observation;

/**
 * <b>CompositeIdentifier CX</b>
 */
public class CompositeIdentifier {

    private String system = "";
    private String familyName = "";
    private String givenName = "";

    public String encoded = "";

    /**
     * A null or empty system, or null parts, throws. For each accepted length only the last part
     * is checked for emptiness. A parts array of any other length leaves encoded empty and throws
     * nothing.
     */
    public CompositeIdentifier(String system, String parts[]) {

        if (system != null && system.length() != 0 && parts != null) {
            this.system = system;
            if (parts.length == 1) {
                if (parts[0].isEmpty()) {
                    throw new IllegalArgumentException("invalid CX values");
                }
                // If escaping leaves the text unchanged, system "123" with parts {"X"} encodes as
                // "123^^^X^PI".
                this.encoded = new ExtendedIdentifier(system, parts[0]).encode();
            } else if (parts.length == 2) {
                if (parts[1].isEmpty()) {
                    throw new IllegalArgumentException("invalid CX values");
                }
                this.encoded = new ExtendedIdentifier(system, parts[0] + "&" + parts[1]).encode();
            } else if (parts.length == 3) {
                if (parts[2].isEmpty()) {
                    throw new IllegalArgumentException("invalid CX values");
                }
                CompositeKey compositeKey = new CompositeKey(parts[0], parts[1], parts[2]);
                compositeKey.setSeparator("&");
                this.encoded = new ExtendedIdentifier(system, compositeKey).encode();

                // Only the three-part form fills familyName and givenName, from parts[1] and
                // parts[2]. The other forms leave both getters returning "".
                familyName = parts[1];
                givenName = parts[2];
            }
        } else {
            throw new IllegalArgumentException("invalid CX values");
        }
    }

    public String getSystem() {
        return system;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    @Override
    public String toString() {
        return encoded;
    }
}
