/*
 * Holds a String as a string-typed leaf node, with the text in q and the Node argument passed up
 * to LeafNode. Ordering uses q alone, while hash text, hashing and equality also take in the
 * inherited field o.
 */
package com.google.firebase.database.snapshot;

import unnamed.NodeUtilities;

public class h extends LeafNode<h> {
    public final String q;

    public h(String value, Node node) {
        super(node);
        this.q = value;
    }

    @Override
    public LeafType i() {
        return LeafType.String;
    }

    @Override
    public int b(h other) {
        // Lexicographic order by String.compareTo over UTF-16 code units, e.g. "Z" sorts before
        // "a".
        return this.q.compareTo(other.q);
    }

    @Override
    public h A(Node node) {
        return new h(this.q, node);
    }

    @Override
    public Object getValue() {
        return this.q;
    }

    @Override
    public String X(Node.HashVersion hashVersion) {
        // V1 puts the raw text into the hash text, V2 first passes it through
        // NodeUtilities.stringToHash, and any other version throws, so callers must pass one of
        // these two.
        switch (hashVersion) {
            case V1:
                return j(hashVersion) + "string:" + this.q;
            case V2:
                return j(hashVersion) + "string:" + NodeUtilities.stringToHash(this.q);
            default:
                throw new IllegalArgumentException("Invalid hash version for string node: " + hashVersion);
        }
    }

    @Override
    public int hashCode() {
        // Sums the hashes of q and o, matching equals, which compares both.
        return this.q.hashCode() + this.o.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof h)) {
            return false;
        }
        h other = (h) o;
        if (!this.q.equals(other.q) || !this.o.equals(other.o)) {
            return false;
        }
        return true;
    }
}
