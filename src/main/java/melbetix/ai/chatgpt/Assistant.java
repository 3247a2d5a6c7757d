/*
 * Holds one assistant's record in mutable fields set at construction or by setters. Its vector
 * store IDs form a list in which the first element counts as the current store. Setting a store ID
 * pushes it to the front, and reading returns that front element. The user ID is not a field but
 * is looked up under the "user_id" key of the metadata map.
 */
package melbetix.ai.chatgpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Assistant {

	private String id;
	private int createdAt;
	private String name;
	private String model;
	private String instructions;
	private List<String> vectorStoreIds;
	private Map<String, String> metaData;
	
	public Assistant(String id, int createdAt, String name, String model, String instructions,
																							List<String> vectorStoreIds,
																							Map<String, String> metaData) {
		
		this.id = id;
		this.createdAt = createdAt;
		this.name = name;
		this.model = model;
		this.instructions = instructions;
		this.vectorStoreIds = vectorStoreIds;
		this.metaData = metaData;
	}
	
	public String getId() { return this.id; }
	
	public int getCreatedAt() { return this.createdAt; }
	
	public String getName() { return this.name; }
	
	public String getModel() { return this.model; }
	
	public String getInstructions() { return this.instructions; }
	
	public List<String> getVectorStoreIds() { return this.vectorStoreIds; }
	
	/**
	 * Returns null when the list is null or empty, otherwise element 0; with ["a","b"] it yields
	 * "a".
	 */
	public String getVectorStoreID() {
		
		String id = null;
		if (vectorStoreIds != null && ! vectorStoreIds.isEmpty())
			id = vectorStoreIds.get(0);
		return id;
	}
	
	public Map<String, String> getMetaData() { return metaData; }
	
	/**
	 * Yields null both when there is no metadata map and when the map lacks a "user_id" entry.
	 */
	public String getUserID() {
		
		String uid = null;
		if (metaData != null)
			uid = metaData.get("user_id");
		return uid;
	}
	
	public void setId(String id) { this.id = id; }
	
	public void setCreatedAt(int createdAt) { this.createdAt = createdAt; }

	public void setName(String name) { this.name = name; }
	
	public void setModel(String model) { this.model = model; }
	
	public void setInstructions(String instructions) { this.instructions = instructions; }
	
	/**
	 * Creates the list on first use, so an assistant built with null store IDs can still take one.
	 */
	public void setVectorStoreID(String vid) {
		
		if (vectorStoreIds == null)
			vectorStoreIds = new ArrayList<String>();
		// Inserts at index 0 and shifts older IDs back; after setting "x" on ["a"] the list is
		// ["x","a"] and getVectorStoreID returns "x".
		vectorStoreIds.addFirst(vid);
	}
	
	public void setMetaData(Map<String, String> metaData) { this.metaData = metaData; }
}
