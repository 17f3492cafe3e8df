package com.pelrovik.repeatclick;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen that lets the user pick installed apps for a named list; the choice is loaded from and
 * saved back to default SharedPreferences under listName as a string set.
 */
public class SelectAppsActivity extends ListActivity {

    private static boolean debug = false;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private ArrayAdapter<AppInfo> adapter;
    private ArrayList<AppInfo> apps;
    private ArrayList<String> selectedPackages;
    private String listName = "blacklist_vertical";
    private ProgressBar progressBar; //show the progress bar while the app list is being built
    /**
     * Only enforced when paid is false; with the paid flag set there is no limit at all.
     */
    private final int maxSelectable = 5000; // maximum number of apps that can be selected
    private boolean paid;
    private AsyncTask<String, Integer, Boolean> loadAppsTask; // the background load of the app list

    private static final class AppListAdapter extends ArrayAdapter<AppInfo>{
        private final Context context;
        private ArrayList<AppInfo> items;

        public AppListAdapter(Context context, ArrayList<AppInfo> items){
            super(context, R.layout.rowlayout, items);
            this.context = context;
            this.items = items;
        }

        @Override
		public boolean isEnabled(int position) 
		{
            return true;
		}

        public static class ViewHolder {
    		  public TextView label;
    		  public ImageView icon;
    		  public CheckBox checkBox;
    		}
        
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            // reuse views

            // check if convertView is null for performance
            if (rowView == null) {
            	LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	rowView = inflater.inflate(R.layout.rowlayout, parent, false);
           	 // configure view holder
	           ViewHolder viewHolder = new ViewHolder();
	           viewHolder.label = rowView.findViewById(R.id.label);
	           viewHolder.icon = rowView.findViewById(R.id.icon);
	           viewHolder.checkBox = rowView.findViewById(R.id.checkbox);
	           rowView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.label.setText(items.get(position).label);
            holder.icon.setImageDrawable(items.get(position).icon);
            holder.checkBox.setChecked(items.get(position).selected);
            return rowView;
        }
    }
   
    // holds application label, icon, package name and selection state in an object
    class AppInfo {
    	private String label = "";
    	private Drawable icon = null;
    	private String packageName = "";
    	private boolean selected = false;

    	private AppInfo() {}
    }

    /**
     *  An async task to run in background and get the installed apps in the device.
     *
     */
    class LoadAppsTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(final String... args) {

            try {
				// This reassigns apps to a fresh list while the adapter still holds the old one;
				// rows only appear because onPostExecute copies the new list into the adapter.
				apps = buildAppList();
			} catch (PackageManager.NameNotFoundException e) {
			}
           
            // go through the list of all installed programs
            for (int i = 0; i < apps.size(); i++)
            	{
            		AppInfo tmpApp = apps.get(i);
            		// iterate through the selected packages list and compare the package names
            		for (int j = 0; j < selectedPackages.size(); j++)
            		{
            			// if the package is in the selected list, set the selected status to true
            			if (tmpApp.packageName.equals(selectedPackages.get(j)))
            			{
            				apps.get(i).selected = true;
            			}
            		}
            	}
          // The result is always null; onPostExecute ignores it.
          return null;
    }

