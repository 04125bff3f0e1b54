/*
 * Supplies a ViewPager with three full-page image buttons, showing drawables looked up by name
 * once in the constructor. instantiateItem creates the button, tags it with its page position and
 * adds it to the container. It returns the view itself as the page key, which isViewFromObject and
 * destroyItem rely on.
 */
package com.talnelix.AndroidSceneGraph;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

public class HowToUseAdapter extends PagerAdapter
{
	private View.OnClickListener mClickListener = null;
	/**
	 * Drawable resource ids for pages 0, 1 and 2; each is 0 if the named drawable does not exist.
	 */
	private int mInstructionTab1 = 0;
	private int mInstructionTab2 = 0;
	private int mInstructionTab3 = 0;
	
	public HowToUseAdapter(View.OnClickListener clickListener, Activity activity)
	{
		mClickListener = clickListener;
		
		String packageName = activity.getPackageName();
		Resources resources = activity.getResources();
		
		mInstructionTab1 = resources.getIdentifier("erinfopage1", "drawable", packageName);
		mInstructionTab2 = resources.getIdentifier("erinfopage2", "drawable", packageName);
		mInstructionTab3 = resources.getIdentifier("erinfopage3", "drawable", packageName);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The key object is the view returned by instantiateItem, so it can be removed directly.
		container.removeView((View) object);
	}

	@Override
	public int getCount()
	{
		// Fixed at three, matching the three drawables and the three switch cases in
		// instantiateItem.
		return 3;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		ImageButton image = new ImageButton(container.getContext());
		
		image.setOnClickListener(mClickListener);
		// Clears the default button background so only the instruction image shows.
		image.setBackgroundDrawable(null);
		// The click listener reads this tag to learn which page was tapped.
		image.setTag(position);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		switch ( position )
		{
		case 0: image.setImageResource(mInstructionTab1); break;
		case 1: image.setImageResource(mInstructionTab2); break;
		case 2: image.setImageResource(mInstructionTab3); break;
		}
		
		container.addView(image);
		
		return image;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// True only for the view created for this page, since instantiateItem returns the view
		// itself as the key.
		return view == object;
	}
}
