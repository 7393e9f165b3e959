package ixnolin.converter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;
import java.util.Map;

public class ProteinorthoGraphFileParser {

	public ProteinorthoGraphFileParser() {
	}
	
	/**
	 * Fills matrices of the families in place and returns the same list.
	 */
	public static List<GeneFamily> parse(String filename, 
			String[] speciesNames, 
			Map<String,Integer> geneFamilyMap,
			List<GeneFamily> geneFamilies) throws Exception{
		
		if(speciesNames == null){
			throw new Exception("speciesNames has to be initialized");
		}
		
		if(geneFamilyMap == null){
			throw new Exception("geneFamilyMap has to be initialized");
		}
		
		if(geneFamilies == null){
			throw new Exception("geneFamilies has to be initialized");
		}
		
		BufferedReader br = new BufferedReader(new FileReader(filename));
		
		String line = "";
		
		while((line = br.readLine()) != null){
			line = line.trim();
			
			if(line.startsWith("#")){
				continue;
			}
			
			String[] splitLine = line.split("\\t");
			
			// Columns: gene A, gene B, e-value A→B, bitscore A→B, e-value B→A, bitscore B→A.
			String geneA = splitLine[0];
			Integer gfA = geneFamilyMap.get(geneA);
			
			// check whether this gene is already in a gene family
			if (gfA == null){
				continue;
			}
			
			String geneB = splitLine[1];
			Integer gfB = geneFamilyMap.get(geneB);
			
			// check whether the other gene is also in a gene family
			// and whether they are in the same gene family
			if ((gfB == null) || !(gfA.equals(gfB))){
				// Edges touching unknown genes or crossing families are dropped.
				continue;
			}
			
			// get the associated gene family
			GeneFamily geneFamily = geneFamilies.get(gfA);
			
			// get the index for each gene within the gene family
			int indexA = geneFamily.getGeneIndex().get(geneA);
			int indexB = geneFamily.getGeneIndex().get(geneB);
			
			// set the orthology parameters
			geneFamily.getPredictedOrthology()[indexA][indexB] = 1.0;
			geneFamily.getPredictedOrthology()[indexB][indexA] = 1.0;
                        // Lines with fewer than six columns or non-numeric scores throw and stop
                        // the whole parse.
                        geneFamily.getBitscore()[indexA][indexB] = Double.parseDouble(splitLine[3]);
                        geneFamily.getBitscore()[indexB][indexA] = Double.parseDouble(splitLine[5]);
                        geneFamily.getEvalue()[indexA][indexB] = Double.parseDouble(splitLine[2]);
                        geneFamily.getEvalue()[indexB][indexA] = Double.parseDouble(splitLine[4]);
		}
		
		br.close();
		
		return geneFamilies;
	}
}
