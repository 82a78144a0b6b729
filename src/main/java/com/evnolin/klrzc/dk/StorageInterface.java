/*
 * Contract for reporting external and internal storage details and listing storage paths.
 */
package com.evnolin.klrzc.dk;

interface StorageInterface 
{    
	StorageInfo getExternalInfo();    
	      
	StorageInfo getInternalInfo();    
	
	String[] getStoragePaths();
}
