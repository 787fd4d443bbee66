/*
 * Shows a screen of promoted apps backed by a PromoWallParser. onCreate finds the views, asks
 * ThaliaAdManager for a banner and starts a background task that builds the parser and calls
 * parseXML. Back on the UI thread, the task shows an optional featured app block and fills the
 * RecyclerView from the parser's public lists, or shows the empty-list text if parsing threw.
 * Tapping a row or the featured button opens the matching market link with an ACTION_VIEW intent.
 * Back goes through an interstitial first, and the banner follows the activity's pause, resume and
 * destroy.
 */
package com.caldevo.color.effects.photo.editor.promotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.caldevo.color.effects.photo.editor.R;

import helpers.ThaliaAdManager;

import java.io.IOException;
import java.net.MalformedURLException;

public class PromoWall extends Activity implements View.OnClickListener, PromoWallRecyclerAdapter.ListViewClickListener,
								 ThaliaAdManager.BannerListenerInterface, ThaliaAdManager.OnInterstitialClosed {

	/**
	 * Holds the banner once bannerLoaded reports it visible; it is not filled anywhere else.
	 */
	RelativeLayout BannerHolder;
	AdView Banner;
	ImageView backButton;
	
	/**
	 * Shared by the task, which creates it in onPreExecute and dismisses it in onPostExecute, and
	 * by onDestroy, which clears it if the screen closes mid-load.
	 */
	ProgressDialog dialog;
	RecyclerView promoRecycler;
	TextView emptyListTextView;
	PromoWallRecyclerAdapter promoRecyclerAdapter;
	
	View oneAppView;
	RelativeLayout oneAppLayout;
	ImageView onePromoGraphicImage;
	TextView oneAppTitle;
	LinearLayout oneButton;
	
	DisplayImageOptions options;
	
	/**
	 * Assigned on the background thread in doInBackground and read on the UI thread afterwards;
	 * its list indexes match adapter row positions.
	 */
	PromoWallParser promoParser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo_wall);
		initialize();
		
		// The activity is both the context and the banner listener. Banner may be null, so every
		// later use checks it.
		Banner = ThaliaAdManager.getInstance().createBanner(this, this);
		// Must run after initialize, since onPreExecute and onPostExecute touch the views found
		// there.
		new DownloadCrossPromotionApps().execute();
	}

	void initialize() {		
		BannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);
		
		backButton = (ImageView) findViewById(R.id.promo_back_button);
		backButton.setOnClickListener(this);
		
		emptyListTextView = (TextView) findViewById(R.id.emptyListText);
		
		promoRecycler = (RecyclerView) findViewById(R.id.promo_recycler);
		LinearLayoutManager promoRecyclerLayoutManager = new LinearLayoutManager(PromoWall.this);
		promoRecyclerLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		promoRecycler.setHasFixedSize(true);
		promoRecycler.setLayoutManager(promoRecyclerLayoutManager);
		promoRecycler.setItemAnimator(new DefaultItemAnimator());
		// List and empty text both start hidden; onPostExecute decides which one shows.
		promoRecycler.setVisibility(View.GONE);
		emptyListTextView.setVisibility(View.GONE);

		oneAppLayout = (RelativeLayout) findViewById(R.id.promo_app);
		oneAppLayout.setVisibility(View.GONE);
		oneAppView = findViewById(R.id.one_app_promo_layer);
		onePromoGraphicImage = (ImageView) oneAppView.findViewById(R.id.one_app_promo_feature);
		oneAppTitle = (TextView) oneAppView.findViewById(R.id.one_app_title);
		oneButton = (LinearLayout) oneAppView.findViewById(R.id.one_app_button);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.promo_back_button:
			onBackPressed();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// If no interstitial is shown, the screen closes at once. Otherwise closing waits for
		// interstitialClosed with the same Back position.
		if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// Dismissing the dialog here keeps a still-showing progress dialog from outliving the
		// activity when it is destroyed during loading.
		if (Banner != null) {
			Banner.destroy();
		}
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void listViewClickListener(View v, int position) {
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		// position indexes appMarketLinks. This is valid because the adapter is built from the
		// same parser lists and counts its rows from appMarketLinks.
		intent.setData(Uri.parse(promoParser.appMarketLinks.get(position)));  
		
		Log.v("LINK_TEST", promoParser.appMarketLinks.get(position));
		
		try {  
			startActivity(intent);  
		} catch (ActivityNotFoundException e) {  
			Toast.makeText(getApplicationContext(), "Error while starting Google Play Store, please try again later!", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void interstitialClosed(int interstitialPosition) {
        // Only the interstitial opened by onBackPressed closes the screen; other positions leave
        // it open.
        if(interstitialPosition == getResources().getInteger(R.integer.Back)) {
            finish();
        }
	}
	
	@Override
	public void onPause() {
		if (Banner != null) {
			Banner.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (Banner != null) {
			Banner.resume();
		}
	}

	@Override
	public void bannerLoaded(boolean visible) {
		// A false flag leaves the holder unchanged.
		if (visible) {
			if (Banner != null) {
				if (BannerHolder != null) { 
					// The holder is cleared first so that a repeated callback does not add the
					// banner to a parent it already has.
					BannerHolder.removeAllViews();
					BannerHolder.addView(Banner);
					BannerHolder.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Parameters are unused. The result is 1 when parseXML returned normally and -1 when it threw.
	 * errorMessage receives the exception text or a class-name fallback.
	 */
	class DownloadCrossPromotionApps extends AsyncTask<Integer, Integer, Integer> {
		
		String errorMessage = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			emptyListTextView.setVisibility(View.GONE);
			promoRecycler.setVisibility(View.VISIBLE);
			
	        // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
	        dialog = new ProgressDialog(PromoWall.this, 0);
	        dialog.setMessage("Loading application list...");
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {

			// 1 means parseXML kept at least one app row. Otherwise it throws and doInBackground
			// returns -1.
			if (result == 1) {
				// The featured block is shown only when the parser set oneAppExists to 1, meaning
				// a oneApp entry whose link does not contain this app's package.
				if ((promoParser != null) && (promoParser.oneAppExists == 1)) {
					try {
						// Initializes the shared ImageLoader with a 1 MiB LRU memory cache (1024 *
						// 1024 = 1,048,576). The adapter constructor runs the same init.
						ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(PromoWall.this)
					        .memoryCache(new LruMemoryCache(1024 * 1024))
					        .discCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
						ImageLoader.getInstance().init(config);
						
						// The loading drawable stands in while loading, for an empty URI and on
						// failure. Loaded images are kept in memory.
						options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.loading)
							.showImageForEmptyUri(R.drawable.loading)
							.showImageOnFail(R.drawable.loading)
							.cacheInMemory(true)
							.build();
						
						ImageLoader.getInstance().displayImage(promoParser.onePromoGraphic, onePromoGraphicImage, options);
					
						oneAppTitle.setText(promoParser.oneTitle);
						
						oneButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW);  
								intent.setData(Uri.parse(promoParser.oneMarketLink));  
								
								try {  
									startActivity(intent);  
								} catch (ActivityNotFoundException e) {  
									Toast.makeText(getApplicationContext(), "Error while starting Google Play Store, please try again later!", Toast.LENGTH_SHORT).show();
								}
							}
						});
						oneAppLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						oneAppLayout.setVisibility(View.GONE);
					}
				} else {
					oneAppLayout.setVisibility(View.GONE);
				}
				
				// The lists are created in the parser's constructor, so these checks pass whenever
				// promoParser exists.
				if ((promoParser != null) && (promoParser.appCategories != null) && (promoParser.appTitles != null)) {
					try {				
						promoRecyclerAdapter = new PromoWallRecyclerAdapter(getApplicationContext(), PromoWall.this, promoParser.appTitles, 
																			promoParser.appIconLinks, promoParser.appMarketLinks, promoParser.appCategories);
				      	promoRecycler.setAdapter(promoRecyclerAdapter);	
				      	emptyListTextView.setVisibility(View.GONE);
						promoRecycler.setVisibility(View.VISIBLE);		      
					} catch (Exception e) {
						// The exception message is kept when present. Otherwise a fixed name is
						// chosen by the first matching instanceof branch.
						if (e.getMessage() != null) {
							errorMessage = e.getMessage();
						} else {
							if (e instanceof NullPointerException) {
								errorMessage = "NullPointerException";
							}
							else if (e instanceof IOException) {
								errorMessage = "IOException";
							}
							else if(e instanceof MalformedURLException) {
								errorMessage = "MalformedURLException";
							} else {
								errorMessage = "Exception";
							}
						}
					}
				}		
			} else {
				// Failure branch: the list is hidden and the empty text shown, but the featured
				// app can still appear because its fields are filled independently of the list.
				Log.v("VISIBILITY_TEST", "don't show!");
				emptyListTextView.setVisibility(View.VISIBLE);
				promoRecycler.setVisibility(View.GONE);
				
				if ((promoParser != null) && (promoParser.oneAppExists == 1)) {
					try {
						ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(PromoWall.this)
					        .memoryCache(new LruMemoryCache(1024 * 1024))
					        .discCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
						ImageLoader.getInstance().init(config);
						
						options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.loading)
							.showImageForEmptyUri(R.drawable.loading)
							.showImageOnFail(R.drawable.loading)
							.cacheInMemory(true)
							.build();
						
						ImageLoader.getInstance().displayImage(promoParser.onePromoGraphic, onePromoGraphicImage, options);
					
						oneAppTitle.setText(promoParser.oneTitle);
						
						oneButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW);  
								intent.setData(Uri.parse(promoParser.oneMarketLink));  
								
								try {  
									startActivity(intent);  
								} catch (ActivityNotFoundException e) {  
									Toast.makeText(getApplicationContext(), "Error while starting Google Play Store, please try again later!", Toast.LENGTH_SHORT).show();
								}
							}
						});
						
						oneAppLayout.setVisibility(View.VISIBLE);
						// When the featured app is shown, the empty text is hidden again, so only
						// the featured block is visible.
						emptyListTextView.setVisibility(View.GONE);
					} catch (Exception e) {
						oneAppLayout.setVisibility(View.GONE);
					}
				} else {
					oneAppLayout.setVisibility(View.GONE);
				}
			}
			
			// Runs after both branches. The null check covers onDestroy having already cleared the
			// dialog.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = null;
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			
			// The parser and its network reads are created and run here, off the UI thread.
			promoParser = new PromoWallParser(PromoWall.this);
			try {
				promoParser.parseXML();
			} catch (Exception e) {
				if (e.getMessage() != null) {
					errorMessage = e.getMessage();
				} else {
					if (e instanceof NullPointerException) {
						errorMessage = "NullPointerException";
					}
					else if (e instanceof IOException) {
						errorMessage = "IOException";
					}
					else if(e instanceof MalformedURLException) {
						errorMessage = "MalformedURLException";
					} else {
						errorMessage = "Exception";
					}
				}
				// Any exception from parseXML returns -1, including the one it throws when no rows
				// were kept.
				return -1;
			}			
			return 1;
		}
	}	
}
