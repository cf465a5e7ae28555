/*
 * Runs the gallery_list ListView of sound images and native ads through the inner
 * GalleryListViewAdapter. The constructor installs the adapter, and every other public method
 * finds the ListView again and casts its adapter, so they rely on the constructor having run.
 * Bitmaps are held in an LRU cache keyed by resource id, sized in kB to a quarter of the maximum
 * heap. getView either takes an image from the cache or starts a load with
 * BitmapLoaderFromResource. Each item's playing flag drives its play and pause buttons and its VU
 * meter, and taps are passed to the activity as play or pause requests.
 */
package com.ixterio.gotosleepbaby;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.collection.LruCache;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.medio.catchexception.CatchException;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.myutilities.ImageHolder;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;
import java.util.Iterator;

public class Gallery 
{	
	private LruCache<String, Bitmap> bitmapCache;
	private static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	/**
	 * Used to compare with the next onScroll call to tell the scroll direction.
	 */
	private int lastFirstVisibleItem = 0;
	private Typeface thinTypeface;
	/**
	 * Marks an item whose VU meter is not running for any sound.
	 */
	public static int NOT_ACTIVE = -1;
	private ArrayList<Integer> imageResIds;
	
	ImagesActivity activity;
	
	public Gallery(ImagesActivity activity, ArrayList<Integer> imageResIds)
    {
        this.activity = activity;
        this.imageResIds = imageResIds;
       
		// Example: a 256 MB heap gives 262144 kB, so the cache holds up to 65536 kB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory()/1024); // maximum heap size in kB
		final int cacheSize = maxMemory / 4;
		
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) 
		{
   			public int byteCountOf(Bitmap bitmap)
   			{
   				return bitmap.getByteCount();
   			}
    		
			// Sizes are counted in kB to match cacheSize. A 1080x1920 ARGB_8888 bitmap is
			// 8,294,400 bytes, which counts as 8100 kB; a bitmap under 1024 bytes counts as 0.
			protected int sizeInKb(String key, Bitmap value) 
			{
				return byteCountOf(value) / 1024; // Convert bytes to kB
			}

			@Override
			protected int sizeOf(String key, Bitmap value)
			{
				return sizeInKb(key, value);
			}
		};
		
		this.thinTypeface = Typeface.createFromAsset(activity.getAssets(), "Roboto-Thin.ttf");
		
