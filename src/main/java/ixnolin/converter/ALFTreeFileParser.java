package ixnolin.converter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;

/**
 * Parses a tree file of the ALF simulation package (species.tree)
 * and returns species list and tree string.
 */
public class ALFTreeFileParser {
    
    /**
     * Reads the species names from the given newick tree file.
     *
     * @param filename Reference to a local newick tree file.
     * @exception Exception
     * @return The species names sorted alphabetically.
     */
    public static String[] parseNames(String filename) throws Exception {

        // create reader
        BufferedReader br = new BufferedReader(new FileReader(filename));

        // read first line
        String line = br.readLine().trim();
 
        // remove brackets, branch lengths and semicolon
        line = line.replaceAll(
                "(\\()|(\\))|(:[0-9]+[Ee]-[0-9]+)|(:[0-9]+(\\.[0-9Ee-]+)?)|(;)",
                "");

        // extract species array and sort alphabetically
        String[] species = line.split(",");
        // Species are sorted so that a numeric species index maps to the name at that position in
        // alphabetical order.
        Arrays.sort(species);
        
        // close file
        br.close();

        return species;
    }

    /**
     * Returns the first line with branch lengths removed, keeping brackets, names and the
     * semicolon.
     */
    public static String parseTree(String filename) throws Exception {

        // create reader
        BufferedReader br = new BufferedReader(new FileReader(filename));

        // read first line
        String line = br.readLine().trim();

        // remove branch lengths
        String tree = line.replaceAll("(:[0-9]+[Ee]-[0-9]+)|(:[0-9]+(\\.[0-9Ee-]+)?)","");
        
        // close file
        br.close();
        
        return tree;
    }
}
