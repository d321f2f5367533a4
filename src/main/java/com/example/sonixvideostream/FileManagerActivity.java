/*
 * Browses the folder formed from external storage "RaceCam/" plus the "Type" extra. Each listing
 * puts folders first and then sorts by name. Below that root, a ".." row leads to the parent
 * folder. Tapping a folder opens its listing. Tapping a ".avi" file opens VideoActivity, and
 * tapping a ".jpg" file opens ShowJpg with every jpg in the listing and the tapped one's index.
 * Each row except ".." has a delete button that removes the entry recursively from disk and from
 * MediaStore. filesList, names and paths are parallel, so index i in each describes the same row.
 */
package com.example.sonixvideostream;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.VelreRel.VideoActivity;
import com.newbright.dashcam.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManagerActivity extends Activity {
	private List<String> names;
	/**
	 * Row position from the ListView indexes straight into this list, which is why deletion
	 * removes the same index from all three lists.
	 */
	private List<String> paths;
	
	private SimpleAdapter simpleAdapter;
	private ListView listView;
	private List<Map<String, Object>> filesList;
	/**
	 * Index 0 is the folder icon, also used for the ".." row; index 1 is the file icon.
	 */
	private int[] fileImg = {R.drawable.directory, R.drawable.file};
	private TextView lbl_no_files;
	Bundle bundle;
	
	private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RaceCam/";

	// Accepts names containing one of the listed extensions
	FilenameFilter filter = new FilenameFilter() {
		private String[] filter = {".mp4"};

		@Override
		public boolean accept(File dir, String name) {
			for (int i = 0; i < filter.length; i++) {
				// Matches the extension anywhere in the name, so "a.mp4.tmp" is accepted as well
				// as "a.mp4".
				if (name.indexOf(filter[i]) != -1) {
					return true;
				}
			}
			return false;
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager);
		
		init();
		
		bundle = this.getIntent().getExtras(); 
		// rootPath becomes the top level of browsing; getFileDirectory adds no ".." row when it
		// lists exactly this path.
		rootPath += bundle.getString("Type");

		getFileDirectory(rootPath);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = new File(paths.get(position));
				if (file.canRead()) {
					if (file.isDirectory()) {
						getFileDirectory(paths.get(position));
					} else {
						// The .avi test comes first and uses contains. Files that match neither
						// test do nothing when tapped.
						if (paths.get(position).contains(".avi")) {
							Intent intent = new Intent(FileManagerActivity.this, VideoActivity.class);
							intent.putExtra("playFile", paths.get(position));
							startActivity(intent);
						} else if (paths.get(position).contains(".jpg")) {
							Intent intent = new Intent(FileManagerActivity.this, ShowJpg.class);
							ArrayList<String> jpg = new ArrayList<String>();
							
							for (String str: paths) {
								if (str.endsWith(".jpg"))
								jpg.add(str);
							}
							
							intent.putStringArrayListExtra("showjpg", jpg);
							// Example: with paths [.., a.jpg, b.mp4, c.jpg], tapping c.jpg sends
							// ["a.jpg", "c.jpg"] with index 1.
							intent.putExtra("current_index", jpg.indexOf(paths.get(position)));
							startActivity(intent);
						}
					}
				}
			}
		});
	}

	private void init() {
		filesList = new ArrayList<Map<String, Object>>();
		listView = (ListView) findViewById(R.id.listView);
		lbl_no_files = (TextView) findViewById(R.id.lbl_no_files);
	}
	
	private void getFileDirectory(String filePath) {
		// Rebuilt on every navigation, so positions always refer to the folder currently shown.
		filesList.clear();
		names = new ArrayList<String>();
		paths = new ArrayList<String>();
		File[] files = new File(filePath).listFiles();
		
		// The ".." row stores the parent path in paths but has no "path" key in its map, so its
		// delete button must stay hidden.
		if (!filePath.equals(rootPath)) {
			Map<String, Object> map = new HashMap<String, Object>();
			names.add("..");
			paths.add(new File(filePath).getParent());
			
			map.put("image", fileImg[0]);
			map.put("text", "..");
			filesList.add(map);
		}
		
		if (files != null) {
			// Arrays.asList is backed by the array, so the sort reorders the files in place.
			List<File> list = Arrays.asList(files);  
			// The folders first, and then the files
			Collections.sort(list, new Comparator<File>() {  
				public int compare(final File f1, final File f2) {  
					if (f1.isDirectory() && f2.isFile())
						return -1;
					if (f1.isFile() && f2.isDirectory())
						return 1;
					// Entries of the same kind are compared by name case-sensitively, so "B.mp4"
					// sorts before "a.mp4".
					return f1.getName().compareTo(f2.getName());  
				}  
			});
			
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				File file = list.get(i);
				names.add(file.getName());
				paths.add(file.getPath());
				
				// Directory or file icon
				if (file.isDirectory())
					map.put("image", fileImg[0]);
				else if (file.isFile())
					map.put("image", fileImg[1]);
				
				// Set the list of elements of the map
				map.put("text", file.getName());
				map.put("path", file.getPath());  
				filesList.add(map);
			}
		}
		
		// A new adapter is created for each listing; "image" and "text" are bound to the row's
		// image and text views.
		simpleAdapter = new SimpleAdapter (this, filesList, R.layout.simple_adapter, new String[] {"image", "text"}, new int[] {R.id.image, R.id.text}) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View itemView = super.getView(position, convertView, parent);
				ImageView delBtnView = (ImageView) itemView.findViewById(R.id.del_btn);
				TextView textView = (TextView) itemView.findViewById(R.id.text);
				
				if (textView.getText().toString().compareToIgnoreCase("..") == 0) {
					delBtnView.setVisibility(View.INVISIBLE);
				} else {
					delBtnView.setVisibility(View.VISIBLE);
				}
				
				delBtnView.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						// position is captured for each bind; notifyDataSetChanged after a delete
						// rebinds rows, so later taps use the shifted indices.
						deleteRecordFile(filesList.get(position).get("path").toString(), position);
					}
				});

				return itemView;
			}
		};
		
		listView.setAdapter(simpleAdapter);

		// The ".." row counts toward the size, so the label stays hidden inside an empty
		// subfolder.
		if (filesList.size() > 0) {
			lbl_no_files.setVisibility(View.INVISIBLE);
		} else {
			lbl_no_files.setVisibility(View.VISIBLE);
		}
	}
	
	private void deleteRecordFile(String path, int position) {
		File file = new File(path);
		
		// A missing path returns without touching the lists, so the row stays visible.
		if (!file.exists()) 
			return;
		
		deleteRecursive(file);
		
		filesList.remove(position);
		names.remove(position);
		paths.remove(position);
		
		simpleAdapter.notifyDataSetChanged();
		
		if (filesList.size() > 0) {
			lbl_no_files.setVisibility(View.INVISIBLE);
		} else {
			lbl_no_files.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Children are deleted before their folder, because File.delete only removes an empty
	 * directory.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		
		// The MediaStore row is removed before the file itself is deleted.
		deleteFileFromMediaStore(fileOrDirectory);
		fileOrDirectory.delete();
	}
	
	public void deleteFileFromMediaStore(File file) {
		String canonicalPath;
		
		// Grab the canonical path instead of the absolute path
		try {
			// The canonical path resolves "." and ".." segments and symbolic links, so it matches
			// the form MediaStore most likely stored.
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			canonicalPath = file.getAbsolutePath();
		}
		
		// Prepare media data
		final Uri uri = MediaStore.Files.getContentUri("external");
		final ContentResolver resolver = getContentResolver();
		
		// Match on the file path
		int count = resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { canonicalPath });
		
		// If one or more rows deleted, we're finished
		if (count == 0) {
			// Fall back on the absolute file
			String absolutePath = file.getAbsolutePath();
			// Check if it's the same
			if (!absolutePath.equals(canonicalPath))
				// Not gonna check the return value here
				// We're already in fallback mode
				resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
		}
	}
}
