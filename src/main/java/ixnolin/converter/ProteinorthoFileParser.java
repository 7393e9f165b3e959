/*
 * Reads a tab-separated table whose first line names the species from the fourth column on and
 * whose other lines each define one gene family. It builds a GeneFamily for each such line and
 * records each gene's family id in the shared map. Ids count up from 0 in line order, which
 * matches list positions when the list starts empty.
 */
package ixnolin.converter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ProteinorthoFileParser {

	public ProteinorthoFileParser() {
	}
	
	public static String[] parse(String filename, Map<String,Integer> geneFamilyMap, List<GeneFamily> geneFamilies) throws Exception {
		
		if (geneFamilyMap == null){
			throw new Exception("geneFamilyMap has to be initialized");
		}
		
		if (geneFamilies == null){
			throw new Exception("geneFamilies has to be initialized");
		}
		
		BufferedReader br = new BufferedReader(new FileReader(filename));
		
		// The first line is always taken as the header, even if it starts with #.
		String line = br.readLine().trim();
		String[] splitLine = line.split("\\t");
		String[] species = Arrays.copyOfRange(splitLine, 3, splitLine.length);
		
		int geneFamilyId = 0;
		while((line = br.readLine()) != null){
			line = line.trim();
			
			if (line.startsWith("#") || line.isEmpty()) continue;
			
			List<String> gfSpeciesList = new ArrayList<>();
			List<String> gfGenesList = new ArrayList<>();
			
			splitLine = line.split("\\t");
			// Example: with header columns x, y, z, sp1, sp2 and a row x, y, z, g1,g2, *, the
			// family holds g1 and g2, both assigned to sp1.
			String[] genesPerFamily = Arrays.copyOfRange(splitLine, 3, splitLine.length);
			
			for(int i=0; i<genesPerFamily.length; i++){
				String genesPerSpecies = genesPerFamily[i].trim();
				
				if (genesPerSpecies.equals("*")) continue; // no genes in this family from this species
				
				String[] genes = genesPerSpecies.split(",");
				
				// insert each gene into the gene family map
				for (String gene : genes){
					// A gene listed on several rows keeps the id of the last one.
					geneFamilyMap.put(gene, geneFamilyId);
					gfSpeciesList.add(species[i]);
					gfGenesList.add(gene);
				}
			}
			
			String[] gfSpeciesArray = new String[gfSpeciesList.size()];
			String[] gfGenesArray = new String[gfGenesList.size()];
			
			geneFamilies.add(new GeneFamily(gfSpeciesList.toArray(gfSpeciesArray), gfGenesList.toArray(gfGenesArray)));
			
			// Incremented only for rows that produced a family, so skipped comment and blank lines
			// leave no gaps in the ids.
			geneFamilyId++;
		}
		
		br.close();
		
		return species;
	}
}