        @Override
        protected void onPostExecute(Boolean result) {
                // put app list into the list adapter
                adapter.addAll(apps); 
                adapter.notifyDataSetChanged();
                if (debug) {Log.d("MotionScroll", "notifyDataSetChanged()");}
                progressBar.setVisibility(View.GONE);
                super.onPostExecute(result);
            }

        }


    /**
     * Builds the list of installed applications, sorted by label with the home screen first.
     *
     * @return the list of applications
     * @throws PackageManager.NameNotFoundException
     */

    private ArrayList<AppInfo> buildAppList() throws PackageManager.NameNotFoundException {
        // get a list of installed packages.
        PackageManager packageManager = getPackageManager();
        // initialize the list
        ArrayList<AppInfo> installedApps = new ArrayList<AppInfo>();
        // get the list of packages
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        // get the home screen activity info
        ActivityInfo homeActivity = getHomeActivity(); // get the home activity
        // The home entry always goes first, before the sorted apps: the insertion loop below
        // starts after it.
        String packageName = homeActivity.packageName;
		// show user friendly label for home screen
        String label = "Home Screen";
        // create application info object to hold app data
        AppInfo homeInfo = new AppInfo();
    	// set home screen app label
    	homeInfo.label = label;
    	// store application package name
    	homeInfo.packageName = packageName;
		// store application icon
    	homeInfo.icon =  homeActivity.loadIcon(getPackageManager());
    	// add home screen info into the installedApps list
    	installedApps.add(homeInfo);
    	if (debug) Log.d("MotionScroll", "ADDED PACKAGE: " + homeInfo.packageName);
    	//parse the list
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            packageName = packageInfo.packageName;
            // skip packages that have no launch intent
            if (packageManager.getLaunchIntentForPackage(packageName) == null) { continue;} 
            // get the application label
            label = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            // skip applications whose label is just the package name
            if (packageName.equals(label)) { continue; }
            // do not add this app into the list
		    if (packageName.equals("com.pelrovik.repeatclick")) { continue; }
            // create application info object to hold app data
            AppInfo appInfo = new AppInfo();
            // store application label
            appInfo.label = label;
			// store application package name
            appInfo.packageName = packageName;
			// store application icon
            appInfo.icon =  packageInfo.applicationInfo.loadIcon(getPackageManager());
			// add the latest info into the installedApps list
          	if (debug) Log.d("MotionScroll", "ADDED PACKAGE: " + appInfo.packageName);
          	// insert the application alphabetically into the list
          	boolean added = false;
          	// Insertion sort by label: each app goes before the first entry whose label is
          	// greater, so equal labels keep install-list order. compareTo is case-sensitive, so
          	// "Zebra" sorts before "apple".
          	for (int j = 1; j < installedApps.size(); j++)
          	{
                if (installedApps.get(j).label.compareTo(appInfo.label) > 0)
                {
                	// insert at the current location
                	installedApps.add(j, appInfo);
                	added = true;
                	break;
                }
            }
          	// the application label was higher than all applications already in the list so add to the end of the list
          	if (!added)
          	{
          		installedApps.add(appInfo);
          	} 
        }

        return installedApps;
    }
    
    /**
     * Linear count over the whole list on every click that tries to select an app.
     */
    private int countSelected()
     {
    	 int count = 0;
    	 for (int i = 0; i < apps.size(); i++)
    	 {
    		AppInfo tmpApp = apps.get(i);
    		if (tmpApp.selected)
    		{
    			count += 1;
    		}
    	 }
    	 return count;
     }

    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.upgrade_popup_title);
        // Set the dialog message
        // Add the buttons and their listeners
        builder.setCancelable(true);
        builder.setMessage(R.string.upgrade_list_popup_text);
        builder.setPositiveButton(R.string.upgrade_popup_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// The action string here differs from the one used in onDestroy, so the two
            	// broadcasts go to different receivers.
            	Intent intent = new Intent("com.pelrovik.repeatclick.ACT_LISTENER_SERVICE");
                intent.putExtra("message","launch_purchase");
                sendBroadcast(intent);
                if (debug)Log.d("MotionScroll", "launch_purchase command sent");
                // Closing the screen triggers onDestroy, which still saves the current selection.
                SelectAppsActivity.this.finish();
            }

        });
        builder.setNegativeButton(R.string.upgrade_popup_negative, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

    }

    ActivityInfo getHomeActivity() {
    	  Intent intent = new Intent(Intent.ACTION_MAIN);
    	  intent.addCategory(Intent.CATEGORY_HOME);

    	  ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent,
    	       0);
    	  ActivityInfo activityInfo = null;
    	  // Throws if nothing resolves the home intent, since resolveInfo is used without a null
    	  // check.
    	  if (resolveInfo.activityInfo != null) {
    	    activityInfo = resolveInfo.activityInfo;
    	  }
    	  return activityInfo;
    	}

	/**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        // get the list name and paid settings sent with the intent
        Intent intent = getIntent();
        if (intent != null) 
        { 
        	// Replaces the default list name; if the intent lacks the extra, listName becomes null
        	// and that null is then used as the preferences key.
        	listName = intent.getStringExtra("list_name");
        	if (debug)Log.d("MotionScroll", "list_name received: " + listName);
        	paid = intent.getBooleanExtra("paid", false);
        	if (debug)Log.d("MotionScroll", "paid status received: " + paid);
        	
        }
        getActionBar().setTitle("Select apps");
        progressBar = findViewById(R.id.progBar);
        // create arraylist for selected packages
        selectedPackages = new ArrayList<String>();
        // get application preferences and the stored list (if available)
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The empty-set default keeps selectedPackages an empty list rather than null on first use
        // of this list name.
        Set<String> selectedSet = prefs.getStringSet(listName, Collections.<String> emptySet());
        // parse the set and store in selectedPackages arraylist
        if (!selectedSet.isEmpty()) {
            selectedPackages = new ArrayList<String>(selectedSet);
        }
        // create a list of installed apps
        apps = new ArrayList<AppInfo>();
        // create an adapter to hold app info data
        adapter = new AppListAdapter(this, apps);
        // set list adapter to the apps list
        setListAdapter(adapter);
        // run a background task to get the installed apps
        loadAppsTask = new LoadAppsTask().execute();
    }

    /**
     * Save the selected apps data into SharedPreferences.
     */

    @Override
    public void onDestroy() {
        // The selection is saved on every destroy once the app list has loaded, including
        // configuration changes that recreate the activity; the new instance then reloads what was
        // saved here. Before that, apps holds no selection yet and the worker may still replace it,
        // so the stored list is kept.
        super.onDestroy();
        if (loadAppsTask.getStatus() != AsyncTask.Status.FINISHED) return;
        // create arraylist for selected packages
        ArrayList<String> selectedAppsPackages = new ArrayList<String>();
        // parse through the app list and add the selected ones into the selectedAppsPackages 
        for (int i = 0; i < apps.size(); i++) {
            AppInfo tmpApp = apps.get(i);
            // Add to the selected apps list if the application is selected
            if (tmpApp.selected) {
                selectedAppsPackages.add(tmpApp.packageName);
            }
        }
        // store selected packages in a set
        Set<String> selectedApps = new HashSet<String>(selectedAppsPackages);
        // store the selected list of applications in shared preferences and commit
        editor = prefs.edit();
        editor.putStringSet(listName, selectedApps);
        // commit writes synchronously so the refresh broadcast below is sent only after the list
        // is stored.
        editor.commit();
        if (debug) Log.d("MotionScroll", "list saved:" + listName);
        // notify the listener service to refresh its app lists
        Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
        intent.putExtra("command","refresh_lists");
        sendBroadcast(intent);
         if (debug)Log.d("MotionScroll", "refresh_lists command sent");
    }

    /**
     * Toggle the selected state of the clicked app, showing the upgrade
     * dialog instead when the selection limit is reached in the unpaid version.
     */

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        if (debug) {Log.d("MotionScroll", "list item clicked: " + position);}
		
		// toggle the app data "selected" status
		AppInfo app = apps.get(position);
		// Deselecting is always allowed; only a new selection is checked against the limit.
		if (app.selected)
		{
			app.selected = false;
		}
		// if the main app is not purchased, check if the selection limit has been reached
		else if (!paid && countSelected() >= maxSelectable)
		{
			showUpgradeDialog(); // limit reached, leave the app data unchanged
		}
		else
		{
			app.selected = true;
		}
		// Redraws the rows so the checkbox shows the toggled state; the checkbox itself is not
		// clickable state, only the model's selected flag.
		adapter.notifyDataSetChanged();
    }

}
