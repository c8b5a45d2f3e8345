/*
 * Lists the JPG files of a screenshot folder on external storage in a three-column grid, lets the
 * user drag-select cells, and shows a contextual action bar to share or delete the selection.
 * onCreateView reads the folder name from a preference, fills paths and items through MediaFiles
 * and binds items to ImageGridAdapter. After a delete the same lists are refilled from disk and
 * the adapter is notified. Changes in the adapter's selection count create or tear down the action
 * bar, and the selection is cleared when the bar finishes, after a share or delete, and when the
 * menu is hidden.
 */
package com.syrafen.ezscreencorder.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.media.FileEntry;
import com.syrafen.ezscreencorder.media.MediaFiles;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDragSelectImageFragment extends Fragment implements
		MaterialCab.Callback, DragSelectRecyclerViewAdapter.SelectionListener,
		ImageGridAdapter.SelectionListener {

	/**
	 * Both list objects are created once and never replaced: MediaFiles refills them in place, and
	 * items is the list handed to the adapter.
	 */
	List<FileEntry> items = new ArrayList<>();
	List<String> paths = new ArrayList<>();
	
	private File screenshotDir;
	/**
	 * Fallback folder under external storage when the preference pf_cat_dir_list has no value.
	 */
	public String folderName = "Ez ScreenCorder";
	private Dialog deleteDialog;
	private ImageGridAdapter adapter;
	private MaterialCab actionMode;

	private DragSelectRecyclerView dragSelectView;
	
	public static FileDragSelectImageFragment newInstance() {
		AppLog.log("FileDragSelectImageFrag", "create fragment");
		return new FileDragSelectImageFragment();
	}

	@Override
	public void onDragSelectionChanged(int count) 
	{
		// The bar is built only once, on the first non-zero count, and its title then shows the
		// count. A count of 0 resets and finishes it. Nulling it lets the next selection build a
		// fresh bar.
		if (count > 0) {
            if (actionMode == null)
                actionMode = new MaterialCab((android.support.v7.app.AppCompatActivity) getActivity(), R.id.cab_stub)
                        .setMenu(R.menu.cab)
                        .setCloseDrawableRes(R.drawable.ic_action_cancel_white)
                        .start(this);
            actionMode.setTitleRes(R.string.gallery_selection, count);
        } else {
            if (actionMode != null && actionMode.isActive()) {
                actionMode.reset().finish();
                actionMode = null;
            }
        }
	}
	
	public void confirmDelete(final ArrayList<String> filePaths) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.gallery_del_dialog);
		builder.setTitle(R.string.gallery_del);
		builder.setPositiveButton(R.string.gallery_confirm,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						 // Only paths that still exist are deleted, and each deleted path is
						 // passed to StorageUtils.scanFile.
						 for (String path: filePaths){
							 	File JPGfile = new File(path);
						        if(JPGfile.exists()){
						        	JPGfile.delete();
						        	StorageUtils.scanFile(getActivity(), path);
						        }
						 }
						 // The grid is rebuilt by listing the folder again rather than by removing
						 // the chosen entries, so it matches what is on disk.
						 MediaFiles.listFiles(screenshotDir,paths,MediaFiles.FileType.JPG);
						 MediaFiles.loadEntries(getActivity(),paths, items);
						 adapter.notifyDataSetChanged();
					}
				});

		builder.setNegativeButton(R.string.gallery_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		deleteDialog = builder.create();
		deleteDialog.show();
	}

	@Override
	public boolean onCabItemClicked(MenuItem item) 
	{
		if (item.getItemId() == R.id.share) {
			FileBrowserActivity.setLaunchedExternally(true);
			// Each selected index is turned into a content URI from the FileProvider authority, so
			// receiving apps get a URI instead of a raw path.
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (Integer i : adapter.getSelectedIndices()) {
				File file = new File(adapter.getEntry(i).getPath());
				Uri mUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "com.syrafen.ezscreencorder.provider", file);
				AppLog.log("FileDragSelectImageFrag", "on Share: "+mUri.getPath());
				uris.add(mUri);
			}
			// One URI goes out with ACTION_SEND and a single stream. Two or more go out with
			// ACTION_SEND_MULTIPLE and the whole list. With no selection neither branch runs and
			// nothing is started.
			if (uris.size() == 1) {
				Intent intent = new Intent();
				// Without the read grant, the receiving app could not open the provider URIs.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
				intent.setType("image/jpeg");
				this.startActivity(
						Intent.createChooser(intent, getResources().getString(R.string.gallery_share)));
				if(adapter.getSelectedCount() > 0)
					adapter.clearSelected();
			} else if (uris.size() > 1) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				intent.setType("image/jpeg");
				this.startActivity(
						Intent.createChooser(intent, getResources().getString(R.string.gallery_share)));
				if(adapter.getSelectedCount() > 0)
					adapter.clearSelected();
			}
			
		} else if (item.getItemId() == R.id.del) {
			// The paths are copied out before the selection is cleared, because the dialog is
			// answered later and clearSelected drops the indices used to look them up.
			ArrayList<String> files = new ArrayList<String>();
			for (Integer i : adapter.getSelectedIndices()) {
				files.add(adapter.getEntry(i).getPath());
			}
			confirmDelete(files);
			if(adapter.getSelectedCount() > 0)
				adapter.clearSelected();
			
		} 
		return true;
	}

	@Override
	public boolean onCabFinished(MaterialCab mode) 
	{
		// This covers closing the bar without an action, for example with its close icon. The
		// selection is cleared only if something is still selected.
		if(adapter.getSelectedCount() > 0)
			adapter.clearSelected();
		return true;
	}

	@Override
	public boolean onCabCreated(MaterialCab mode, Menu menu) 
	{
		return true;
	}

	@Override
	public void onItemClick(int index) 
	{
		// While something is selected, a tap toggles the cell instead of opening the image.
		if(adapter.getSelectedCount() > 0) {
			adapter.toggleSelected(index);
		}
		else {
			FileBrowserActivity.setLaunchedExternally(true);
			// The index from the adapter is used directly on items, the list the adapter was built
			// from.
			Uri uri = FileProvider.getUriForFile(getActivity(), "com.syrafen.ezscreencorder.provider",new File(items.get(index).getPath()));
			AppLog.log("FileDragSelectImageFrag", "onClick: "+uri.getPath());
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "image/*");
			this.startActivity(intent);
		}
		
	}
	
	@Override
	public void onItemLongClick(int index) 
	{
		//activates the drag selection
        dragSelectView.setDragSelectActive(true, index);
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		AppLog.log("FileDragSelectImageFrag", "onCreateView");
		View view = inflater.inflate(R.layout.file_main, container, false);
		
		SharedPreferences pf = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The stored folder name is a path below the external storage root. For example, with no
		// preference set the folder is the root plus "/Ez ScreenCorder".
		String dirstr = pf.getString("pf_cat_dir_list", folderName);
		
		String intPath = Environment.getExternalStorageDirectory().toString();
		String screenshotsPath = intPath+"/"+dirstr;
		screenshotDir = new File(screenshotsPath);
	    // mkdir creates only the last directory level, so a missing parent leaves the folder
	    // absent.
	    if(!screenshotDir.exists())
	        screenshotDir.mkdir();
	    
	    MediaFiles.listFiles(screenshotDir, paths, MediaFiles.FileType.JPG);
	    MediaFiles.loadEntries(getActivity(), paths, items);
	    
	    RelativeLayout emptyview = (RelativeLayout) view.findViewById(R.id.empty_view);
	    TextView emptyviewtxt = (TextView) view.findViewById(R.id.empty_view_txt);
	    ImageView emptyviewimg = (ImageView) view.findViewById(R.id.empty_view_img);
		
	    emptyviewtxt.setText(getResources().getString(R.string.file_screenshot_manager_empty));
	    emptyviewimg.setImageResource(R.drawable.image);
	    
	    adapter = new ImageGridAdapter(this, items);
		adapter.setSelectionListener(this);
		adapter.restoreInstanceState(savedInstanceState);
		
		dragSelectView = (DragSelectRecyclerView) view.findViewById(R.id.list);
		dragSelectView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		dragSelectView.setAdapter(adapter);
		dragSelectView.setEmptyView(emptyview);
		
        actionMode = MaterialCab.restoreState(savedInstanceState, (android.support.v7.app.AppCompatActivity) getActivity(), this);
        
        return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter and action bar states are saved into the same bundle that onCreateView reads
		// back.
		adapter.saveInstanceState(outState);
		if (actionMode != null) {
			actionMode.saveState(outState);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AppLog.log("FileDragSelectImageFrag", "onStart");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AppLog.log("FileDragSelectImageFrag", "onStop");
		// A confirm dialog still showing is closed when the fragment stops, so it does not stay on
		// screen after the fragment is gone.
		if(deleteDialog != null && deleteDialog.isShowing()) 
			deleteDialog.dismiss();
	}

	@Override
	public void setMenuVisibility(boolean visible)
	{
		super.setMenuVisibility(visible);
		if(!visible) {
			// The null check is needed because the menu visibility can change before onCreateView
			// has created the adapter.
			if(adapter != null && adapter.getSelectedCount() > 0)
				adapter.clearSelected();
		}
		
	}
}
