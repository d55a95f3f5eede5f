/*
 * Builds the grid of visual effect choices for a settings screen and records the picked one under
 * the "effect" preference. The constructor scans the app's asset names and adds one entry per
 * effect family found, after a fixed "none" entry, into three parallel lists of key, icon and
 * label. getView draws each entry and highlights the one matching the saved preference.
 * onItemClick recolours the cells it has built and saves the clicked key. getHeight gives the
 * pixel height the grid needs for its rows.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CellsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Context context;
	/**
	 * names, texts and icons are parallel: index i in each describes the same cell, so every add
	 * below must touch all three.
	 */
	private List<String> names;
	private List<String> texts;
	private List<Integer> icons;
	/**
	 * Holds each cell layout getView has created, so onItemClick can recolour them all.
	 */
	private List<View> views;
	private int columns;
	private int imageWidth;
	private int padding;
	private float sizeRatio;
	private SharedPreferences prefs;
	
	public CellsAdapter(Context mContext,int mColumns){
		context = mContext;
		names=new ArrayList<String>();
		texts = new ArrayList<String>();
		icons= new ArrayList<Integer>();
		views = new ArrayList<View>();
		columns = mColumns;

		// setup dimensions
    	sizeRatio = context.getResources().getDisplayMetrics().density +0.5f;
    	imageWidth = (int) (70 * sizeRatio);
    	padding = (int) (5 * sizeRatio);

		String[] assets = null;
        try {
			assets = context.getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        // "none" is always position 0 and matches the default used when reading the "effect"
        // preference.
        names.add("none");
        icons.add(R.drawable.effects_none);
        texts.add(context.getResources().getString(R.string.none));

		// Each flag makes its effect family appear at most once, however many assets match it.
		boolean skip_drops = false;
		boolean skip_mist = false;
		boolean skip_frost = false;
		boolean skip_crash = false;
		boolean skip_bullet = false;

		boolean skip_overlay = false;
		boolean skip_rain = false;
		boolean skip_snowfall = false;
		boolean skip_sparks = false;
		boolean skip_firework = false;
		boolean skip_stamp = false;
		boolean skip_fog = false;
		boolean skip_web = false;

		boolean skip_random = false;

		// Entry order follows the asset list order; in the else-if chain the first branch that
		// matches and is not yet flagged wins, so once "rain_enabled" is added, an asset such as
		// "fog_rain" can fall through and add "fog_enabled".
		for(int n=0;n<assets.length;n++){
			String asset = assets[n];
			asset = Ncdr.decryptName(asset);
			// The glass effects and the web effect are offered only when a matching name also
			// contains "_vert".
			if(asset.contains("drops_on_glass") && asset.contains("_vert") && !skip_drops){
				names.add("drops_on_glass");
				icons.add(R.drawable.effects_drops_on_glass);
				texts.add(context.getResources().getString(R.string.dropsonGlass));
				skip_drops = true;
			} else if(asset.contains("misted_glass") && asset.contains("_vert") && !skip_mist){
				names.add("misted_glass");
				icons.add(R.drawable.effects_misted_glass);
				texts.add(context.getResources().getString(R.string.mistedGlass));
				skip_mist = true;
			} else if(asset.contains("frozen_glass") && asset.contains("_vert") && !skip_frost){
				names.add("frozen_glass");
				icons.add(R.drawable.effects_frozen_glass);
				texts.add(context.getResources().getString(R.string.frozenGlass));
				skip_frost = true;
			} else if(asset.contains("crash_glass") && asset.contains("_vert") && !skip_crash){
				names.add("crash_glass");
				icons.add(R.drawable.effects_crash_glass);
				texts.add(context.getResources().getString(R.string.crashGlass));
				skip_crash = true;
			} else if(asset.contains("bullet_holes") && asset.contains("_vert") && !skip_bullet){
				names.add("bullet_holes");
				icons.add(R.drawable.effects_bullet_holes);
				texts.add(context.getResources().getString(R.string.bulletHoles));
				skip_bullet = true;
			} else if(asset.contains("overlay_") && !skip_overlay){
				names.add("overlay_enabled");
				icons.add(R.drawable.overlay);
				texts.add(context.getResources().getString(R.string.overlay_enabled));
				skip_overlay = true;
			} else if(asset.contains("_rain") && !skip_rain){
				names.add("rain_enabled");
				icons.add(R.drawable.effects_rain);
				texts.add(context.getResources().getString(R.string.rain_enabled));
				skip_rain = true;
			} else if(asset.contains("_snowfall") && !skip_snowfall){
				names.add("snowfall_enabled");
				icons.add(R.drawable.effects_snowfall);
				texts.add(context.getResources().getString(R.string.snowfall_enabled));
				skip_snowfall = true;
			} else if(asset.contains("spark_") && !skip_sparks){
				names.add("sparks_enabled");
				icons.add(R.drawable.effects_sparks);
				texts.add(context.getResources().getString(R.string.sparks_enabled));
				skip_sparks = true;
			} else if(asset.contains("firework_") && !skip_firework){
				names.add("fireworks_enabled");
				icons.add(R.drawable.effects_firework);
				texts.add(context.getResources().getString(R.string.fireworks_enabled));
				skip_firework = true;
			} else if (asset.contains("stamp_") && !skip_stamp) {
				names.add("stamps_enabled");
				icons.add(R.drawable.effects_bullet_holes);
				texts.add(context.getResources().getString(R.string.stamps_enabled));
				skip_stamp = true;
			} else if(asset.contains("fog_") && !skip_fog){
				names.add("fog_enabled");
				icons.add(R.drawable.effects_fog);
				texts.add(context.getResources().getString(R.string.fog_enabled));
				skip_fog = true;
			} else if(asset.contains("web_") && asset.contains("_vert") && !skip_web){
				names.add("web_enabled");
				icons.add(R.drawable.effects_web);
				texts.add(context.getResources().getString(R.string.web_enabled));
				skip_web = true;
			} else if((asset.contains("_scatter") || asset.contains("_random")) && !skip_random){
				names.add("random_enabled");
				icons.add(R.drawable.effects_scatter);
				texts.add(context.getResources().getString(R.string.Scatter));
				skip_random = true;
			}
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LinearLayout page = null;
		
		// A new cell is built; a passed-in convertView gets this position's image and text.
		if(convertView == null){
			page = new LinearLayout(context);
			page.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
			GridView.LayoutParams imageParams = new GridView.LayoutParams(imageWidth, imageWidth);
			
			page.setOrientation(LinearLayout.VERTICAL);
	    	page.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    	page.setPadding(padding, padding, padding, padding);
	    	
	    	
	    	// The inner black box holds the icon and label; the outer page's padding leaves a
	    	// frame around it where the yellow selection colour shows.
	    	LinearLayout view = new LinearLayout(context);
	        view.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
	        view.setOrientation(LinearLayout.VERTICAL);
	    	view.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	    	view.setBackgroundColor(Color.BLACK);
	    	view.setPadding(0,padding,0,padding);
	    	
	    	
	    	page.addView(view);
	    	
	    	ImageView img = new ImageView(context);
	    	img.setLayoutParams(imageParams);
	    	img.setScaleType(ScaleType.FIT_CENTER);
	    	img.setImageResource(icons.get(position));
	    	img.setBackgroundColor(Color.BLACK);
	    	
	        // set the text
	        TextView text = new TextView(context);
	        text.setGravity(Gravity.CENTER_HORIZONTAL);
	        text.setTextColor(Color.WHITE);
	         
	        
	        text.setText(texts.get(position));
	        
	        
	        view.addView(img);
	        view.addView(text);
	        // Only newly built pages are recorded; a recycled convertView is already in the list.
	        views.add(page);
		}else{
			// Reuse depends on the layout built above: child 0 is the inner box, whose children
			// are the image at 0 and the text at 1.
			page = (LinearLayout)convertView;
			LinearLayout view = (LinearLayout)page.getChildAt(0);
			((ImageView)view.getChildAt(0)).setImageResource(icons.get(position));
			((TextView)view.getChildAt(1)).setText(texts.get(position));
		}
		
		// With no saved preference the default "none" is used, so position 0 is highlighted.
		if(names.get(position).equals(prefs.getString("effect", "none"))){
			page.setBackgroundColor(Color.YELLOW);
		}else{
			page.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return page;
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id){
		// views holds every page getView created. The clicked cell turns yellow and the others
		// turn transparent.
		for(int n=0;n<views.size();n++){
			if(views.get(n) == v){
				views.get(n).setBackgroundColor(Color.YELLOW);
				views.get(n).refreshDrawableState();
			}else{
				views.get(n).setBackgroundColor(Color.TRANSPARENT);
				views.get(n).refreshDrawableState();
			}
		}
		
		String effect = (String)getItem(position);
		
		Editor editor = prefs.edit();
		// The key is removed and committed, then written and committed again: two synchronous
		// writes.
		editor.remove("effect");
		editor.commit();
		editor.putString("effect", effect);
		editor.commit();
		
	}
	
	public int getHeight(){
		
		// Floats keep the division from truncating: 15 entries in 3 columns give 5 rows, and at
		// density 2.0 each row is 175 + 8 × 12 = 271, so 1355.
		float count = names.size();
		float cols = columns;
		
		return (int) Math.ceil(count/cols)*(imageWidth+(8 * padding));
	}


}
