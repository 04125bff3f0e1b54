package com.talnelix.history;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

/**
 * Resource ids are looked up by name in the host package, so the layout and the three view ids
 * must exist there; a missing name gives id 0.
 */
public class HistoryListArrayAdapter extends BaseAdapter {

    private List<HistoryManager.Row> mData = null;
    
    private Activity mActivity = null;
    private int mLayoutId = 0;
    private int mTitleId = 0;
    private int mIconId = 0;
    private int mZapButton = 0;
    
    /**
     * Metadata urls already sent for refresh, so each dirty row asks for at most one refresh while
     * this adapter lives, even though getView repeats on scroll.
     */
    private HashSet<String> mRefreshed = new HashSet<String>();
    
    public HistoryListArrayAdapter(Activity activity) {
    	mActivity = activity;
    	
    	String id_package = mActivity.getPackageName();
    	Resources id_resource = mActivity.getResources();
    	mLayoutId = id_resource.getIdentifier("erhistorylistview", "layout", id_package);
    	mTitleId = id_resource.getIdentifier("erHistoryTitle", "id", id_package);
    	mIconId = id_resource.getIdentifier("erHistoryIcon", "id", id_package);
    	mZapButton = id_resource.getIdentifier("erZapButton", "id", id_package);
    }
    
    @Override
    public int getCount() {
        // total number of elements in the list
        return (null == mData) ? 0 : mData.size();
    }

    @Override
    public Object getItem(int i) {
        return (null == mData)? 0 : mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// make a new view if there is none to recycle
    	if (null == convertView) {
        	LayoutInflater inflater = mActivity.getLayoutInflater();
        	convertView = inflater.inflate(mLayoutId, null, true);
    	}
        
        // set the data to be displayed
        HistoryManager.Row row = mData.get(position);

        // Refresh hierarchyTitle/icon if dirty
        if (row.metadata.dirty && !mRefreshed.contains(row.metadata.url))
        {
        	refreshItem(row.entry);
        }
        else
        	Log.e("ASG", "NOT REDOING " + row.metadata.url);

        // get the TextView and then set the title text
    	TextView text = (TextView) convertView.findViewById(mTitleId);
    	text.setText(row.metadata.hierarchyTitle);
        
    	// get the ImageView and then set the icon values if we have an icon
    	ImageView icon = (ImageView) convertView.findViewById(mIconId);
    	// Rows are recycled, so the icon is set on every bind to replace the previous row's image.
    	HistoryManager.get(mActivity).setIconOnImageView(icon, row.metadata.url);
    	
    	// Set the Zap-button hidden if we have no zapUrl
    	ImageView zap = (ImageView) convertView.findViewById(mZapButton);
    	// zapUrl must be non-null; an empty one marks a group row, which has no zap link to show.
    	zap.setVisibility(row.entry.zapUrl.length() > 0 ? View.VISIBLE : View.GONE);
        
        return convertView;
    }

	public void refreshItem(HistoryManager.Entry entry) {
		mRefreshed.add(entry.metadataUrl);
		HistoryManager.get(mActivity).refreshMetadata(entry);
	}

    /*
     * Sets the list of rows to display and notifies the list
     * so that getView() is called again for the new data.
     */
    public void setData(List<HistoryManager.Row> rows) {
    	mData = rows;
    	
    	// Rows may be null (loader reset); getCount then reports 0, so getView never reads mData.
    	notifyDataSetChanged();
    }
    
}
