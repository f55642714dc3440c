/*
 * Holds a long as a number-typed leaf node, with the value in q and the Node argument passed up to
 * LeafNode. Ordering, copying, value access, hash text and equality all work from q, and hashing
 * and equality also use the inherited field o.
 */
package com.google.firebase.database.snapshot;

import unnamed.NodeUtilities;

public class g extends LeafNode<g> {
    public final long q;

    public g(Long value, Node node) {
        super(node);
        this.q = value.longValue();
    }

    @Override
    public LeafType i() {
        return LeafType.Number;
    }

    @Override
    public int b(g other) {
        // Orders two number leaves by their q values only; o plays no part here, unlike in equals.
        return NodeUtilities.compareLongs(this.q, other.q);
    }

    @Override
    public g A(Node node) {
        // Keeps q and takes the given node, so the receiver itself stays unchanged.
        return new g(Long.valueOf(this.q), node);
    }

    @Override
    public Object getValue() {
        return Long.valueOf(this.q);
    }

    @Override
    public String X(Node.HashVersion hashVersion) {
        return j(hashVersion) + "number:" + NodeUtilities.longToString(this.q);
    }

    @Override
    public int hashCode() {
        long value = this.q;
        // Folds the 64-bit value into 32 bits by XOR of its high and low halves, as Long.hashCode
        // does, then adds o's hash; e.g. q = 2^32 + 1 gives low half 1 XOR high half 1 = 0.
        return ((int) (value ^ (value >>> 32))) + this.o.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof g)) {
            return false;
        }
        g other = (g) o;
        if (this.q != other.q || !this.o.equals(other.o)) {
            return false;
        }
        return true;
    }
}
