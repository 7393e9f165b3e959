/*
 * Holds two comparable values that are set once in the constructor and read back through getters,
 * and orders such pairs so they can be sorted or kept in sorted collections.
 */
package ixnolin.converter;

/**
 * A pair of two values, ordered by the first value and then by the second.
 */
public class Tupel<A extends Comparable<A>, B extends Comparable<B>> implements Comparable<Tupel<A, B>> {

    private A value1;
    private B value2;

    public Tupel(A value1, B value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public A getValue1() {
        return value1;
    }

    public B getValue2() {
        return value2;
    }

    /**
     * Compares by value1 first and by value2 only when the first values are equal.
     */
    @Override
    public int compareTo(Tupel<A, B> other) {
        // A null value1 in this pair throws a NullPointerException here.
        int result = value1.compareTo(other.value1);
        return (result != 0) ? result : value2.compareTo(other.value2);
    }
}
