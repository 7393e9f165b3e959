package ixnolin.converter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Parse the VP files that are part of an ALF.tar.gz file into GeneFamily objects.
 */
public class ALFVPFileParser {
    
    /**
     * Unseeded and shared, so which xenologous pairs get cleared differs between runs.
     */
    private static Random random = new Random();

    /**
     * Parse the VP files that are part of an ALF.tar.gz file into GeneFamily objects.
     *
     * @param filename Compressed ALF.tar.gz file.
     * @param geneFamilies A List that will be filled with GeneFamily objects.
     * @exception Exception
     * @return Always null.
     */
    public static String[] parse(String filename, String[] speciesNames,
            Map<String, Integer> geneFamilyMap, List<GeneFamily> geneFamilies, double xpProbability) throws Exception {
        
        // geneFamilyMap and geneFamilies are filled in place; family ids stored in the map are
        // positions in geneFamilies.
        if (speciesNames == null) throw new Exception("speciesNames has to be initialized");
        if (geneFamilyMap == null) throw new Exception("geneFamilyMap has to be initialized");
        if (geneFamilies == null) throw new Exception("geneFamilies has to be initialized");


        String hpFilename = null, ppFilename = null, xpFilename = null;

        // open tar.gz archive
        TarArchiveInputStream tarInput = new TarArchiveInputStream(
                new GzipCompressorInputStream(new FileInputStream(filename)));
        // extract entries of tar.gz
        for (TarArchiveEntry entry = tarInput.getNextTarEntry(); entry != null;
                entry = tarInput.getNextTarEntry()) {

            // Only the base name is matched, so the directory inside the archive does not matter;
            // if a name occurs twice, the later entry's file is used.
            String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);

            // only process relevant files
            if (name.equals("HP.drw") || name.equals("PP.drw") || name.equals("XP.drw")) {
       
                // create temporary file in tmp directory
                File tmpFile = File.createTempFile((name.substring(0,2) + "_"), name);

                // remember temporary files for deletion
                if (name.equals("HP.drw")) hpFilename = tmpFile.getAbsolutePath();
                else if (name.equals("PP.drw")) ppFilename = tmpFile.getAbsolutePath();
                else if (name.equals("XP.drw")) xpFilename = tmpFile.getAbsolutePath();

                // store the file
                byte[] content = new byte[(int) entry.getSize()];
                // read may return fewer bytes than requested, so it is repeated until the buffer
                // is full or the stream ends.
                int offset = 0;
                while (offset < content.length) {
                    int read = tarInput.read(content, offset, content.length - offset);
                    if (read < 0) break;
                    offset += read;
                }
                FileOutputStream outputFile = new FileOutputStream(tmpFile);
                IOUtils.write(content,outputFile);
                outputFile.close();
            }
        }
        // close archive
        tarInput.close();

        // extract homologous groups
        List<TreeSet<Tupel<Integer, Integer>>> homologousGroups = getHomologousGroups(hpFilename);
        // remove single sets
        removeSingleSets(homologousGroups);

        // create gene families from homologous groups
        createGeneFamilies(homologousGroups, speciesNames, geneFamilyMap, geneFamilies);


        // extract paralogous pairs from PP file
        TreeSet<Tupel<String, String>> paralogousPairs = getParalogousPairs(ppFilename);

        // add paralogous pairs to gene families
        addParalogousPairs(paralogousPairs, geneFamilyMap, geneFamilies);

        
        // extract xenologous pairs from XP file
        TreeSet<Tupel<String, String>> xenologousPairs = getParalogousPairs(xpFilename);

        // add xenologous pairs to gene families
        addXenologousPairs(xenologousPairs, geneFamilyMap, geneFamilies, xpProbability);

        // remove temporary files
        FileUtils.deleteQuietly(new File(hpFilename));
        FileUtils.deleteQuietly(new File(ppFilename));
        FileUtils.deleteQuietly(new File(xpFilename));

