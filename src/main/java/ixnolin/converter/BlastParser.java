package ixnolin.converter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;

/**
 * Parse the *.bla files in the given directory and store the results
 * in the given GeneFamily objects.
 */
public class BlastParser {

    /**
     * Reads tab-separated *.bla lines whose first two columns are gene names. A pair is marked 1,
     * in both directions, only when both genes are in the same family. File order does not matter
     * because values are only set, never cleared.
     */
    public static List<GeneFamily> parse(String dirname, Map<String, Integer> geneFamilyMap,
            List<GeneFamily> geneFamilies) throws Exception {

        if (geneFamilyMap == null)
            throw new Exception("geneFamilyMap has to be initialized");
        if (geneFamilies == null)
            throw new Exception("geneFamilies has to be initialized");

        // get all files in given directory
        File blastDir = new File(dirname);
        
        // iterate through files
        for (File file: blastDir.listFiles()) {
            
            // process only *.bla files
            if (file.isFile() && file.getName().endsWith(".bla")) {
                
                // create reader
                BufferedReader br = new BufferedReader(new FileReader(file));

                // current line
                String line = "";
                // Only lines starting with "#" are skipped; every other line needs at least two
                // columns once the first gene is found in the map.
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // skip comments
                    if (line.startsWith("#")) continue;
                    
                    // split the columns on tab
                    String[] splitLine = line.split("\\t");
                    
                    // gene A's name
                    String geneA = splitLine[0];
                    // get gene family geneA resides in
                    Integer gfA = geneFamilyMap.get(geneA);
                    // continue if geneA is not in a gene family
                    if (gfA == null) continue;
                    
                    // gene B's name
                    String geneB = splitLine[1];
                    // get gene family geneB resides in
                    Integer gfB = geneFamilyMap.get(geneB);
                    // continue if geneB is not in a gene family
                    if (gfB == null) continue;
                    
                    // only store results if geneA and geneB are in the same gene family
                    if (gfA.equals(gfB)) {
                        // get the gene family object
                        GeneFamily geneFamily = geneFamilies.get(gfA);
                        // get index of gene A and B within the gene family
                        int indexA = geneFamily.getGeneIndex().get(geneA);
                        // Both genes must be present in the family's gene index, or unboxing
                        // throws.
                        int indexB = geneFamily.getGeneIndex().get(geneB);

                        // store orthology relationship for A and B
                        geneFamily.getBlastOrthology()[indexA][indexB] = 1;
                        geneFamily.getBlastOrthology()[indexB][indexA] = 1;
                    }
                }
                
                // close file
                br.close();
            }
        }

        // return (possibly) changed geneFamilies
        return geneFamilies;
    }

}
