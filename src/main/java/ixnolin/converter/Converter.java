/*
 * Reads command-line options, loads gene families either from Proteinortho output files
 * (optionally refined with BLAST results) or from ALF simulation files, optionally perturbs them
 * with noise, and writes them as one text document to a file or standard output. main validates
 * the options first, and every failed check calls showHelp, which prints usage and ends the
 * process, so the processing steps only run with accepted values. The parsers fill a shared list
 * of GeneFamily objects and a map from gene name to family index. The proteinortho file parser
 * must run before the graph parser, because the graph parser looks families up by the indices the
 * file parser assigns.
 */
package ixnolin.converter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Converter {

    /**
     * Printed in the banner by showHelp.
     */
    private static String version = "1.02";

    public static void main(String[] args) {
        // An empty string marks a path that was not given; the processing block later tests these
        // defaults to choose the input branch.
        String proteinorthoFile = "";
        String  proteinorthoGraphFile = "";
        String blastDir = "";
        String alfVPFile = "";
        String alfGTDir = "";
        String alfTreeFile = "";
        String outFile = "";
        boolean bitscore = false;
        boolean evalue = false;
        // Zero probabilities and noise type 0 leave the data unchanged unless the options override
        // them.
        double xpProbability = 0.0;
        int noiseType = 0;
        double noiseProbability = 0.0;
        boolean noCographs = false;

        // CLI Stuff
        CommandLineParser parser = new GnuParser();
        // create the defined command line Options
        Option helpOption = new Option("h", "help", false, "print this message");
        Option proteinorthoOption = new Option("p", "proteinortho", true, "proteinortho output file");
        Option proteinorthoGraphOption = new Option("g", "proteinortho-graph", true, "proteinortho-graph file");
        Option blastDirOption = new Option("b", "blast-dir", true, "directory with blast results");
        Option bitscoreOption = new Option("s", "bitscore", false, "store the bitscore");
        Option evalueOption = new Option("e", "evalue", false, "store the evalue");
        Option alfVPOption = new Option("a", "alf-vp-archive", true, "VP.tgz file from ALF simulation (for Fitch definition)");
        Option alfGTOption = new Option("d", "alf-genetrees", true, "directory to the gene tree files from ALF simulation (for LCA definition)");
        Option alfTreeOption = new Option("r", "alf-tree", true, "RealTree.nwk file from ALF simulation");
        Option xpOption = new Option("x", "xp-probability", true, "probability that a xenolog simulated by ALF is mispredicted as paralog");
        // Declaring the type as Number makes getParsedOptionValue convert the text: commons-cli
        // yields a Double when it contains a dot and a Long otherwise, and non-numeric text raises
        // ParseException, which ends in the help screen.
        xpOption.setType(Number.class);
        // GeneFamily.addNoise acts only on codes 1 to 4 and ignores any other value.
        Option noiseTypeOption = new Option("t", "noise-type", true, "add noise to input data [default=0]\n"
                + "\t0 - no noise\n"
                + "\t1 - homologous noise\n"
                + "\t2 - orthologous noise\n"
                + "\t3 - paralogous noise\n"
                + "\t4 - xenologous noise");
        noiseTypeOption.setType(Number.class);
        Option noiseProbOption = new Option("n", "noise-probability", true, "probability of adding noise [default=0.0]");
        noiseProbOption.setType(Number.class);
        Option noCographsOption = new Option("c", "no-cographs", false, "remove all cographs from the dataset");
        Option outputOption = new Option("o", "output", true, "output filename");

        // create the Options
        Options options = new Options();
        options.addOption(helpOption);
        options.addOption(proteinorthoOption);
        options.addOption(proteinorthoGraphOption);
        options.addOption(blastDirOption);
        options.addOption(bitscoreOption);
        options.addOption(evalueOption);
        options.addOption(alfVPOption);
        options.addOption(alfGTOption);
        options.addOption(alfTreeOption);
        options.addOption(xpOption);
        options.addOption(noiseTypeOption);
        options.addOption(noiseProbOption);
        options.addOption(noCographsOption);
        options.addOption(outputOption);

        try {
            // parse the command line arguments
            CommandLine line = parser.parse(options, args);

            // Checked before any validation, so -h shows usage regardless of the other options
            // given.
            if (line.hasOption("help")) {
                showHelp(options);
                return;
            }

            // ERROR checking options
            if (line.hasOption("proteinortho") && line.hasOption("alf-vp-archive")) {
                // The two input kinds cannot be combined; showHelp exits, so the parsing stage
                // never runs with both set.
                System.out.println("ERROR: either a proteinortho file or an ALF VP.tgz file can be specified, but not both");
                showHelp(options);
            }

            if (line.hasOption("proteinortho")) {
                proteinorthoFile = line.getOptionValue("proteinortho");
                // isFile rejects directories as well as missing paths.
                if (proteinorthoFile == "" || !new File(proteinorthoFile).isFile()) {
                    System.out.println("ERROR: proteinortho file '" + proteinorthoFile + "' not found");
                    showHelp(options);
                }
            }

            if (line.hasOption("proteinortho-graph")) {
                proteinorthoGraphFile = line.getOptionValue("proteinortho-graph");
                // The graph file only adds edges between genes of families built from the
                // proteinortho file, so it is refused without one; this test relies on -p having
                // been read in the block above.
                if (proteinorthoFile == "") {
                    System.out.println("ERROR: proteinortho file required");
                    showHelp(options);
                }
                if (proteinorthoGraphFile == "" || !new File(proteinorthoGraphFile).isFile()) {
                    System.out.println("ERROR: proteinortho-graph file '" + proteinorthoGraphFile + "' not found");
                    showHelp(options);
                }
            }

            if (line.hasOption("blast-dir")) {
                blastDir = line.getOptionValue("blast-dir");
                if (blastDir == "" || !new File(blastDir).isDirectory()) {
                    System.out.println("ERROR: blast results directory '" + blastDir + "' not found");
                    showHelp(options);
                }
            }

            if (line.hasOption("bitscore")) {
                bitscore = true;
            }

            if (line.hasOption("evalue")) {
                evalue = true;
            }

            if (line.hasOption("alf-vp-archive")) {
                alfVPFile = line.getOptionValue("alf-vp-archive");
                if (alfVPFile == "" || !new File(alfVPFile).isFile()) {
                    System.out.println("ERROR: ALF VP.tgz file '" + alfVPFile + "' not found");
                    showHelp(options);
                }
            }

            if (line.hasOption("alf-genetrees")) {
                alfGTDir = line.getOptionValue("alf-genetrees");
                if (alfGTDir == "" || !new File(alfGTDir).isDirectory()) {
                    System.out.println("ERROR: ALF gene tree directory '" + alfGTDir + "' not found");
                    showHelp(options);
                }
            }

            if (line.hasOption("alf-tree")) {
                alfTreeFile = line.getOptionValue("alf-tree");
                // The species tree is only used on the ALF path, which also needs a VP archive or
                // a gene tree directory; both are read above this block.
                if (alfVPFile == "" && alfGTDir == "") {
                    System.out.println("ERROR: alf-vp-archive or alf-genetrees required");
                    showHelp(options);
                }
                if (alfTreeFile == "" || !new File(alfTreeFile).isFile()) {
                    System.out.println("ERROR: ALF RealTree.nwk file '" + alfTreeFile + "' not found");
                    showHelp(options);
                }
            }

            if (line.hasOption("xp-probability")) {
                xpProbability = ((Number) line.getParsedOptionValue("xp-probability")).doubleValue();
                // Clamped to the probability range: 1.7 becomes 1.0 and -0.2 becomes 0.0.
                xpProbability = Math.max(0.0, Math.min(xpProbability, 1.0));
            }

            if (line.hasOption("noise-type")) {
                // Not range-checked; a fractional value such as 2.9 arrives as a Double and
                // intValue truncates it to 2.
                noiseType = ((Number) line.getParsedOptionValue("noise-type")).intValue();
            }

            if (line.hasOption("noise-probability")) {
                noiseProbability = ((Number) line.getParsedOptionValue("noise-probability")).doubleValue();
                noiseProbability = Math.max(0.0, Math.min(noiseProbability, 1.0));
            }

            if (line.hasOption("no-cographs")) {
                noCographs = true;
            }

            if (line.hasOption("output")) {
                outFile = line.getOptionValue("output");
                try {
                    // getCanonicalPath serves only as a validity check that throws IOException for
                    // paths that cannot be resolved; no file is created here.
                    new File(outFile).getCanonicalPath();
                } catch (IOException ex) {
                    System.out.println("ERROR: no valid output file specified");
                    showHelp(options);
                }
            }

        } catch (ParseException ex) {
            // An unknown option, a missing argument or a non-numeric value for a Number option
            // lands here; the library message is printed, then the usage, which exits.
            System.out.println(ex.getMessage());
            showHelp(options);
        }

        try {
            // geneFamilyMap stores positions in this list, so the list must start empty for the
            // ids assigned by the parsers to match.
            List<GeneFamily> families = new ArrayList<>();
            Map<String, Integer> geneFamilyMap = new HashMap<>();
            String[] speciesNames = new String[0];
            String speciesTree = "";
            String output = "";


            // Process proteinortho input files
            if (proteinorthoFile != "") {
                // Returns the species names from the header and fills the map and list; the graph
                // parser then marks orthologous pairs and copies their bitscores and e-values into
                // those same families.
                speciesNames = ProteinorthoFileParser.parse(proteinorthoFile, geneFamilyMap, families);
                ProteinorthoGraphFileParser.parse(proteinorthoGraphFile, speciesNames, geneFamilyMap, families);

                // if there is a blast dir, parse the blast data
                if (blastDir != "") {
                    BlastParser.parse(blastDir, geneFamilyMap, families);
                    // modify runs only when blast data was read, because it treats a pair with
                    // zero in both the predicted and blast matrices as orthologous when the genes
                    // come from different species.
                    for (GeneFamily family : families) {
                        family.modify();
                    }
                }
            } else if (alfVPFile != "" || alfGTDir != "") {
                // if there are ALF input files, process them
                speciesNames = ALFTreeFileParser.parseNames(alfTreeFile);
                // speciesTree stays empty on the Proteinortho path, which leaves out the
                // #SpeciesTree section below.
                speciesTree = ALFTreeFileParser.parseTree(alfTreeFile);
                if (alfVPFile != "") {
                    // The VP archive takes precedence when both an archive and a gene tree
                    // directory are given; xpProbability is passed only on this ALF path.
                    ALFVPFileParser.parse(alfVPFile, speciesNames, geneFamilyMap, families, xpProbability);
                } else if (alfGTDir != "") {
                    ALFGeneTreeDirectoryParser.parse(alfGTDir, families, xpProbability);
                }
            }

            int noOfSpecies = speciesNames.length;
            // With three species the document starts with "#NoOfSpecies", a line break, "3" and
            // another line break.
            output = "#NoOfSpecies\n" + noOfSpecies + "\n";

            // if there is a species tree add it to the output
            if (!speciesTree.equals("")) {
                output += "#SpeciesTree\n";
                output += speciesTree + "\n";
            }

            // add speciesNames to output
            output += "#SpeciesNames\n";
            for (String speciesName : speciesNames) {
                // Every name, including the last, is followed by a tab; the line is ended by the
                // "\n\n" appended after the noise step.
                output += speciesName + "\t";
            }

            // add noise to dataset
            if (noiseType > 0) {
                // Noise is applied before serialisation and before the cograph filter, so the
                // filter sees the perturbed families. Each family gets a fresh unseeded Random, so
                // repeated runs can differ.
                for (GeneFamily family : families) {
                    family.addNoise(new Random(), noiseType, noiseProbability, speciesNames);
                }
            }

            output += "\n\n";
            // counter only advances for families that are written, so numbering stays consecutive:
            // with -c set and the second of three families a cograph, the other two are written as
            // #GeneFamily 1 and #GeneFamily 2.
            int counter = 1;
            for (GeneFamily family : families) {
                if (noCographs && CographCheck.isCograph(family)) {
                    continue;
                } else {
                    output += family.output(counter, bitscore, evalue);
                    counter++;
                }
            }

            // if an outputfile was specified write data to this file
            if (outFile != "") {
                // The whole document is built in memory and written in one call; FileWriter
                // replaces any existing file.
                BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
                bw.write(output);
                bw.close();
            } else {
                // ... else, print it
                System.out.println(output);
            }
        } catch (Exception ex) {
            // Any failure while parsing inputs or writing is only printed, after which main
            // returns.
            ex.printStackTrace();
        }
    }

    public static <T extends Option> void showHelp(Options options) {
        // automatically generate the help statement
        HelpFormatter formatter = new HelpFormatter();
        // Sorts help entries by the position of each short option letter in OPTS_ORDER. For
        // example, p at 1 against o at 13 gives -12, so -p is listed before -o.
        formatter.setOptionComparator(new Comparator<T>() {
            // specify the Comparator to order the options
            private final static String OPTS_ORDER = "hpgbseadrxtnco";

            @Override
            public int compare(T o1, T o2) {
                return OPTS_ORDER.indexOf(o1.getOpt()) - OPTS_ORDER.indexOf(o2.getOpt());
            }
        });
        System.out.println("IxnoLinConverter ver. " + version + " \n");
        System.out.println("For converting Proteinortho data use:\n"
                + "java -jar IxnoLinConverter -p <proteinortho file> -g <proteinortho-graph file>");
        System.out.println("For converting ALF simulation data with Fitch's definition of xenology use:\n"
                + "java -jar IxnoLinConverter -a <ALF VP.tgf file> -r <ALF RealTree.nwk file>");
        System.out.println("For converting ALF simulation data with LCA definition of xenology use:\n"
                + "java -jar IxnoLinConverter -d <ALF GeneTree directory> -r <ALF RealTree.nwk file>\n");

        formatter.printHelp("java -jar IxnoLinConverter [OPTIONS]", options);

        // Exits with status 0 both for -h and after an error message, so no caller continues past
        // this call.
        System.exit(0);
    }
}
