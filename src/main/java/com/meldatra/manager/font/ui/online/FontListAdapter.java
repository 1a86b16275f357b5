/*
 * Feeds a RecyclerView with a mixed list of online font rows and native ad views. setFonts and
 * setAdViews copy their inputs and call rebuildItems, which merges both lists into items, with one
 * Token per row. Each Token's refCount field carries the view type (1 font, 2 ad), which
 * getItemViewType and onBindViewHolder read back. Font rows ask ThumbnailCache for a preview by
 * position, and setLoaderParams narrows the cache's range. AdapterRefreshHandler is registered
 * with the cache under code 1, and on a message whose what is 1 it rebinds every row.
 */
package com.meldatra.manager.font.ui.online;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.font.ins.ads.R;
import com.meldatra.manager.font.collector.ThumbnailCache;
import com.meldatra.manager.font.model.OnlineFontEntry;
import com.meldatra.manager.font.model.Token;
import com.meldatra.manager.font.prefs.AppPrefs;
import com.meldatra.manager.font.util.AppUtils;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;

public class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	// List<Token>
	private  ArrayList<Token> items = new ArrayList<Token>();
	private  ItemClickListener clickListener;
	private ThumbnailCache loader = null;
	final AdapterRefreshHandler refreshHandler = new AdapterRefreshHandler();
	/**
	 * Static, so every adapter instance shares them: an ad is placed at each position i where i %
	 * adInterval == adOffset, which is 0, 20, 40 and so on with these values.
	 */
	private static int adInterval = 20;
	private static int adOffset = 0;
	/**
	 * The adapter's own copies of the caller's lists; rebuildItems reads only these.
	 */
	private ArrayList<OnlineFontEntry> fonts = new ArrayList<OnlineFontEntry>();
	private ArrayList<View> adViews = new ArrayList<View>();
	private Context context;

	public FontListAdapter(Context context) {
		this.context = context;
		this.loader = new ThumbnailCache(this.context);
		this.loader.addListener(this.refreshHandler, 1);
	}

	public void setListener(ItemClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	/**
	 * Forwards the caller's first and last visible positions to the thumbnail cache; bind requests
	 * thumbnails by adapter position, which also counts ad rows.
	 */
	public void setLoaderParams(int firstVisible, int lastVisible) {
		this.loader.setRange(firstVisible, lastVisible);
	}
	
	// view types: 1 = font entry, 2 = native ad
	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// rebuildItems only produces types 1 and 2.
		switch(viewType) {
		case 1: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_online_font, parent, false);
				return new FontViewHolder(view);
			}
		case 2: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_native_ads, parent, false);
				return new AdViewHolder(view);
			}
		default:
			break;
		}
		return null;
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The payload is cast according to the view type below: an OnlineFontEntry for type 1 and
		// a View for type 2.
		Token item = getItem(position);
	
		switch(getItemViewType(position)) {
		case 1:
			FontViewHolder fontHolder = (FontViewHolder) holder;
			fontHolder.bind((OnlineFontEntry) item.payload, position);
			break;
		case 2:
			AdViewHolder adHolder = (AdViewHolder) holder;
			adHolder.bindAd((View) item.payload, position);
			break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The Token's refCount field holds the view type, 1 or 2, assigned in rebuildItems.
		return this.items.get(position).refCount;
	}

	@Override 
	public int getItemCount() {
		return items.size();
	}


	public void setFonts(ArrayList<OnlineFontEntry> fonts) {
		this.fonts.clear();
		this.fonts.addAll(fonts);
		rebuildItems();
	}

	public void setAdViews(ArrayList<View> adViews) {
		this.adViews.clear();
		this.adViews.addAll(adViews);
		rebuildItems();
	}
	
	private void rebuildItems() {
		this.items.clear();
		int totalCount = fonts.size() + adViews.size();
		// With 45 fonts and 2 ads the loop runs 47 times: i=0 takes ad 0, i=1..19 take fonts
		// 0..18, i=20 takes ad 1, and i=21..46 take fonts 19..44. With 3 fonts and 2 ads the order
		// is ad, font, font, font, and then at i=4 the fonts are used up, so ad 1 fills the tail.
		// The loop count equals both sizes added, and the ad test requires an unused ad, so each
		// font and each ad is placed exactly once.
		for(int i = 0, fontIndex = 0, adIndex = 0; i < totalCount; i++) {
			// once the fonts run out, the remaining ads fill the tail
			if((i % adInterval == adOffset || fontIndex >= fonts.size()) && (adIndex < adViews.size())) {
				Token tk = new Token();
				tk.refCount = 2;
				tk.payload = adViews.get(adIndex);
				items.add(tk);
				adIndex += 1;
			} else {
				Token tk = new Token();
				tk.refCount = 1;
				tk.payload = fonts.get(fontIndex);
				items.add(tk);
				fontIndex += 1;
			}
		}
	}


	/**
	 * Returns null for a position past the end instead of throwing.
	 */
	public Token getItem(int position) {
		if(position >= this.items.size()) 
			return null;
		return this.items.get(position);
	}

	public class AdViewHolder extends RecyclerView.ViewHolder {
		public FrameLayout  container;
		public AdViewHolder(View itemView) {
			super(itemView);
			container = (FrameLayout)itemView.findViewById(R.id.container);
		}

		public void bindAd(View ad, int position) {
			// An ad view can have only one parent, so the reused container is emptied and the ad
			// is taken out of the container of any other row that showed it before adding it.
			container.removeAllViews();
			if (ad.getParent() != null)
				((ViewGroup) ad.getParent()).removeView(ad);
			container.addView(ad);
			((NativeExpressADView)ad).render();
		}
	}

	public class FontViewHolder extends RecyclerView.ViewHolder {
		ImageView previewImage;
		TextView nameView;
		TextView sizeView;
		TextView scoreView;
		TextView uploaderView;

		public FontViewHolder(View itemView) {
			super(itemView);
			previewImage = (ImageView)itemView.findViewById(R.id.entry_preview);
			nameView = (TextView) itemView.findViewById(R.id.entry_name);
			sizeView = (TextView) itemView.findViewById(R.id.entry_size);
			scoreView = (TextView) itemView.findViewById(R.id.entry_score);
			uploaderView = (TextView) itemView.findViewById(R.id.entry_uploader);
			// getLayoutPosition is read at click time, so the reported position follows the row
			// after rebinds. Any exception from the listener, including the NullPointerException
			// when setListener was never called, is logged and swallowed.
			itemView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						try {
							clickListener.onItemClick(v, getLayoutPosition());
						} catch(Exception e) {
							Log.e("FontListAdapter", "item click failed", e);
						}
					}
				});
		}

		public void bind(OnlineFontEntry font, int position) {
			// The cache returns null while no thumbnail is available, and the row then shows the
			// trimmed font name instead of the image. Each branch hides the other view because
			// holders are reused between rows.
			Drawable thumbnail = loader.getDrawable(font.thumbnailUrl,position);
			if(thumbnail != null) {
				previewImage.setImageDrawable(thumbnail);
				previewImage.setVisibility(View.VISIBLE);
				nameView.setVisibility(View.GONE);
			} else {
				nameView.setVisibility(View.VISIBLE);
				nameView.setText(font.name.trim());
				previewImage.setVisibility(View.GONE);
			}

			// extra info flags: 2 = size, 8 = score, 0x10 = uploader
			int extraInfo = AppPrefs.getInt(context, "online_font_extra_info", 2);
			// The default 2 shows only the size; for example, a stored value of 0x1A (2|8|0x10)
			// shows size, score and uploader.
			if((extraInfo & 2) != 0) {
				sizeView.setText(AppUtils.formatSize(font.size));
				sizeView.setVisibility(View.VISIBLE);
			} else {
				sizeView.setVisibility(View.GONE);
			}

			if((extraInfo & 8) != 0) {
				scoreView.setText(context.getString(R.string.extra_info_score, String.valueOf(font.score)));
				scoreView.setVisibility(View.VISIBLE);
			} else {
				scoreView.setVisibility(View.GONE);
			}
			if((extraInfo & 0x10) != 0) {
				uploaderView.setText(context.getString(R.string.extra_info_uploader, font.uploader));
				uploaderView.setVisibility(View.VISIBLE);
			} else {
				uploaderView.setVisibility(View.GONE);
			}
		}
	}


	public interface ItemClickListener {
		public void onItemClick(View v, int position);
	}



	/**
	 * Uses the looper of the thread that constructed the adapter; message 1 triggers a full rebind
	 * through notifyDataSetChanged.
	 */
	class AdapterRefreshHandler extends Handler {
		@Override public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				notifyDataSetChanged();
				break;
			}
		}
	}
}
