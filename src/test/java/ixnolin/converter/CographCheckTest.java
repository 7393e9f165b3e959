/*
 * Checks CographCheck.isCograph on small families whose orthology matrix the helper fills from
 * pairs of gene indices, with each species holding exactly one gene.
 */
package ixnolin.converter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CographCheckTest {

    @Test
    public void findsOnlyInducedPathsOnFourGenes() {
        // the path 2-0-1-3 runs from a higher to a lower index, and is found only from gene 2
        assertFalse(CographCheck.isCograph(family(2, 0, 0, 1, 1, 3)));
        // a cycle on four genes closes its path, a triangle with a tail has a chord in it
        assertTrue(CographCheck.isCograph(family(0, 1, 1, 2, 2, 3, 3, 0)));
        assertTrue(CographCheck.isCograph(family(0, 1, 1, 2, 2, 3, 1, 3)));
    }

    /** Four genes of four species, with an edge between each pair of the given genes. */
    private static GeneFamily family(int... edges) {
        GeneFamily family = new GeneFamily(new String[] {"A", "B", "C", "D"}, new String[] {"a", "b", "c", "d"});
        for (int i = 0; i < edges.length; i += 2) {
            // Both directions are set so the matrix stays symmetric, and 1.0 marks an edge between
            // the two genes.
            family.getPredictedOrthology()[edges[i]][edges[i + 1]] = 1.0;
            family.getPredictedOrthology()[edges[i + 1]][edges[i]] = 1.0;
        }
        return family;
    }
}