        ListView listView = (ListView) this.activity.findViewById(R.id.gallery_list);
        // From Lollipop on, the list dispatches nested scrolls to its CoordinatorLayout parent, so
        // the app bar follows by itself and this listener only records the position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        	listView.setNestedScrollingEnabled(true);
			listView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					if (firstVisibleItem > lastFirstVisibleItem)
					{
					}
					else if(firstVisibleItem < lastFirstVisibleItem)
					{
					}
					lastFirstVisibleItem = firstVisibleItem;
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{

				}
			});
		}
		else
		{
			// Before Lollipop the app bar is moved by hand: a first visible item going from 3 to 4
			// collapses it, and going from 4 to 3 expands it.
			final AppBarLayout appBarLayout = (AppBarLayout)this.activity.findViewById(R.id.app_bar);

			listView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					if (firstVisibleItem > lastFirstVisibleItem)
					{
						// Scrolling down: collapse the app bar
						appBarLayout.setExpanded(false, true);
					}
					else if(firstVisibleItem < lastFirstVisibleItem)
					{
						// Scrolling up: expand the app bar
						appBarLayout.setExpanded(true, true);
					}
					lastFirstVisibleItem = firstVisibleItem;
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{

				}
			});
		}
        // A cache colour hint of 0 is transparent, so scrolling does not paint a solid colour
        // behind the rows.
        listView.setCacheColorHint(0);
        GalleryListViewAdapter galleryListViewAdapter = new GalleryListViewAdapter();
        listView.setAdapter(galleryListViewAdapter);
        listView.setBackgroundColor(Color.BLACK);
		listView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

			}
		});
    }
	
	/**
	 * Appends to the end of the adapter. addItemData takes width and height before the resource
	 * id, unlike this method. The list is not refreshed until update() is called.
	 */
	public void add(int sndPosition, String text, int imgResID, int imgWidth, int imgHeight)
	{
		ListView listView = (ListView) this.activity.findViewById(R.id.gallery_list);
		GalleryListViewAdapter galleryListViewAdapter = (GalleryListViewAdapter) listView.getAdapter();
		galleryListViewAdapter.addItemData(sndPosition, text, imgWidth, imgHeight, imgResID);
	}

	/**
	 * The ad is dropped unless position is below the current item count minus one; see
	 * insertNativeAd.
	 */
	public void addNativeAd(int position, NativeAd nativeAd)
	{
		ListView listView = (ListView) this.activity.findViewById(R.id.gallery_list);
		GalleryListViewAdapter galleryListViewAdapter = (GalleryListViewAdapter) listView.getAdapter();
		galleryListViewAdapter.insertNativeAd(position, nativeAd);
	}
	
	public void clearGalleryBackgroundColor()
	{
		ListView listView = (ListView) this.activity.findViewById(R.id.gallery_list);
		listView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Destroys the native ads and empties the list but keeps cached bitmaps; destroy() also evicts
	 * the cache.
	 */
	public void clear()
	{
		ListView listView = (ListView) this.activity.findViewById(R.id.gallery_list);
		GalleryListViewAdapter galleryListViewAdapter = (GalleryListViewAdapter) listView.getAdapter();
		galleryListViewAdapter.releaseItems();
	}
	
	public void update()
	{
		ListView listView= (ListView) activity.findViewById(R.id.gallery_list);
		GalleryListViewAdapter galleryListViewAdapter = (GalleryListViewAdapter) listView.getAdapter();
		galleryListViewAdapter.notifyDataSetChanged();
	}
	
	public void destroy()
	{
		ListView listView= (ListView) activity.findViewById(R.id.gallery_list);
		GalleryListViewAdapter galleryListViewAdapter = (GalleryListViewAdapter) listView.getAdapter();
		galleryListViewAdapter.releaseItems();
		bitmapCache.evictAll();
	}
	
	public boolean isShown()
	{
		ListView listView= (ListView) activity.findViewById(R.id.gallery_list);
		return listView.isShown();
	}
	
	/**
	 * Matches on sound position, not list index, and refreshes the list once for each gallery item
	 * that matches. Any exception is logged rather than thrown.
	 */
	public void setIsPlaying(int sndPosition)
	{
		ListView listView= (ListView) activity.findViewById(R.id.gallery_list);
        GalleryListViewAdapter galleryListViewAdapter = (GalleryListViewAdapter) listView.getAdapter();
		try
		{
			for (int i=0; i < galleryListViewAdapter.getCount(); i++)
			{
				ItemData _itemData = galleryListViewAdapter.getItem(i);
				if (_itemData.itemType == 0) // gallery item
				{
					if (sndPosition == _itemData.sndPosition)
					{
						_itemData.itemIsPlaying = true;
						galleryListViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		catch (Exception e)
		{
			CatchException.logException(e);
		}
	}
	
	/**
	 * Shows the button bar only if it is not already on screen; playAnimation chooses whether it
	 * zooms in.
	 */
	public void setPauseAndShowButtonBar(int position, boolean playAnimation)
	{
		LinearLayout showButton= (LinearLayout) activity.findViewById(R.id.button_bar);
		if (!showButton.isShown())
		{
			if (playAnimation)
			{
				Animation anim = AnimationUtils.loadAnimation(this.activity, R.anim.zoom_in);
				showButton.startAnimation(anim);
			}
			showButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void stopPlaying(int sndPosition)
	{
		ListView listView= (ListView) activity.findViewById(R.id.gallery_list);
        GalleryListViewAdapter galleryListViewAdapter = (GalleryListViewAdapter) listView.getAdapter();
		try
		{
			for (int i=0; i < galleryListViewAdapter.getCount(); i++)
			{
				ItemData _itemData = galleryListViewAdapter.getItem(i);
				if (_itemData.itemType == 0) // gallery item
				{
					if (sndPosition == _itemData.sndPosition)
					{
						_itemData.itemIsPlaying = false;
						// The stop time lets stopVuMeter tell a just-stopped sound from one that
						// was stopped earlier.
						_itemData.sndStoppedTime = SystemClock.uptimeMillis();
						galleryListViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		catch (Exception e)
		{
			CatchException.logException(e);
		}
	}
	
	/**
	 * Returns true as soon as any gallery item is flagged playing; native ads are skipped.
	 */
	public boolean checkIsPlaying()
	{
		ListView listView= (ListView) activity.findViewById(R.id.gallery_list);
        GalleryListViewAdapter galleryListViewAdapter = (GalleryListViewAdapter) listView.getAdapter();
		try
		{
			for (int i=0; i < galleryListViewAdapter.getCount(); i++)
			{
				ItemData _itemData = galleryListViewAdapter.getItem(i);
				if (_itemData.itemType == 0) // gallery item
				{
					if (_itemData.itemIsPlaying)
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			CatchException.logException(e);
		}
		return false;
	}
	
	/**
	 * position is a list index, which counts native ads, unlike the sound positions used by
	 * setIsPlaying and stopPlaying.
	 */
	public void startPlaying(int position)
	{
		ListView listView= (ListView) activity.findViewById(R.id.gallery_list);
        GalleryListViewAdapter galleryListViewAdapter = (GalleryListViewAdapter) listView.getAdapter();
        setPauseAndShowButtonBar(position, true);
        galleryListViewAdapter.setItemPlaying(position, true);
	}
	
	public void setSelected(int position)
	{
		ListView listView= (ListView) activity.findViewById(R.id.gallery_list);
		listView.setSelection(position);
	}

	public class GalleryListViewAdapter extends BaseAdapter
	{
		/**
		 * Holds gallery items (itemType 0) and native ads (itemType 1) in display order.
		 */
		private ArrayList<ItemData> items= new ArrayList<>();

		GalleryListViewAdapter()
		{
			items.clear();
		}

		private void addItemData(int sndPosition, String text, int imgSizeWidth, int imgSizeHeight, int imgResID)
		{
			ItemData _itemData= new ItemData(sndPosition, text, imgSizeWidth, imgSizeHeight, imgResID);
			items.add(_itemData);
		}

		private void insertNativeAd(int position, NativeAd unifiedNativeAd)
		{
			// The ad row takes the height of the first item so it matches the image rows; with no
			// items it is 0.
			int imgSizeHeight = 0;
			if (items.size() > 0)
			{
				ItemData _itemData = items.get(0);
				imgSizeHeight = _itemData.imgSizeHeight;
			}

			ItemData _itemData = new ItemData(unifiedNativeAd, imgSizeHeight);
			// Example: with 10 items, position 8 is inserted at index 8, while position 9 or more
			// is not inserted. With an empty list nothing is inserted.
			if (position < items.size() - 1)
			{
				items.add(position, _itemData);
			}
		}

		private void releaseItems()
		{
			// Each native ad is destroyed before the list is cleared, so its resources are not
			// left behind once it is dropped.
			Iterator<ItemData> iter= items.iterator();
			while (iter.hasNext())
			{
				ItemData _itemData = iter.next();
				if (_itemData.itemType == 1) // native ad
				{
					if (_itemData.nativeAd != null)
					{
						_itemData.nativeAd.destroy();
					}
				}
			}
			items.clear();
		}
		
		private boolean isItemPlaying(int position)
		{
			// An index past the end counts as not playing instead of throwing.
			if (position < items.size())
			{
				ItemData _itemData = items.get(position);
				return _itemData.itemIsPlaying;
			}
			return false;
		}
		
		private int countPlayingItems()
		{
			int playingItems = 0;
			for (int i=0; i < items.size(); i++)
			{
				ItemData _itemData = items.get(i);
				if (_itemData.itemIsPlaying)
				{
					playingItems++;
				}
			}
			return playingItems;
		}
		
		private void stopVuMeter(VuMeterView vuMeter, ItemData _itemData)
		{
			// Example: a sound stopped at 1000 ms and redrawn at 1150 ms is within 200 ms and gets
			// stop(true). Redrawn at 1300 ms, the meter is stopped with stop(false) and hidden.
			if (_itemData.isVuMeterActiveForSndPosition == _itemData.sndPosition && SystemClock.uptimeMillis() - _itemData.sndStoppedTime < 200)
		    { // If the vu meter was stopped only a moment ago, let it finish stopping
                vuMeter.stop(true);
            }
            else
            {
                vuMeter.stop(false);
                vuMeter.setVisibility(View.GONE);
            }
			// Reset on every stop, so the quick-stop path above applies only to the first redraw
			// after the meter was running.
			_itemData.isVuMeterActiveForSndPosition = Gallery.NOT_ACTIVE;
		}
		
		private void startVuMeter(VuMeterView vuMeter, ItemData _itemData)
		{
			vuMeter.setVisibility(View.VISIBLE);
            // Shows the meter with 20 blocks and records the sound it runs for, which stopVuMeter
            // checks later.
            vuMeter.setBlockNumber(20);
            vuMeter.resume(true);
            _itemData.isVuMeterActiveForSndPosition = _itemData.sndPosition;

		}

		private void setItemPlaying(int position, boolean isPlaying)
		{
			// Throws if position is past the end. Native ad rows are left unchanged, and the list
			// is refreshed only for gallery items.
			ItemData _itemData= items.get(position);
			if (_itemData.itemType == 0) // gallery item
			{
				_itemData.itemIsPlaying = isPlaying;
				if (!isPlaying)
				{
					_itemData.sndStoppedTime= SystemClock.uptimeMillis();
				}
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public ItemData getItem(int position)
		{
			// Returns null past the end instead of throwing; a negative position still throws from
			// ArrayList.get.
			if (position < items.size())
			{
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0, so the adapter does not provide stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call and convertView is not reused, so the listeners
			// and visibility below are always set on a fresh view.
			LayoutInflater inflater = null;
		 	View vi = null;
		 	final ItemData _itemData = items.get(position);
		 	
		 	if (_itemData.itemType == 0) // gallery item
		 	{
		 		inflater = LayoutInflater.from(parent.getContext());
		 		vi =  inflater.inflate(R.layout.gallery_list_item, null);
		 		final ImageView imgView = (ImageView) vi.findViewById(R.id.gallery_image);
		 		final ImageView imgButtonPause = (ImageView) vi.findViewById(R.id.button_pause);
		 		final ImageView imgButtonPlay = (ImageView) vi.findViewById(R.id.button_play);
		 		final FontTextView text = (FontTextView) vi.findViewById(R.id.gallery_text);
		 		final VuMeterView vuMeter = (VuMeterView) vi.findViewById(R.id.vumeter);

		 		ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.gallery_progress);
		 		imgButtonPlay.setOnClickListener(new View.OnClickListener()
		 		{
		 			@Override
		 			public void onClick(View v) 
		 			{
		 				// Play only asks the activity to start the sound; the item's playing flag
		 				// is not set here.
		 				int playingItems = countPlayingItems();
		 				if (playingItems < GroupedAudioPlayersMap.MAX_PLAYERS_NUMBER) // at most 5 sounds at once
		 				{
		 					ItemData _itemData= items.get(position);
		 					activity.setFromGalleryClickOnPlay(position, _itemData.sndPosition);
		 				}
		 				else
		 				{
		 					activity.toastTop(activity.getString(R.string.max_sounds_limit_text), BaseActivity.TOAST_TYPE_INFO);
		 				}
		 			}
		 		});
		 		
		 		imgView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View view)
					{
                        // Tapping the image toggles: a playing item is paused the same way as with
                        // the pause button, and otherwise it goes through the same player limit as
                        // the play button.
                        if (isItemPlaying(position))
                        {
                            setItemPlaying(position, false);
                            activity.setFromGalleryClickOnPause(_itemData.sndPosition);
                        }
                        else
                        {
			 				int playingItems = countPlayingItems();
			 				if (playingItems < GroupedAudioPlayersMap.MAX_PLAYERS_NUMBER) // at most 5 sounds at once
			 				{
			 					ItemData _itemData= items.get(position);
			 					activity.setFromGalleryClickOnPlay(position, _itemData.sndPosition);
			 				}
			 				else
			 				{
			 					activity.toastTop(activity.getString(R.string.max_sounds_limit_text), BaseActivity.TOAST_TYPE_INFO);
			 				}
                        }
					}
				});
		 		
		 		imgButtonPause.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View view)
					{
						// The flag is cleared and the list refreshed before the activity is told,
						// so the row switches back to the play button straight away.
						setItemPlaying(position, false);
						activity.setFromGalleryClickOnPause(_itemData.sndPosition);
					}
				});
		 		
		 		if (position < items.size())
		 		{
			 		ItemData _itemDataCurrent= items.get(position);
			 		
			 		if (_itemDataCurrent.itemIsPlaying)
			 		{
						imgButtonPlay.setVisibility(View.GONE);
						imgButtonPause.setVisibility(View.VISIBLE);
						startVuMeter(vuMeter, _itemData);
			 		}
			 		else
			 		{
						imgButtonPlay.setVisibility(View.VISIBLE);
			 			imgButtonPause.setVisibility(View.GONE);
						stopVuMeter(vuMeter, _itemData);
			 		}
		 		}
		 		else
		 		{
					imgButtonPlay.setVisibility(View.VISIBLE);
		 			imgButtonPause.setVisibility(View.GONE);
					stopVuMeter(vuMeter, _itemData);
		 		}

		 		text.setText(_itemData.itemText);
		 		// The image and scale containers get the item's height before any bitmap arrives,
		 		// so the row keeps its final size while loading.
		 		imgView.getLayoutParams().height= _itemData.imgSizeHeight;
		 		LinearLayout itemScale= (LinearLayout) vi.findViewById(R.id.scale);
		 		ViewGroup.LayoutParams paramsScale= itemScale.getLayoutParams();
		 		paramsScale.height= _itemData.imgSizeHeight;
		 		itemScale.setLayoutParams(paramsScale);
		 		Bitmap bitmap= null;
		 		if (bitmapCache != null)
				{
					// The cache key is the resource id as a string, the cache's String key type.
					bitmap = bitmapCache.get(String.valueOf(items.get(position).itemResId));
					if (bitmap != null)
					{
						imgView.setImageBitmap(bitmap);
					}
				}
		 		
		 		if (bitmap == null)
				{
		 			// On a cache miss the image shows black with a progress bar. The ImageHolder
		 			// tag carries the progress bar and the row position for the loader, which is
		 			// given the same cache.
		 			imgView.setBackgroundColor(Color.BLACK);
					
					ImageHolder imgHolder = new ImageHolder();
					imgHolder.progress = progressBar;
					imgHolder.position = position;
					imgView.setTag(imgHolder);
					progressBar.setVisibility(View.VISIBLE);
				
					BitmapLoaderFromResource.loadBitmap(activity, items.get(position).itemResId, imgView, items.get(position).imgSizeWidth,
                            items.get(position).imgSizeHeight, bitmapConfig, bitmapCache);
				}
				else
				{
					progressBar.setVisibility(View.INVISIBLE);
				}
		 	}
		 	else
		 	{
		 		inflater = LayoutInflater.from(parent.getContext());
		 		// Any item other than a gallery item gets the ad layout, but it is filled only
		 		// when itemType is 1 and the layout has an ad_view.
		 		vi =  inflater.inflate(R.layout.gallery_list_item_unified_nativead, null);
		 		NativeAdView adView = (NativeAdView) vi.findViewById(R.id.ad_view);
				if (adView != null)
				{
					if (_itemData.itemType == 1) // native ad
					{
						NativeAdsHelper.registerNativeAdView(adView);
						// The thin typeface and the activity's A/B test state are passed in for
						// styling the ad view.
						NativeAdsHelper.populateNativeAdView(_itemData.nativeAd, adView, thinTypeface, activity.getABTestState());
					}
				}
		 	}
		 	
		 	return vi;
		}
	}
}
