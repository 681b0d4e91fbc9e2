/*
 * Lets the user browse the filesystem from /sdcard and pick one file, returning its absolute path
 * to the caller as the fileSelected extra with RESULT_OK. loadFS reads an optional extension
 * filter from the launching intent and shows the start directory; fill rebuilds the Option list
 * for a directory, and both list clicks and the back key change currentDir and call fill again.
 * currentDir is the state all three share.
 */
package ar.com.mitedor.frontend_android.utils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import ar.com.mitedor.frontend_android.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends ListActivity {
	private File currentDir;
	private FileArrayAdapter adapter;
	private File fileSelected;
	private ArrayList<String> extensions;
	private FileFilter fileFilter;
	private static int PERMISSIONS_REQUEST = 200;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadFS();		
	}
	
	//Cuando se aprieta atras, vuelve al directorio anterior, o si esta en el en final cierra la actividad
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
	        	if (!currentDir.getName().equals("sdcard") && 
						currentDir.getParentFile()!=null) {
	        		currentDir = currentDir.getParentFile();
	        		fill(currentDir);
	        	}
	        	else finish();
	        	// The superclass handler is not called for the back key, so closing happens only
	        	// through the branch above.
	        	return false;
	    }

		return super.onKeyDown(keyCode, event);
	}
	
	private void loadFS(){
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			if(bundle.getStringArrayList("filterFileExtension") != null) {
				this.extensions = bundle.getStringArrayList("filterFileExtension");
				this.fileFilter = new FileFilter() {
	        		@Override
	        		public boolean accept(File file) {
	        			if (file.isDirectory()) {
	        				return true;
	        			} else {
	        				// The filter compares the text from the last dot on, dot included and
	        				// case kept, so with extensions [.pdf] report.pdf passes while
	        				// report.PDF and README do not; folders always pass so the user can
	        				// still navigate.
	        				return (file.getName().contains(".") && extensions.contains(file.getName().substring(file.getName().lastIndexOf("."))));
	        			}
	        		}
	        	};
			}
		}
				
		File dir = new File("/sdcard/");
		fill(currentDir = dir);
	}
	
	private void fill(File f)
	{
		File[] files;
		
		if(this.fileFilter != null)
			files = f.listFiles(this.fileFilter);
		else
			files = f.listFiles();

		this.setTitle("Current Dir: "+f.getName());			
		List<Option> dirs = new ArrayList<Option>();
        List<Option> fls = new ArrayList<Option>();
        
        try {        	
            for(File ff: files)
            {   
            	if(ff.isDirectory() && !ff.isHidden()){
                    dirs.add(new Option(ff.getName(),"Carpeta",ff.getAbsolutePath(),true,false));
                }
                else if(!ff.isHidden()) {
                    fls.add(new Option(ff.getName(),"Tamaño: "+ff.length(),ff.getAbsolutePath(),false,false));
                }
            }
        }catch(Exception e) {
        	
        }
        
        // Folders and files are sorted separately with Option's own ordering, then files are
        // appended so every folder is listed before any file.
        Collections.sort(dirs);
        Collections.sort(fls);
        dirs.addAll(fls);
        
        // The .. row, labelled Arriba so the adapter shows the back icon, goes on top except in a
        // folder named sdcard in any case or at the root.
        if(!f.getName().equalsIgnoreCase("sdcard") && 
        		f.getParentFile()!=null){
        	dirs.add(0, new Option("..","Arriba",f.getParent(),false,true));
        }
            
        this.adapter = new FileArrayAdapter(FileChooser.this, R.layout.file_view, dirs); 
        this.setListAdapter(adapter);
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Option o = adapter.getItem(position);
        
		//Si es carpeta, setea currentDir y llama al fill
        if(o.isFolder() || o.isParent()){
        	currentDir = new File(o.getPath());
        	fill(currentDir);
		}
		//Si no lo es, termina
        else {        	
        	this.fileSelected = new File(o.getPath());    		           
    		Intent data = new Intent();
    		data.putExtra("fileSelected", this.fileSelected.getAbsolutePath());
    		setResult(RESULT_OK, data);
    		
        	finish();
        }
    }
	
}
