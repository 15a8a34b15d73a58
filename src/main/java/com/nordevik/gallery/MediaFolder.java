/*
 * Mutable record of a folder's name, item count and three file names.
 */
package com.nordevik.gallery;

public class MediaFolder {
	public int amount;
	public String name;
	public String first_file_name;
	public String second_file_name;
	public String third_file_name;
	
	/**
	 * Fields start at zero and empty strings, not null.
	 */
	public MediaFolder() {
		amount = 0;
		name = "";
		first_file_name = "";
		second_file_name = "";
		third_file_name = "";
	}
}
