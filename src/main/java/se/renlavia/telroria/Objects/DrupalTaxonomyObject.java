/*
 * Plain mutable holder for one taxonomy term: identifiers, tree position, display text, a suffix
 * and a selection flag, each behind a getter/setter pair that stores values without checks.
 */
package se.renlavia.telroria.Objects;

public class DrupalTaxonomyObject {
	private int depth;
	private boolean isSelected;
	private int parentID;
	private int vid;
	private int weight;
	private String tagName;
	private String tagDescription;
	private int tagID;
	
	private String suffix;

	/**
	 * Until setters run, every int is 0, the flag is false and the strings are null, so an unset
	 * ID cannot be told apart from ID 0.
	 */
	public DrupalTaxonomyObject() {

	}
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	public String getTagName() {
		return tagName;
	}
	
	/**
	 * The setter drops the "is" prefix while the getter keeps it, the usual bean naming for a
	 * boolean property.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setTagDescription(String tagDescription) {
		this.tagDescription = tagDescription;
	}
	public String getTagDescription() {
		return tagDescription;
	}
	
	public void setTagID(int tagID) {
		this.tagID = tagID;
	}
	public int getTagID() {
		return tagID;
	}
	public void setDepth(int depth) {
		this.depth = depth;
	}
	
	public int getDepth() {
		return depth;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	public int getWeight() {
		return weight;
	}
	public void setVid(int vid) {
		this.vid = vid;
	}
	
	public int getVid() {
		return vid;
	}
	public void setParentID(int parentID) {
		this.parentID = parentID;
	}
	
	public int getParentID() {
		return parentID;
	}
	public String getSuffix() {
		return suffix;
	}
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
