package ixnolin.converter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse the gene tree files extracted from an ALF.tar.gz file into GeneFamily objects.
 */
public class ALFGeneTreeDirectoryParser {
    
    /**
     * Unseeded and shared by all calls, so the values drawn for 'L' nodes differ from run to run.
     */
    private static Random random = new Random();

    /**
     * Parse gene tree files inside a given directory.
     * 
     * @param directory Name of the directory containing the gene tree files (*.drw) extracted from an .tar.gz archive.
     * @param geneFamilies A List that will be filled with GeneFamily objects.
     * @param xpProbability probability that xenologous genes don't exchanged any genes
     * @exception Exception
     * @return Always null.
     */
    public static String[] parse(String directory, List<GeneFamily> geneFamilies, double xpProbability) throws Exception {
        
        // The method only appends to this list, so an existing list is required; gene families
        // already in it are kept.
        if (geneFamilies == null) throw new Exception("geneFamilies has to be initialized");

        // list tree files in directory
        File[] files = new File(directory).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".drw");
            }
        });
        // Sorting fixes the order in which gene families are appended, because listFiles gives no
        // particular order.
        Arrays.sort(files);

        // iterate through tree files
        for (File file: files) {
            
            // create buffered reader
            BufferedReader br = new BufferedReader(new FileReader(file));

            // read line
            String line = br.readLine();

            // skip file if nothing is in
            if (line != null) {

                // remove leading and trailing whitespace
                line = line.trim();

                // remove leading text
                line = line.replaceAll("Tree|Leaf", "");
                
                // move the event type label behind the closing bracket
                line = line.replaceAll(",'([SDL])([LD])?'\\)", ")$1");
   
                // remove node height (scientific notation and decimal notation)
                line = line.replaceAll("(,[0-9]+[Ee]-[0-9]+)|(,[0-9]+(\\.[0-9Ee-]+)?)", "");
                
                // remove brackets and single quotes around gene names
                line = line.replaceAll("\\('(SE[0-9]+\\/[0-9]+)'\\)", "$1");

                // replace slash with underscore
                line = line.replaceAll("/", "_");

                // extract all SExxx_xx gene names from tree file
                Pattern pattern = Pattern.compile("SE[0-9]+_[0-9]+");
                // The order of matches here defines each gene's index in the family, and
                // recursiveParse relies on the same left-to-right order for its offsets.
                Matcher matcher = pattern.matcher(line);
                // extract all SExxx gene names
                List<String> geneList = new ArrayList<String>();
                List<String> speciesList = new ArrayList<String>();
                while (matcher.find()) {
                    geneList.add(matcher.group());
                    // Species name is the gene name with its "_<number>" suffix dropped, e.g.
                    // "SE3_7" gives "SE3".
                    speciesList.add(matcher.group().replaceAll("_[0-9]+", ""));
                }
                // create gene family object
                GeneFamily gf = new GeneFamily(
                        speciesList.toArray(new String[0]),
                        geneList.toArray(new String[0]));
                
                // recursively parse all tree nodes
                recursiveParse(line, gf, 0, xpProbability);

                // add GeneFamily to list
                geneFamilies.add(gf);
            }
            
            // close buffered reader
            br.close();
        }
        
        // Results are returned through geneFamilies only.
        return null;
            }

    /**
     * Expects tree as "(left,right)T", where T is the event type character. offset is the family
     * index of the first gene in this subtree. Every gene of the left child is paired with every
     * gene of the right child, and the pair is set to 0 for 'D', 1 for 'S', or a random choice for
     * 'L'. A bare gene name has no top-level comma, so the loop ends without changes, which stops
     * the recursion.
     */
    private static void recursiveParse(String tree, GeneFamily gf, int offset, double xpProbability) {
        
        // get the last character to determine which event type this node has
        char type = tree.charAt(tree.length() - 1);
        
        // find character position which separates the tree into two subtrees
        int index = 1;
        // Bracket depth inside the outer bracket; only a comma at depth 0 separates the two
        // children.
        int counter = 0;
        
        do {
            
            // Only the first top-level comma is used, so each node is read as having exactly two
            // children.
            if (counter == 0 && tree.charAt(index) == ',') {
                
                // extract left subtree
                String treeLeft = tree.substring(1, index);
                
                // extract all SExxx_xx gene names from tree file
                Pattern pattern = Pattern.compile("SE[0-9]+_[0-9]+");
                // The number of left genes gives the offset at which the right child's genes
                // start.
                Matcher matcher = pattern.matcher(treeLeft);
                // extract all SExxx gene names
                List<String> geneListLeft = new ArrayList<String>();
                while (matcher.find()) geneListLeft.add(matcher.group());

                // extract right subtree
                String treeRight = tree.substring(index + 1, tree.length() - 2);
                // The right child excludes the closing bracket and type character, e.g. "(A,B)S"
                // gives left "A" and right "B".
                matcher = pattern.matcher(treeRight);

                // extract all SExxx gene names
                List<String> geneListRight = new ArrayList<String>();
                while (matcher.find()) geneListRight.add(matcher.group());
                
                // store the created pairs
                if (type == 'D') {
                    // Left genes occupy [offset, offset+L) and right genes [offset+L, offset+L+R);
                    // both halves of the matrix are set so it stays symmetric.
                    for (int i = offset; i < offset + geneListLeft.size(); i++) {
                        for (int j = offset + geneListLeft.size(); j < offset + geneListLeft.size() + geneListRight.size(); j++) {
                            gf.getPredictedOrthology()[i][j] = 0.0;
                            gf.getPredictedOrthology()[j][i] = 0.0;
                        }
                    }               
                }
                if (type == 'S') {
                    for (int i = offset; i < offset + geneListLeft.size(); i++) {
                        for (int j = offset + geneListLeft.size(); j < offset + geneListLeft.size() + geneListRight.size(); j++) {
                            gf.getPredictedOrthology()[i][j] = 1.0;
                            gf.getPredictedOrthology()[j][i] = 1.0;
                        }
                    }
                }
                if (type == 'L') {
                    for (int i = offset; i < offset + geneListLeft.size(); i++) {
                        for (int j = offset + geneListLeft.size(); j < offset + geneListLeft.size() + geneListRight.size(); j++) {
                            // Drawn independently per pair: 0 with probability xpProbability,
                            // otherwise 1.
                            double value = (random.nextDouble() < xpProbability) ? 0.0 : 1.0;
                            gf.getPredictedOrthology()[i][j] = value;
                            gf.getPredictedOrthology()[j][i] = value;
                        }
                    }
                }
                
                // parse left subtree
                recursiveParse(treeLeft, gf, offset, xpProbability);
                // parse right subtree
                recursiveParse(treeRight, gf, offset + geneListLeft.size(), xpProbability);

                // tree has been processed completely
                return;
            }
            
            // Brackets are counted only after the first character, so the outer bracket itself is
            // not counted.
            if (tree.charAt(index) == '(') {
                counter++;
            } else if (tree.charAt(index) == ')') {
                counter--;
            }

            index++;
            
        } while (index < tree.length());
        
    }

}
