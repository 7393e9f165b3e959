/*
 * Runs the converter end to end: each test writes small inputs into a temporary folder, calls
 * Converter.main with short flags and compares blocks of the written text. The table, graph and
 * species tree are rewritten before every test, and only the tests that need them add BLAST files,
 * a gzipped tar of .drw files or gene trees. Runs that end in System.exit go through a child
 * process instead.
 */
package ixnolin.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of the converter through Converter.main on small inputs written to a temporary
 * folder.
 */
public class ConverterTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so inputs and out.txt
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String table, graph, tree;

    /**
     * The table line starting with '# 9' is skipped, so the a2 row is family 2 and there is no
     * family 3; '*' gives D no gene, and 'b2,b3' puts two B genes in one family.
     */
    @Before
    public void writeInputs() throws Exception {
        // family 1 is a star around a1, family 2 a path a2-b2-c2-d2 with b3 left alone
        table = write("po.tsv", "# Species\tGenes\tAlg.-Conn.\tA.faa\tB.faa\tC.faa\tD.faa\n"
                + "3\t3\t1\ta1\tb1\tc1\t*\n"
                + "# 9\t9\t1\tx1\tx2\tx3\tx4\n"
                + "4\t5\t0.5\ta2\tb2,b3\tc2\td2\n");
        // Each edge line gives the e-value and bitscore from a to b and then from b to a; the
        // a1-c1 edge is written with c1 first.
        graph = write("po.graph", "# file_a\tfile_b\n"
                + "# a\tb\tevalue_ab\tbitscore_ab\tevalue_ba\tbitscore_ba\n"
                + "a1\tb1\t1e-10\t100\t2e-10\t90\n"
                + "c1\ta1\t1e-5\t50\t1e-6\t55\n"
                + "a2\tb2\t1e-3\t30\t1e-3\t30\n"
                + "b2\tc2\t1e-3\t30\t1e-3\t30\n"
                + "c2\td2\t1e-3\t30\t1e-3\t30\n");
        tree = write("RealTree.nwk", "((SE001:0.5,SE002:0.25):1.5e-05,SE003:1);\n");
    }

    @Test
    public void helpListsEveryOption() throws Exception {
        String out = run("-h");
        for (String option : ("help proteinortho proteinortho-graph blast-dir bitscore evalue alf-vp-archive "
                + "alf-genetrees alf-tree xp-probability noise-type noise-probability no-cographs output").split(" ")) {
            assertTrue(option, out.contains("--" + option));
        }
    }

    @Test
    public void proteinorthoFamiliesHoldTheGraphEdges() throws Exception {
        String out = convert("-p", table, "-g", graph);
        assertTrue(out.startsWith("#NoOfSpecies\n4\n#SpeciesNames\nA.faa\tB.faa\tC.faa\tD.faa\t\n\n"));
        assertEquals(rows("a1 b1 c1"), section(out, 1, "#GeneNames"));
        // Rows follow the gene order: family 1 holds only its two graph edges, and family 2 lists
        // B twice, once for b2 and once for the unconnected b3.
        assertEquals(rows("0 1 1", "1 0 0", "1 0 0"), section(out, 1, "#OrthologyMatrix"));
        assertEquals(rows("A.faa B.faa B.faa C.faa D.faa"), section(out, 2, "#GeneSpeciesAssociations"));
        assertEquals(rows("0 1 0 0 0", "1 0 0 1 0", "0 0 0 0 0", "0 1 0 0 1", "0 0 0 1 0"),
                section(out, 2, "#OrthologyMatrix"));
        assertFalse(out.contains("#GeneFamily 3"));
        assertFalse(out.contains("#Bitscores"));
    }

    @Test
    public void bitscoresAndEvaluesKeepTheirDirection() throws Exception {
        // Entries keep the direction of the graph line: c1 a1 with bitscores 50 then 55 gives
        // [c1][a1]=50 and [a1][c1]=55, and e-values follow the same rule.
        String out = convert("-p", table, "-g", graph, "-s", "-e");
        assertEquals(rows("0.0 100.0 55.0", "90.0 0.0 0.0", "50.0 0.0 0.0"), section(out, 1, "#Bitscores"));
        assertEquals(rows("0.0 1.0E-10 1.0E-6", "2.0E-10 0.0 0.0", "1.0E-5 0.0 0.0"), section(out, 1, "#E-values"));
    }

    @Test
    public void blastHitsKeepPairsFromBecomingOrthologs() throws Exception {
        File blast = tmp.newFolder("blast");
        write("blast/B.A.bla", "# query\tsubject\n" + "b3\ta2\t99.0\t120\n");
        write("blast/notes.txt", "a2\td2\n");
        String out = convert("-p", table, "-g", graph, "-b", blast.getPath());
        // With -b every pair across species is set, graph edge or not, except a2-b3, which has the
        // hit; b1-c1 appears, and the a2 d2 line in notes.txt changes nothing.
        assertEquals(rows("0 1 1", "1 0 1", "1 1 0"), section(out, 1, "#OrthologyMatrix"));
        assertEquals(rows("0 1 0 1 1", "1 0 0 1 1", "0 0 0 1 1", "1 1 1 0 1", "1 1 1 1 0"),
                section(out, 2, "#OrthologyMatrix"));
    }

    @Test
    public void vpArchiveFollowsFitch() throws Exception {
        // species 1 has G1 and G2, G1_SE002 is a paralog of G2_SE001, G1_SE003 a xenolog of
        // G1_SE001, and G2_SE003 stands alone
        File archive = new File(tmp.getRoot(), "VP.tgz");
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(archive)));
        addEntry(tar, "VP/HP.drw", "# homologs\nHP := [[[[2],[1]],[[1],[1]],[[1],[]]],\n"
                + "[[[1,2]],[[]],[[1]]],\n[[[1,2],[]],[[1],[]],[[],[]]]]:\n");
        addEntry(tar, "VP/PP.drw", "PP := [[[[],[]],[[],[1]],[[],[]]],[[[2]],[[]],[[]]],[[[],[]],[[],[]],[[],[]]]]:\n");
        addEntry(tar, "VP/XP.drw", "XP := [[[[],[]],[[],[]],[[1],[]]],[[[]],[[]],[[]]],[[[1],[]],[[],[]],[[],[]]]]:\n");
        // Closing the tar stream also finishes the gzip stream and the file, so the archive is
        // complete before it is read.
        tar.close();

        // With -x 1 the xenolog pair G1_SE001-G1_SE003 is 0, the lone G2_SE003 gives no family 2,
        // and the species tree loses its branch lengths.
        String cleared = convert("-a", archive.getPath(), "-r", tree, "-x", "1");
        assertTrue(cleared.startsWith("#NoOfSpecies\n3\n#SpeciesTree\n((SE001,SE002),SE003);\n#SpeciesNames\nSE001\tSE002\tSE003\t\n"));
        assertEquals(rows("G1_SE001 G1_SE002 G1_SE003 G2_SE001"), section(cleared, 1, "#GeneNames"));
        assertEquals(rows("0 1 0 0", "1 0 1 0", "0 1 0 1", "0 0 1 0"), section(cleared, 1, "#OrthologyMatrix"));
        assertFalse(cleared.contains("#GeneFamily 2"));

        String kept = convert("-a", archive.getPath(), "-r", tree, "-x", "0");
        // With -x 0 only that xenolog entry becomes 1, while the paralog pair G1_SE002-G2_SE001
        // stays 0.
        assertEquals(rows("0 1 1 0", "1 0 1 0", "1 1 0 1", "0 0 1 0"), section(kept, 1, "#OrthologyMatrix"));
    }

    @Test
    public void geneTreesFollowLca() throws Exception {
        File trees = tmp.newFolder("trees");
        // Leaf 'SE002/00001' becomes gene SE002_00001 of species SE002; the first two leaves join
        // under 'S', SE002/00002 under 'D', and SE003/00001 at the root tagged 'L'.
        write("trees/GeneTree1.drw", "Tree(Tree(Tree(Leaf('SE001/00001',0.5),Leaf('SE002/00001',0.5),1.0,'S'),"
                + "Leaf('SE002/00002',1.2e-05),2,'D'),Leaf('SE003/00001',1.5),0,'L')\n");
        String out = convert("-d", trees.getPath(), "-r", tree, "-x", "1");
        assertEquals(rows("SE001_00001 SE002_00001 SE002_00002 SE003_00001"), section(out, 1, "#GeneNames"));
        assertEquals(rows("SE001 SE002 SE002 SE003"), section(out, 1, "#GeneSpeciesAssociations"));
        // With -x 1 only the pair under 'S' is set; -x 0 also sets the pairs meeting at the 'L'
        // root, and SE002_00002 stays apart from the genes it joins under 'D'.
        assertEquals(rows("0 1 0 0", "1 0 0 0", "0 0 0 0", "0 0 0 0"), section(out, 1, "#OrthologyMatrix"));

        out = convert("-d", trees.getPath(), "-r", tree, "-x", "0");
        assertEquals(rows("0 1 0 1", "1 0 0 1", "0 0 0 1", "1 1 1 0"), section(out, 1, "#OrthologyMatrix"));
    }

    @Test
    public void certainNoiseFlipsCrossSpeciesPairs() throws Exception {
        // At probability 1, type 2 removes both edges of family 1, while type 3 sets every pair
        // across species in family 2 and leaves the same-species pair b2-b3 at 0.
        String out = convert("-p", table, "-g", graph, "-t", "2", "-n", "1");
        assertEquals(rows("0 0 0", "0 0 0", "0 0 0"), section(out, 1, "#OrthologyMatrix"));

        out = convert("-p", table, "-g", graph, "-t", "3", "-n", "1");
        assertEquals(rows("0 1 1 1 1", "1 0 0 1 1", "1 0 0 1 1", "1 1 1 0 1", "1 1 1 1 0"),
                section(out, 2, "#OrthologyMatrix"));
    }

    @Test
    public void noCographsKeepsOnlyFamiliesWithAnInducedPath() throws Exception {
        // The star of family 1 has no induced four-gene path and is dropped, while the path
        // a2-b2-c2-d2 stays and is renumbered as family 1.
        String out = convert("-p", table, "-g", graph, "-c");
        assertEquals(rows("a2 b2 b3 c2 d2"), section(out, 1, "#GeneNames"));
        assertFalse(out.contains("#GeneFamily 2"));
    }

    @Test
    public void graphWithoutTableIsRefused() throws Exception {
        // The child prints the error and then the usage, and it must still exit with status 0,
        // because run asserts that.
        String out = run("-g", graph);
        assertTrue(out, out.startsWith("ERROR: proteinortho file required\n"));
        assertTrue(out, out.contains("usage: java -jar IxnoLinConverter [OPTIONS]"));
    }

    /** Runs Converter.main with -o and returns what it wrote. */
    private String convert(String... args) throws Exception {
        // Every call writes the same out.txt, so a test that converts twice reads each result
        // before the next run replaces it.
        File out = new File(tmp.getRoot(), "out.txt");
        String[] withOutput = Arrays.copyOf(args, args.length + 2);
        withOutput[args.length] = "-o";
        withOutput[args.length + 1] = out.getPath();
        Converter.main(withOutput);
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the converter in a child process, for the paths that end in System.exit. */
    private static String run(String... args) throws Exception {
        // The child uses the same java binary and class path as this JVM, so it finds the compiled
        // converter.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "ixnolin.converter.Converter"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged in, so messages and usage come back in one string, and reading
        // it all before waitFor keeps a full pipe from blocking the child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        return out;
    }

    private String write(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static void addEntry(TarArchiveOutputStream tar, String name, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The tar header records the size, so it is set before the entry is opened and must equal
        // the number of bytes written.
        entry.setSize(bytes.length);
        tar.putArchiveEntry(entry);
        tar.write(bytes);
        tar.closeArchiveEntry();
    }

    /** Lines as the converter writes them: values separated and ended by a tab. */
    private static String rows(String... rows) {
        StringBuilder result = new StringBuilder();
        for (String row : rows) {
            // For example, rows("0 1") gives 0, tab, 1, tab, newline.
            result.append(row.replace(' ', '\t')).append("\t\n");
        }
        return result.toString();
    }

    /** The lines under header in the given family, up to the next header or blank line. */
    private static String section(String out, int family, String header) {
        int at = out.indexOf("#GeneFamily " + family + "\n");
        // The header is searched from the family marker onward, and a missing family or header
        // fails with the whole output as the message.
        int found = (at < 0) ? -1 : out.indexOf(header + "\n", at);
        assertTrue(out, found >= 0);
        int start = found + header.length() + 1;
        int end = start;
        // Each step jumps past the next newline and stops at a line starting with '#' or at an
        // empty line, so a header followed by one row and a blank line yields just that row.
        while (end < out.length() && out.charAt(end) != '#' && out.charAt(end) != '\n') {
            end = out.indexOf('\n', end) + 1;
        }
        return out.substring(start, end);
    }
}
