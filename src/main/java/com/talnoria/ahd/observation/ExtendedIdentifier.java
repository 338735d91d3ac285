/*
 * Holds an escaped identifier, an authority and the fixed coding system "PI". encode joins them
 * with three carets, which leaves two empty components between the identifier and the authority.
 */
package com.talnoria.ahd.observation;

/**
 * ExtendedIdentifier<BR>
 *     xxx^^^Authority^PI
 *
 */
public class ExtendedIdentifier {
    private String identifier;
    private String authority;
    private String codingSystem;

    public ExtendedIdentifier(String id, CompositeKey compositeKey) {
        this.identifier = ObxSegment.escapeText(id);
        // The composite key's text is used as returned, without the escaping that the string
        // constructor applies.
        this.authority = compositeKey.toKey();
        this.codingSystem = "PI";
    }

    public ExtendedIdentifier(String id, String authority) {
        this.identifier = ObxSegment.escapeText(id);
        this.authority = ObxSegment.escapeText(authority);
        this.codingSystem = "PI";
    }

    public String encode() {
        return identifier + "^" + "^" + "^" + authority + "^" + codingSystem;
    }
}
