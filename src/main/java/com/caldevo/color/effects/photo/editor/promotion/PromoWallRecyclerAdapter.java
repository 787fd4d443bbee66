/*
 * Binds parallel title and icon lists to RecyclerView rows and reports row taps through
 * ListViewClickListener with the row position. The constructor initializes the shared ImageLoader
 * and builds the display options. Each bind sets the title text and asks ImageLoader to load the
 * icon link into the row's ImageView. Row count comes from the market-link list, so the title and
 * icon lists must be at least that long.
 */
package com.caldevo.color.effects.photo.editor.promotion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.caldevo.color.effects.photo.editor.R;

import java.util.ArrayList;

public class PromoWallRecyclerAdapter extends RecyclerView.Adapter<PromoWallRecyclerAdapter.ViewHolder> {
	
	private ListViewClickListener itemClickListener;
	Context mContext;
	DisplayImageOptions options;
	
	ArrayList<String> appTitles;
	ArrayList<String> appIconLinks;
	ArrayList<String> appMarketLinks;
	ArrayList<String> appCategories;
	/**
	 * Captured at construction; getItemCount reads the list size directly instead.
	 */
	int numberOfElements;
	
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
       
    	TextView txtlatestAppTitle;
		ImageView latestAppIcon;
		
        public ViewHolder(View v) {
            super(v);
            
            // The whole row view takes taps, not just the title or icon.
            v.setOnClickListener(this);
    		txtlatestAppTitle = (TextView) v.findViewById(R.id.latestAppTitle);
    		latestAppIcon = (ImageView) v.findViewById(R.id.latestAppIcon);
        }
        
        @Override
        public void onClick(View v) {
            // getPosition gives the row index, which the listener uses to look up the market link.
            itemClickListener.listViewClickListener(v, getPosition());
        }
    }
    
	public interface ListViewClickListener {
		public void listViewClickListener(View v, int position);
	}
    
    public PromoWallRecyclerAdapter(Context mContext, ListViewClickListener listener, 
    								ArrayList<String> appTitles, ArrayList<String> appIconLinks, 
    								ArrayList<String> appMarketLinks, ArrayList<String> appCategories) {
    	
		this.mContext = mContext;
		itemClickListener = listener;
		
		// ImageLoader is a singleton. This init uses the same 1 MiB LRU cache and file-name
		// generator as PromoWall.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.mContext)
		        .memoryCache(new LruMemoryCache(1024 * 1024))
		        .discCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();
		ImageLoader.getInstance().init(config);
		
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loading)
			.showImageForEmptyUri(R.drawable.loading)
			.showImageOnFail(R.drawable.loading)
			.cacheInMemory(true)
			.build();
				
    	// The caller's list references are stored as they are, so rebinding reads their current
    	// contents.
    	this.appTitles = appTitles;
    	this.appIconLinks = appIconLinks;
    	this.appMarketLinks = appMarketLinks;
    	this.appCategories = appCategories;
		
		numberOfElements = appMarketLinks.size();
	}
    
    @Override
    public PromoWallRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_wall_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	
    	// position must be valid for appTitles and appIconLinks. The parser adds to all four lists
    	// together, so their sizes match.
    	holder.txtlatestAppTitle.setText(appTitles.get(position));
		ImageLoader.getInstance().displayImage(appIconLinks.get(position), holder.latestAppIcon, options);
    }
        
    @Override
    public int getItemCount() {
        // Rows follow appMarketLinks, the list the click handler indexes.
        return appMarketLinks.size();
    }
}
