/*
 * Holds one gene family as parallel arrays of gene names and their species, plus square
 * gene-by-gene matrices, and renders it in the converter's text format. Parsers fill the matrices
 * through the getters; modify and addNoise then rewrite the orthology matrix in place, and output
 * serialises it, thresholded at 0.5. Row and column i of every matrix refer to genes[i] and
 * species[i].
 */
package ixnolin.converter;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class GeneFamily {
	String[] species;	// species associated with each gene
	String[] genes;		// the names of the genes
	
	/**
	 * Maps a gene name to its row; with duplicate names the later position wins.
	 */
	Map<String,Integer> geneIndex; //geneIndex[genename]
	double[][] predictedOrthology; //predictedOrthology[gene][gene]
	double[][] blastOrthology;	// blast Matrix
	double[][] bitscore;	// blast bitscores
	double[][] evalue;	// blast e-values
	
	/**
	 * Fixed at construction, like the matrix sizes and geneIndex; setGenes and the matrix setters
	 * do not recompute them.
	 */
	int noOfGenes;
	
	/**
	 * The arrays are kept as references, not copied, so type 4 noise writes into the array passed
	 * here. All four matrices start filled with zeros.
	 */
	public GeneFamily(String[] species, String[] genes){
		this.species = species;
		this.genes = genes;
		this.noOfGenes = genes.length;
		geneIndex = new HashMap<>();
		
		for (int i=0; i<genes.length; i++){
			geneIndex.put(genes[i], i);
		}
		
		predictedOrthology = new double[noOfGenes][noOfGenes];
		blastOrthology = new double[noOfGenes][noOfGenes];
		bitscore = new double[noOfGenes][noOfGenes];
		evalue = new double[noOfGenes][noOfGenes];
	}

	public String[] getSpecies() {
		return species;
	}

	public void setSpecies(String[] species) {
		this.species = species;
	}

	public String[] getGenes() {
		return genes;
	}

	public void setGenes(String[] genes) {
		this.genes = genes;
	}

	public double[][] getPredictedOrthology() {
		return predictedOrthology;
	}

	public void setPredictedOrthology(double[][] predictedOrthology) {
		this.predictedOrthology = predictedOrthology;
	}

	public double[][] getBlastOrthology() {
		return blastOrthology;
	}

	public void setBlastOrthology(double[][] blastOrthology) {
		this.blastOrthology = blastOrthology;
	}

	public double[][] getBitscore() {
		return bitscore;
	}

	public void setBitscore(double[][] bitscore) {
		this.bitscore = bitscore;
	}
	
	public double[][] getEvalue() {
		return evalue;
	}
	
	public void setEvalue(double[][] evalue) {
		this.evalue = evalue;
	}

	public Map<String, Integer> getGeneIndex() {
		return geneIndex;
	}

	public void setGeneIndex(Map<String, Integer> geneIndex) {
		this.geneIndex = geneIndex;
	}
	
	public void modify(){
		// genes from different species that are neither predicted orthologs
		// nor blast hits are marked as orthologs
		
		for (int i=0; i<noOfGenes; i++){
			
			// Only the upper triangle is visited and each change is mirrored, which keeps the
			// matrix symmetric; the diagonal and same-species pairs are never set. Example: genes
			// from species A and B with 0.0 in both matrices become 1.0 at [i][j] and [j][i].
			for (int j=i+1; j<noOfGenes; j++){
				
				if(predictedOrthology[i][j] == 0.0 && 
						blastOrthology[i][j] == 0.0 &&
						!species[i].equals(species[j])){
					
					predictedOrthology[i][j] = 1.0;
					predictedOrthology[j][i] = 1.0;
				}
			}
		}
	}
	
	public String output(int index, boolean storeBitscore, boolean storeEvalue){
		String result = "#GeneFamily " + index + "\n";
		result += "#GeneNames\n";
		for (int i=0; i<noOfGenes; i++){
			result += genes[i] + "\t";
		}
		result += "\n";
		
		result += "#GeneSpeciesAssociations\n";
		for (int i=0; i<noOfGenes; i++){
			result += species[i] + "\t";
		}
		result += "\n";
		
		result += "#OrthologyMatrix\n";
		for (int i=0; i<noOfGenes; i++){
			for (int j=0; j<noOfGenes; j++){
                                // Any value of 0.5 or more is written as 1, which reduces
                                // fractional entries to a binary matrix.
                                if(predictedOrthology[i][j] < 0.5)
                                        result += "0\t";
                                else
				        result += "1\t";
			}
			result += "\n";
		}
		
		if(storeBitscore){
			result += "#Bitscores\n";
			for (int i=0; i<noOfGenes; i++){
				for (int j=0; j<noOfGenes; j++){
					// Values use Java's default double formatting, such as 0.0 or 1.0E-5, each
					// followed by a tab.
					result += bitscore[i][j] + "\t";
				}
				result += "\n";
			}
		}

		if(storeEvalue){
			result += "#E-values\n";
			for (int i=0; i<noOfGenes; i++){
				for (int j=0; j<noOfGenes; j++){
					result += evalue[i][j] + "\t";
				}
				result += "\n";
			}
		}
		result += "\n";
		return result;
	}
	
	/**
	 * Returns the flipped value with probability noiseProbability: for value true and probability
	 * 0.1, a draw of 0.05 gives 0.0 and a draw of 0.3 gives 1.0.
	 */
	private double noise(Random rand, boolean value, double noiseProbability){
		double x = rand.nextDouble();
		
		if (x < noiseProbability)
			return value ? 0.0 : 1.0;
		else
			return value ? 1.0 : 0.0;
	}
	
	public void addNoise(Random rand, int noiseType, double noiseProbability, String[] speciesNames){
		//check if noise is requested
		if(noiseType > 0){
			//check for prediction errors
			if (noiseType < 4){
				for (int i=0; i<predictedOrthology.length; i++){
					// j starts at i, so the diagonal is visited but excluded by the condition;
					// writing value to both [i][j] and [j][i] copies the upper triangle over the
					// lower one.
					for (int j=i; j<predictedOrthology[i].length; j++){
						double value = predictedOrthology[i][j];
						
						// Type 1 may flip both orthologs and non-orthologs, type 2 only entries
						// equal to 1.0, and type 3 only entries equal to 0.0; any other value
						// passes through unchanged.
						if (i!=j &&											// gene is not compared to itself
								!species[i].equals(species[j]) && 			// not from the same species
								((noiseType == 1 || noiseType == 2) && value == 1.0 ||	// orthology noise to orthologs
								(noiseType == 1 || noiseType == 3) && value == 0.0))	// or orthology noise to non orthologs
						{
							value = noise(rand, (value > 0.5), noiseProbability);
						}
						predictedOrthology[i][j] = value;
						predictedOrthology[j][i] = value;
						
					}
				}
			} else if(noiseType == 4) {
				// Type 4 reassigns each gene's species, with the given probability, to a uniformly
				// drawn name, which may be its current species.
				for (int i=0; i<species.length; i++){
					if (rand.nextDouble() < noiseProbability){
						species[i] = speciesNames[rand.nextInt(speciesNames.length)];
					}
				}
			}
		}
	}
	
	public int getNoOfGenes(){
		return noOfGenes;
	}
}
