/*
 * Holds one list entry that is either a sound item or a native ad, told apart by itemType. Each
 * kind has its own constructor, and each starts not playing and not set as a ringtone.
 */
package com.ixterio.gotosleepbaby;

import com.google.android.gms.ads.nativead.NativeAd;

public class ItemData{
	
	//set the item type for ad
		public static final int ITEM_TYPE_NORMAL = 0;
		public static final int ITEM_TYPE_UNIFIED_AD = 1;
		
		public int itemResId;
		public String itemText;
	  	public boolean itemIsPlaying;
	  	public boolean itemIsRingtoneSetting;
	  	public int sndPosition;
	  	public long sndStoppedTime;
	  	/**
	  	 * Starts as Gallery.NOT_ACTIVE in both constructors.
	  	 */
	  	public int isVuMeterActiveForSndPosition; 
	  	public int imgSizeWidth;
	  	public int imgSizeHeight;
	  	public int itemType;		//item type for ad view
	  	public NativeAd nativeAd;
		
	  	
	  	
	  	/**
	  	 * Builds a normal sound entry; sndPosition links the entry to its sound.
	  	 */
	  	ItemData(int itemResId, String itemText, int imgSizeWidth, int imgSizeHeight, int sndPosition){
	  		this.itemResId = itemResId;
	  		this.imgSizeWidth = imgSizeWidth;
	  		this.imgSizeHeight = imgSizeHeight;
	  		this.itemText = itemText;
	  		
	  		this.itemIsPlaying = false;
	  		this.itemIsRingtoneSetting = false;
	  		
	  		this.itemType = ITEM_TYPE_NORMAL;
	  		
	  		this.sndPosition = sndPosition;
	  		this.sndStoppedTime = 0;
	  		this.isVuMeterActiveForSndPosition = Gallery.NOT_ACTIVE;
	  		this.nativeAd = null;
	  	}
	  	//Constructor for AD
	  	 ItemData(NativeAd nativeAd, int imgSizeHeight) {
	 		this.itemResId = 0;
	 		// An ad entry has no image resource or width, only the height it is given.
	 		this.imgSizeWidth = 0;
	 		this.imgSizeHeight = imgSizeHeight;
	 		this.itemText = "";
	 		
	 		this.itemIsPlaying = false;
	 		this.itemIsRingtoneSetting = false;
	 		
	 		this.itemType = ITEM_TYPE_UNIFIED_AD;
	 		
	 		// -1 means the entry has no sound position.
	 		this.sndPosition = -1;
	 		this.sndStoppedTime = 0;
	 		
	 		this.isVuMeterActiveForSndPosition = Gallery.NOT_ACTIVE;
	 		
	 		this.nativeAd = nativeAd;
	 	}
}
