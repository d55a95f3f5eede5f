/*
 * Offers the image assets of one group, such as a set of clock faces, in a grid and saves the
 * picked one. The constructor converts every asset name with Ncdr.decryptName, sorts the names,
 * and keeps those that start with the group prefix. getView loads each file through Ncdr, crops
 * its first frame and scales it to a square. The selection is stored under a preference key equal
 * to the group, as the file name without its extension, and drives the yellow highlight.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClockIconsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	private Context context;
	private String group;
	private List<String> names;
	private List<View> views;
	private SharedPreferences prefs;
	/**
	 * Both are replaced in the constructor.
	 */
	private int padding = 0;
	private int columns = 1;
	
	public ClockIconsAdapter(Context mContext,String group,int mColumns){
		context = mContext;
		this.group = group;
		names=new ArrayList<String>();
		views = new ArrayList<View>();
		columns = mColumns;
		
		String[] assets = null;
        try {
			assets = context.getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // filenames[t] corresponds to assets[t]; the sort below swaps both arrays together to keep
        // that pairing.
        String[] filenames = new String[assets.length];
        for(int t=0;t<assets.length;t++){
    		filenames[t] = Ncdr.decryptName(assets[t]);
    	}
        
        // A simple exchange sort by trimmed name: for each slot i, any later name that sorts lower
        // is swapped into it.
        for (int i= 0; i < filenames.length; i++) {
            for (int i1= i + 1; i1 < filenames.length; i1++) {
              if ( filenames[i1].trim().compareTo(filenames[i].trim())<0) {
                String temp = filenames[i];
                filenames[i] = filenames[i1];
                filenames[i1] = temp;
                String temp2 = assets[i];
                assets[i] = assets[i1];
                assets[i1] = temp2;
              }
            }      
          }

		for(int n=0;n<filenames.length;n++){
			String filename = filenames[n];
			if(filename.startsWith(group)){
				names.add(filename);
			}
		}

		// Here the 0.5 rounds: density 1.5 gives 5 × 1.5 + 0.5 = 8.
		padding= (int) (5 * context.getResources().getDisplayMetrics().density +0.5f);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// 106 dp rounded: density 2.0 gives 212 pixels.
		imageWidth = (int) (106 * context.getResources().getDisplayMetrics().density + 0.5f);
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
		return 0;
	}
	
	@Override
	public CharSequence[] getAutofillOptions() {
        return null;
    }
	
	/**
	 * Position 0 always reports "none", whatever name is stored there.
	 */
	public String getItemName(int position){
		
		if(position==0){
			return "none";
		}
		
		return names.get(position);
	}
	
	/**
	 * Names not in the list give -1.
	 */
	public int getItemPosition(String name){
		
		if(name.equals("none")){
			return 0;
		}
		
		return names.indexOf(name);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ImageView page = null;
		
		if(convertView == null){
			page = new ImageView(context);
			page.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
	    	page.setScaleType(ScaleType.CENTER_CROP);
	    	
	    	page.setPadding(padding, padding * 2, padding, padding * 2);
	    	
	    	views.add(page);
		}else{
			page = (ImageView)convertView;
		}
		
		byte[] decfile = null;
		try {
			// The asset is opened under the name returned by Ncdr.encryptName for the listed name,
			// and its bytes come from Ncdr.decodeFile.
			decfile = Ncdr.decodeFile(context.getAssets().open(Ncdr.encryptName(names.get(position))));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions, which are needed to size the crop.
		options.inJustDecodeBounds = true;
		Bitmap image = null;
		String info = names.get(position);
		String[] parts = info.split("_");
		int frames = 1;
		// The frame count is read from a part ending in "fr", taking the text before its first
		// lowercase letter: in "clock_12fr_a.png" the part "12fr" gives 12; otherwise it stays 1.
		for(String part : parts){
			if(part.endsWith("fr")){
				String num = part.split("[a-z]")[0];
				frames = Integer.valueOf(num);
				break;
			}
		}
		
    	BitmapFactory.decodeStream(new ByteArrayInputStream(decfile),null, options);
		// Keeps the leftmost frame: a 1200-pixel-wide strip of 12 frames yields a crop 100 pixels
		// wide at full height, later scaled to imageWidth square.
		image = Bitmap.createBitmap(BitmapFactory.decodeByteArray(decfile, 0, decfile.length),0,0,options.outWidth/frames,options.outHeight);
		
        image = Bitmap.createScaledBitmap(image, imageWidth, imageWidth, false);
		page.setImageBitmap(image);
      	page.setPadding(padding, padding * 2, padding, padding * 2);
      	
      	
      	
      	// Cuts the name at its first dot: "clock3.png" becomes "clock3".
      	String sSelected = names.get(position).substring(0, names.get(position).indexOf("."));
      	
		// Without a saved value, group + "1" counts as selected.
		if(prefs.getString(group, group + "1").equals(sSelected)){
			page.setBackgroundColor(Color.YELLOW);
			page.refreshDrawableState();
		}else{
			page.setBackgroundColor(Color.TRANSPARENT);
			page.refreshDrawableState();
		}
		
		return page;
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id){
		// The preference is written only when the clicked view is one of the recorded cells.
		for(int n=0;n<views.size();n++){
			if(views.get(n) == v){
				views.get(n).setBackgroundColor(Color.YELLOW);
				views.get(n).refreshDrawableState();
				
				String sSelected = names.get(position).substring(0, names.get(position).indexOf("."));
				
				Editor editor = prefs.edit();
				editor.remove(group);
				editor.commit();
				editor.putString(group, sSelected);
				editor.commit();
				
			}else{
				views.get(n).setBackgroundColor(Color.TRANSPARENT);
				views.get(n).refreshDrawableState();
			}
		}
	}
	
	public int getHeight(){
		
		float count = names.size();
		float cols = columns;
		
		// 4 × padding per row here: 7 items in 2 columns at density 2.0 give 4 rows of 212 + 40,
		// so 1008.
		return (int) Math.ceil(count/cols)*(imageWidth+(4 * padding));
	}

	int imageWidth;

}
