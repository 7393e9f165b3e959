package ixnolin.converter;

/**
 * A graph is a cograph exactly when it has no induced path on four vertices; this searches the
 * predicted orthology graph for one.
 */
public class CographCheck {

    /**
     * Entries above 0.5 count as edges and entries below 0.5 as non-edges. An entry of exactly 0.5
     * counts as neither, so it can never complete a path.
     */
    public static boolean isCograph(GeneFamily gf) {

        // number of genes in given gene family
        int noGenes = gf.getNoOfGenes();
        
        // predictedOrthology matrix of gene family
        double[][] orthology = gf.getPredictedOrthology();
        
        // search for an induced path a-b-c-d of orthology relations
        for (int a = 0; a < noGenes - 1; a++) {
            // Only the listed entries ([a][b], [b][c], [a][c] and so on) are read, so the search
            // relies on the matrix being symmetric.
            for (int b = 0; b < noGenes; b++) {
                // skip comparison of the same genes
                if (a == b) continue;
               
                // if a and b are orthologous genes...
                if (orthology[a][b] > 0.5) {

                    for (int c = 0; c < noGenes; c++) {
                        // if the current gene (c) is identical to any previous genes skip it
                        if (a == c || b == c) continue;

                        // ...c is a gene orthologous to b and not orthologous to a
                        if (orthology[b][c] > 0.5 && orthology[a][c] < 0.5) {
                            
                            // Requiring d > a finds each path from the end with the smaller index;
                            // its reverse covers the case d < a. This is also why a stops one
                            // short of noGenes.
                            for (int d = a + 1; d < noGenes; d++) {
                                // if the current gene (d) is identical to any previous genes skip it
                                if (b == d || c == d) continue;
                                
                                // if d is orthologous to c and not orthologous with either a or b
                                if (orthology[c][d] > 0.5 && orthology[a][d] < 0.5 && orthology[b][d] < 0.5) {
                                    // then the orthology graph contains an induced path on four genes
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // no violation was found => gene family is a cograph
        return true;
    }

 
}
