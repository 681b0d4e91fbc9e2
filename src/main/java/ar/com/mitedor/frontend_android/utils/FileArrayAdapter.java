/*
 * List adapter that renders FileChooser's Option rows, choosing an icon from each option's data
 * label or file name and filling two text views with the name and the data.
 */
package ar.com.mitedor.frontend_android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.mitedor.frontend_android.R;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Option>{

	private Context context;
	private int layoutId;
	/**
	 * Holds the same list passed to the superclass; getItem and getView index into it directly.
	 */
	private List<Option> items;
	
	public FileArrayAdapter(Context context, int layoutId,
			List<Option> objects) {
		super(context, layoutId, objects);
		this.context = context;
		this.layoutId = layoutId;
		this.items = objects;
	}
	
	@Override
	public Option getItem(int i)
	{
		 return items.get(i);
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {  
		 	View view = convertView;
	        
		 	// A recycled row is reused as is; only a missing one is inflated, with no parent, from
		 	// the layout given to the constructor.
		 	if (view == null) {
	            final LayoutInflater vi = (LayoutInflater)
	            		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(layoutId, null);
	        }
	        
	        final Option file = items.get(position);
	        
	        // A null option leaves the row showing whatever the recycled view last held.
	        if (file != null)
	        {
	                ImageView imageView = view.findViewById(R.id.img1);
	                TextView text1 = view.findViewById(R.id.TextView01);
	                TextView text2 = view.findViewById(R.id.TextView02);
	                
	               	// Checks run in order: data "Carpeta", then data "Arriba" (FileChooser's labels),
	               	// then a name ending in ".pdf" in any case; other files show no icon. Data matches
	               	// ignore case.
	               	if(file.getData().equalsIgnoreCase("Carpeta")){
	               		imageView.setImageResource(R.drawable.folder);
	               	}	                   	
	               	else if(file.getData().equalsIgnoreCase("Arriba")){
	               		imageView.setImageResource(R.drawable.back32);
	               	}	               
	                else if(file.getName().toLowerCase().endsWith(".pdf")){
	                		imageView.setImageResource(R.drawable.pdf);
	                	}
	                else {
	                		// Clearing the image matters with recycled rows, which would otherwise
	                		// keep the previous row's icon.
	                		imageView.setImageDrawable(null);
	                	}	                  
	                // The text views are optional, so a layout without TextView01 or TextView02
	                // still renders.
	                if (text1 != null)
	                        text1.setText(file.getName());
	                if(text2 != null)
	                        text2.setText(file.getData());
	        }
	 
	        return view;
	}

}
