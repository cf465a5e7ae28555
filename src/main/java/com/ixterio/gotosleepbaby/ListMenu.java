/*
 * Builds the entries of the app menu, each an image resource id and a text that may be styled, in
 * a fixed order. The notification permission entry is added only while notifications are not
 * allowed, and the battery entry only while battery optimizations are on. Callers can later drop
 * an entry by its image id.
 */
package com.ixterio.gotosleepbaby;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.ixterio.gotosleepbaby.util.Utilities;

import java.util.ArrayList;

public class ListMenu {
	public ArrayList<menuItem> menuListArray;
	
	/**
	 * The no-argument constructor leaves an entry with image id -1 and empty text.
	 */
	public class menuItem{
		public int listItemImage = -1;
		public SpannableString listItemName = new SpannableString("");

		public menuItem(){
			
		}
		public menuItem(int im, SpannableString name){
			listItemImage = im;
			listItemName = name;
		}
	}
	
	public  ListMenu(Context context){
		
		menuListArray = new ArrayList <menuItem>();
		
		menuListArray.add(new menuItem(R.drawable.menu_buttons_more,
				 					   new SpannableString(context.getString(R.string.otherAppsTitle))));
		
		menuListArray.add(new menuItem(R.drawable.menu_buttons_message,
		   							   new SpannableString(context.getString(R.string.errorReport))));
		
		menuListArray.add(new menuItem(R.drawable.menu_buttons_hand,
		   							   new SpannableString(context.getString(R.string.rateBtnTxt))));
		
		menuListArray.add(new menuItem(R.drawable.menu_buttons_share,
		   							   new SpannableString(context.getString(R.string.shareApp))));
		
		menuListArray.add(new menuItem(R.drawable.menu_buttons_licence,
		   							   new SpannableString(context.getString(R.string.licence))));
		
		menuListArray.add(new menuItem(R.drawable.menu_buttons_termofuse,
		   							   new SpannableString(context.getString(R.string.terms_of_use))));
		
		// Only shown while the app may not post notifications.
		if (!Utilities.isPostNotificationAllowed(context))
		menuListArray.add(new menuItem(R.drawable.button_menu_notifi_permission,
					   				   new SpannableString(context.getString(R.string.menu_notification_permission))));
		
		if (com.medio.myutilities.Utilities.checkIfBatteryOptimizationsIsOn(context))
		{
			// The newline splits the entry into a title line and a description.
			final String titleLine = context.getString(R.string.battery_optimization_settings) + "\n";
			SpannableString settingsText = new SpannableString(titleLine + context.getString(R.string.battery_optimization_description));
			// Both spans run from the end of the title line to the end of the text, so only the
			// description is drawn at half size and in red.
			settingsText.setSpan(new RelativeSizeSpan(0.5f), titleLine.length(), settingsText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			settingsText.setSpan(new ForegroundColorSpan(Color.RED), titleLine.length(), settingsText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			menuListArray.add(new menuItem(R.drawable.button_menu_battery_opt,
					settingsText));
		}
		
		// Always added last, after any conditional entries.
		menuListArray.add(new menuItem(R.drawable.menu_buttons_removeads,
				  					   new SpannableString(context.getString(R.string.removeAdView))));
	}
	
	/**
	 * Removes only the first entry with a matching image id; stopping at once also avoids walking
	 * the list after it shifts.
	 */
	public void removeItem(int imageId){
		if (menuListArray != null)
		{
			for (int i = 0; i < menuListArray.size(); i++)
			{
				if(menuListArray.get(i).listItemImage == imageId)
				{
					menuListArray.remove(i);
					break;
				}
			}
		}
	}
}
