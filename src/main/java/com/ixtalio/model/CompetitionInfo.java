/*
 * Pairs a competition's name and id with an image count, the only private field, which is read and
 * changed through its getter and setter.
 */
package com.ixtalio.model;

public class CompetitionInfo {

	public String competitionName ;
	public int competitionId;
	private int imageCount;
	
	public CompetitionInfo(String compName, int compId, int imageCount){
		this.competitionName = compName;
		this.competitionId = compId;
		this.imageCount = imageCount;
	}

	public void setImageCount(int compCount) {
		this.imageCount = compCount;		
	}

	public int getImageCount() {
		return imageCount;
	}

	
}