        return null;
    }

    /**
     * Parses "HP := [...]" into groups of (gene, species) tuples, both 0-based. Nesting levels are
     * species1, species2, gene1 and then the list of 1-based gene2 numbers. Each gene1 starts a
     * new group unless it already appeared as a partner, and its partners are added to that group.
     */
    public static List<TreeSet<Tupel<Integer, Integer>>> getHomologousGroups(String hpFilename) throws IOException {
        // create output
        List<TreeSet<Tupel<Integer, Integer>>> homologousGroups =
                new ArrayList<TreeSet<Tupel<Integer, Integer>>>();
        
        // read file
        BufferedReader br = new BufferedReader(new FileReader(hpFilename));
        // When the header line is found it replaces the buffer, so earlier lines are discarded;
        // later lines are appended trimmed.
        String hpline = "";
        String line = null;
        
        // read file and create one overall string
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // skip comment lines
            if (line.startsWith("#")) continue;
            
            // begin to store HP
            if (line.matches("^\\s*HP\\s*:=\\s*.*")) {
                // Drops the "HP :=" prefix so the scan starts at the outermost bracket.
                hpline = line.substring(line.indexOf('['));
            // store all other lines
            } else {
                hpline = hpline + line;
            }
        }

        // close file handle
        br.close();

        // index positions for species1, species2, gene1
        int[] indices = new int[3];
        // actual level in the [[[1,2],3],4] tupel
        int layer = -1;
        // actual number currently read
        String number = "";
        
        for (int pos = 0; pos < hpline.length(); pos++) {
            
            char chr = hpline.charAt(pos);
            
            if (chr == '[') {
                // increment level (depth of tupels)
                layer++;
                // Entering a gene2 list: make sure gene1 is in some group before its partners are
                // added.
                if (layer == 3) {
                    // get current indices
                    int species1 = indices[0];
                    int gene1 = indices[2];

                    // construct tupel g1
                    Tupel<Integer, Integer> g1 = new Tupel<Integer, Integer>(gene1, species1);

                    // check whether g1 is already in a gene family
                    boolean found = false;
                    // Linear search over all groups, so this costs time proportional to the number
                    // of groups for every gene1.
                    for (TreeSet<Tupel<Integer, Integer>> gf: homologousGroups) {
                        if (gf.contains(g1)) {
                            found = true;
                            break;
                        }
                    }
                    // if no gene family is found for g1, add new gene family
                    if (!found) {
                        TreeSet<Tupel<Integer, Integer>> gf =
                                new TreeSet<Tupel<Integer, Integer>>();
                        gf.add(g1);
                        homologousGroups.add(gf);
                    }
                }
            } else if (chr == ']') {
                // store the currently read number
                if (number != "") {
                    // get current indices
                    int species1 = indices[0];
                    int species2 = indices[1];
                    int gene1 = indices[2];
                    
                    // Converts the file's 1-based gene number to the 0-based index used in tuples.
                    int gene2 = Integer.parseInt(number) - 1; // 1-based

                    // construct tupels
                    Tupel<Integer, Integer> g1 =
                            new Tupel<Integer, Integer>(gene1, species1);
                    Tupel<Integer, Integer> g2 =
                            new Tupel<Integer, Integer>(gene2, species2);
                    
                    // find group for g1
                    for (TreeSet<Tupel<Integer, Integer>> gf: homologousGroups) {
                        // g1 was placed in a group when its list opened, so the first match is its
                        // group.
                        if (gf.contains(g1)) {
                            // add g2 to gene family 
                            gf.add(g2);
                            break;
                        }
                    }
                    
                    // reset buffer
                    number = "";
                }
                
                // reset previous level
                if (layer >= 0 && layer <= 2) {
                    // A closing list resets its own counter so the next sibling list starts
                    // counting at 0. Level 3 has no counter because gene2 comes from the number
                    // itself.
                    indices[layer] = 0;
                }

                // decrease tupel level
                layer--;
                
                // increment next level
                if (layer >= 0 && layer <= 2) {
                    // Moves the enclosing level to its next element, e.g. the next gene1 after a
                    // gene2 list closes.
                    indices[layer]++;
                }
                
            } else if (chr == ',') {
                
                // store number, because current tupel is finished
                if (number != "") {
                    // get current indices
                    int species1 = indices[0];
                    int species2 = indices[1];
                    int gene1 = indices[2];
                    
                    int gene2 = Integer.parseInt(number) - 1; // 1-based

                    // construct tupels
                    Tupel<Integer, Integer> g1 =
                            new Tupel<Integer, Integer>(gene1, species1);
                    Tupel<Integer, Integer> g2 =
                            new Tupel<Integer, Integer>(gene2, species2);
                    
                    // find group for g1
                    for (TreeSet<Tupel<Integer, Integer>> gf: homologousGroups) {
                        if (gf.contains(g1)) {
                            // add g2 to gene family 
                            gf.add(g2);
                            break;
                        }
                    }
                    
                    // reset buffer
                    number = "";
                }
            } else if (chr >= '0' && chr <= '9') {
                // store the current number by appending to buffer
                number = number + chr;
            }
        }

        return homologousGroups;
    }

    /**
     * Groups with a single gene have no pairs to predict. Removing them before createGeneFamilies
     * keeps family ids consecutive.
     */
    private static void removeSingleSets(List<TreeSet<Tupel<Integer, Integer>>> groups) {
        // remove gene families of size 1
        List<TreeSet<Tupel<Integer, Integer>>> toRemove =
                new ArrayList<TreeSet<Tupel<Integer, Integer>>>();
        // collect all gf of size 1 in a list
        for (TreeSet<Tupel<Integer, Integer>> set: groups) {
            if (set.size() <= 1) toRemove.add(set);
        }
        // remove the collected single gf
        groups.removeAll(toRemove);
    }

    /**
     * Family ids start at 0, so map values equal positions in geneFamilies only if that list is
     * empty on entry.
     */
    private static void createGeneFamilies(List<TreeSet<Tupel<Integer, Integer>>> homologousGroups,
            String[] speciesNames, Map<String, Integer> geneFamilyMap, List<GeneFamily> geneFamilies) {

        // maps the currently treated gene to its gene family
        int gfCounter = 0;
        
        for (TreeSet<Tupel<Integer, Integer>> group: homologousGroups) {
            
            // create arrays for gene family
            String[] species = new String[group.size()];
            String[] geneNames = new String[group.size()];
        
            // counts the currently processed gene in the gene family
            int gCounter = 0;
            
            // create gene and species arrays of the gene family
            // in the tupel (gene, species) the gene id starts with 0
            for (Tupel<Integer, Integer> gene: group) {
                // Tuple (gene 4, species 2) becomes "G5_SE003". The same format is built in
                // getParalogousPairs, so the two must stay in step.
                geneNames[gCounter] = "G" + (gene.getValue1() + 1)
                    + "_SE" + String.format("%03d", gene.getValue2() + 1);
                // Indexed by the 0-based species number, so speciesNames must be in the same order
                // as the species in the file.
                species[gCounter] = speciesNames[gene.getValue2()];
                
                // map gene to current gene family
                geneFamilyMap.put(geneNames[gCounter], gfCounter);
                
                gCounter++;
            }
            
            // create gene family object
            GeneFamily geneFamily = new GeneFamily(species, geneNames);
            
            // store the results
            for (int i = 0; i < group.size(); i++) {
                for (int j = 0; j < group.size(); j++) {
                    // Only pairs from different species are set here; same-species entries keep
                    // their initial value.
                    if (species[i] != species[j]) {
                        // all genes of different species in the HP file are marked as orthologous
                        geneFamily.getPredictedOrthology()[i][j] = 1.0;
                    }
                }
            }
            
            // add gene family to supplied list
            geneFamilies.add(geneFamily);
            gfCounter++;
        }
    }
    
    /**
     * Reads PP and XP files, which share a format with HP. Pairs within one species are dropped.
     * Names are built like createGeneFamilies so they match geneFamilyMap keys.
     */
    public static TreeSet<Tupel<String, String>> getParalogousPairs(String ppFilename) throws IOException {
        
        // create output
        TreeSet<Tupel<String, String>> paralogousPairs =
                new TreeSet<Tupel<String, String>>();
        
        // read file
        BufferedReader br = new BufferedReader(new FileReader(ppFilename));
        String hpline = "";
        String line = null;
        
        // read file and create one overall string
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // skip comment lines
            if (line.startsWith("#")) continue;
            
            // begin to store PP or XP
            if (line.matches("^\\s*[PX]P\\s*:=\\s*.*")) {
                // Drops the "PP :=" or "XP :=" prefix.
                hpline = line.substring(line.indexOf('['));
            // store all other lines
            } else {
                hpline = hpline + line;
            }
        }

        // close file handle
        br.close();

        // index positions for species1, species2, gene1
        int[] indices = new int[3];
        // actual level in the [[[1,2],3],4] tupel
        int layer = -1;
        // actual number currently read
        String number = "";
        
        for (int pos = 0; pos < hpline.length(); pos++) {
            
            char chr = hpline.charAt(pos);
            
            if (chr == '[') {
                // increment level (depth of tupels)
                layer++;
            } else if (chr == ']') {
                // store the currently read number
                if (number != "") {
                    // get current indices
                    int species1 = indices[0];
                    int species2 = indices[1];
                    
                    // only store genes from different species
                    if (species1 != species2) {
                        // Same index roles as in getHomologousGroups: level 0 is species1, level 1
                        // species2, level 2 gene1.
                        int gene1 = indices[2];
                        int gene2 = Integer.parseInt(number) - 1; // 1-based

                        // construct names (from gene + species in tupel)
                        // gene index starts with zero in tupel, hence +1
                        String geneName1 = "G" + (gene1 + 1)
                                + "_SE" + String.format("%03d", species1 + 1);
                        String geneName2 = "G" + (gene2 + 1)
                                + "_SE" + String.format("%03d", species2 + 1);
                        
                        // construct pair of gene names
                        Tupel<String, String> pair =
                                new Tupel<String, String>(geneName1, geneName2);
                        
                        // remember paralogous pair
                        paralogousPairs.add(pair);
                    }
                    
                    // reset buffer
                    number = "";
                }
                
                // reset previous level
                if (layer >= 0 && layer <= 2) {
                    indices[layer] = 0;
                }

                // decrease tupel level
                layer--;
                
                // increment next level
                if (layer >= 0 && layer <= 2) {
                    indices[layer]++;
                }
                
            } else if (chr == ',') {
                // store number, because current tupel is finished
                if (number != "") {
                    // get current indices
                    int species1 = indices[0];
                    int species2 = indices[1];
                    
                    // only store genes from different species
                    if (species1 != species2) {
                        int gene1 = indices[2];
                        int gene2 = Integer.parseInt(number) - 1; // 1-based

                        // construct names (from gene + species in tupel)
                        // gene index starts with zero in tupel, hence +1
                        String geneName1 = "G" + (gene1 + 1)
                                + "_SE" + String.format("%03d", species1 + 1);
                        String geneName2 = "G" + (gene2 + 1)
                                + "_SE" + String.format("%03d", species2 + 1);
                        
                        // construct pair of gene names
                        Tupel<String, String> pair =
                                new Tupel<String, String>(geneName1, geneName2);
                        
                        // remember paralogous pair
                        paralogousPairs.add(pair);
                    }
                    
                    // reset buffer
                    number = "";
                }
            } else if (chr >= '0' && chr <= '9') {
                // store the current number by appending to buffer
                number = number + chr;
            }
        }

        return paralogousPairs;
    }
    
    /**
     * The first gene must be in geneFamilyMap or unboxing throws a NullPointerException. The
     * second gene must be in the same family, or indexOf gives -1 and the array access throws.
     */
    private static void addParalogousPairs(TreeSet<Tupel<String, String>> paralogousPairs,
            Map<String, Integer> geneFamilyMap, List<GeneFamily> geneFamilies) {
        
        for (Tupel<String, String> pair: paralogousPairs) {
            // find gene family of the genes
            int geneFamilyId = geneFamilyMap.get(pair.getValue1());
            // get gene family
            GeneFamily geneFamily = geneFamilies.get(geneFamilyId);
            // get list of gene names
            List<String> genes = Arrays.asList(geneFamily.getGenes());
            // find the index of the two genes
            int i = genes.indexOf(pair.getValue1());
            // The pair order comes from the file, and only entry [i][j] is written here.
            int j = genes.indexOf(pair.getValue2());
            // paralogous genes are not orthologous
            geneFamily.getPredictedOrthology()[i][j] = 0.0;
        }
    }
    
    /**
     * Each pair is cleared in both directions with the given probability, drawn once when the
     * file lists it both ways. Genes must belong to one family under the same rule as
     * addParalogousPairs.
     */
    private static void addXenologousPairs(TreeSet<Tupel<String, String>> xenologousPairs,
            Map<String, Integer> geneFamilyMap, List<GeneFamily> geneFamilies, double probability) {
        
        for (Tupel<String, String> pair: xenologousPairs) {
            // the reverse of a listed pair takes the draw of that pair
            if (pair.getValue1().compareTo(pair.getValue2()) > 0 && xenologousPairs.contains(
                    new Tupel<String, String>(pair.getValue2(), pair.getValue1()))) continue;
            // A fresh draw is made for every pair, e.g. probability 0.3 clears about 30% of the
            // pairs.
            if (random.nextDouble() < probability) {
                // find gene family of the genes
                int geneFamilyId = geneFamilyMap.get(pair.getValue1());
                // get gene family
                GeneFamily geneFamily = geneFamilies.get(geneFamilyId);
                // get list of gene names
                List<String> genes = Arrays.asList(geneFamily.getGenes());
                // find the index of the two genes
                int i = genes.indexOf(pair.getValue1());
                int j = genes.indexOf(pair.getValue2());
                // mark the xenologous pair as not orthologous
                geneFamily.getPredictedOrthology()[i][j] = 0.0;
                geneFamily.getPredictedOrthology()[j][i] = 0.0;
            }
        }
    }

}
