/*
 * Stores the clipping list as one JSON array in a hidden file inside a clipbook directory, and
 * rewrites that whole file on every change. readPersistance makes sure the directory and file
 * exist, parses the text into maps and rebuilds ClippingFile objects through
 * ClippingFile.buildFromStringMap. saveFile and removeFile read the list, change it and write it
 * back. The static lastReadFailed flag holds the result of the most recent read only, so callers
 * check it right after readPersistance and before writing, which keeps a failed read from
 * overwriting stored data.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClippingDAO {
	
	public static final String ClippingDAOTag = "clippingDAO";
	public static final String PERSISTANCE_FILE = ".clippingPersistance"; 
	
	private static boolean lastReadFailed;
	
	public static void createGsonFile(Context context, String clipbookPath){
		
		File fileDirectory = new File(clipbookPath);
		
		if(!fileDirectory.exists() || !fileDirectory.isDirectory()){
			
			fileDirectory.mkdirs();
		}
		File gsonFile = new File(clipbookPath + File.separator + PERSISTANCE_FILE);
		
		// A new file is seeded with an empty JSON array, so the first read parses to an empty
		// list.
		if(!gsonFile.exists() || gsonFile.isDirectory()){
			
			try {
				gsonFile.createNewFile();
				String emptyHistory = new Gson().toJson(new ArrayList<ClippingFile>());
				
				saveJsonFile(clipbookPath + File.separator + PERSISTANCE_FILE, context, emptyHistory);
				
			} catch (IOException e) {
				Log.e(ClippingDAOTag, "Create Gson File Failed!");
				
			}
		}
	}
	
	public static  List<ClippingFile> readPersistance (Context context, String clipbookPath)
	{
		createGsonFile(context, clipbookPath);
		// The flag is reset before reading, so only an IOException during this read sets it.
		lastReadFailed = false;
		
		StringBuilder fileContent = new StringBuilder();
		try {
			String myInternalFile = clipbookPath + File.separator + PERSISTANCE_FILE;
			
			File myFileInput = new File(myInternalFile);
			InputStreamReader inputStreamReader = null;
			
			if(myFileInput.exists()){
				FileInputStream fileInputStream = new FileInputStream(myFileInput);
				inputStreamReader = new InputStreamReader(fileInputStream);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				 
				try {
					// Lines are joined without separators; JSON tolerates this because line breaks
					// are only whitespace between tokens.
					while ((receiveString = reader.readLine()) != null) {
						fileContent.append(receiveString);
					}
				} finally {
					inputStreamReader.close();
				}
			}
		} catch (IOException e) {
			lastReadFailed = true;
		}
		
		String json = fileContent.toString();
		Gson gson = new Gson();
		// Gson turns each object into a Map keyed by field name, with numbers as Double; an empty
		// file yields null, which becomes an empty list below.
		List<Map<String, Object>> clippingPersistenceList = gson.fromJson(json, List.class);
		List<ClippingFile> clippingPersistenceListFinal = new ArrayList<ClippingFile>();
		
		if (clippingPersistenceList == null) {
			return new ArrayList<ClippingFile>();
		}
		// Null array elements are skipped, and the result keeps the stored order.
		for (Map<String,Object> clipPersistenceFile : clippingPersistenceList) {
			
			if (clipPersistenceFile != null) {
				ClippingFile f = ClippingFile.buildFromStringMap(clipPersistenceFile);
	            clippingPersistenceListFinal.add(f);
			}
		}
		return clippingPersistenceListFinal;
	}
	
	public static void removeFile(Context context, ClippingFile clipping, String clipbookPath) {
		
		List<ClippingFile> list = readPersistance(context, clipbookPath);
		// Writing after a failed read would replace the stored list with the partial result, so
		// the method returns without saving.
		if (lastReadFailed) {
			return;
		}
		List<ClippingFile> listToDelete = new ArrayList<ClippingFile>();
		for(ClippingFile file : list){
			
			// Only top-level entries are compared, so clips held inside a directory's child list
			// are not searched. Matching uses the subclasses' equals, so a clip matches on
			// description and path.
			if(file.equals(clipping))
			{
				listToDelete.add(file);
			}
		}
		list.removeAll(listToDelete);
		// The file is rewritten even when nothing matched.
		saveFiles(context, list, clipbookPath);
		listToDelete.clear();
		
	}
	/**
	 * Appends without checking for duplicates. Returns false without writing when the stored
	 * list could not be read, otherwise true.
	 */
	public static boolean saveFile(Context context, ClippingFile fileToAdd, String clipbookPath) {
		
		List<ClippingFile> list = readPersistance(context, clipbookPath);
		if (lastReadFailed) {
			return false;
		}
		list.add(fileToAdd);
		String json = new Gson().toJson(list);
		
		saveJsonFile(clipbookPath + File.separator + PERSISTANCE_FILE, context, json);
		
		return true;
	}
	
	/**
	 * Replaces the whole stored list with listToAdd; the result is always true because
	 * saveJsonFile swallows write errors.
	 */
	public static boolean saveFiles(Context context, List<ClippingFile> listToAdd, String clipbookPath){
		
		String json = new Gson().toJson(listToAdd);
		saveJsonFile(clipbookPath + File.separator + PERSISTANCE_FILE, context, json);
		return true;
	}
	
	private static void saveJsonFile(String filePath, Context context, String json){
		FileOutputStream fosA = null;
		try {
			File newFile = new File(filePath);
			if(!newFile.exists()){
				newFile.createNewFile();
			}
			
			// Passing false opens the file in overwrite mode, so each save replaces the previous
			// JSON entirely; getBytes uses the platform default charset.
			fosA = new FileOutputStream(newFile, false);
			String output = json;
			fosA.write(output.getBytes());
			fosA.close();
		} catch (Exception e) {
			// Errors are only printed, so callers cannot tell that the write failed.
			e.printStackTrace();
		} finally {
			if (fosA != null) {
				try {
					fosA.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
