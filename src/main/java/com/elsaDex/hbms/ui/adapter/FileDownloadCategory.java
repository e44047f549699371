/*
 * Holds a named group of download jobs that the category adapter shows as one header row followed
 * by one row per job.
 */
package com.elsaDex.hbms.ui.adapter;

import com.elsaDex.hbms.protocol.utils.MusicFileDownloadJob;

import java.util.ArrayList;
import java.util.List;

public class FileDownloadCategory
{

	private String mCategoryName;
	private List<MusicFileDownloadJob> mCategoryItem;
	
	public FileDownloadCategory(String pCategroyName)
	{
		mCategoryItem = new ArrayList<MusicFileDownloadJob>();
		mCategoryName = pCategroyName;
	}

	public String getmCategoryName()
	{
		return mCategoryName;
	}

	public void addItem(MusicFileDownloadJob pItem)
	{
		mCategoryItem.add(pItem);
	}

	public void addItems(ArrayList<MusicFileDownloadJob> pItems)
	{
		mCategoryItem.addAll(pItems);
	}

	public List<MusicFileDownloadJob> getItems()
	{
		return mCategoryItem;
	}

	/**
	 * Position 0 is the header and gives the name; position n gives job n-1, so with 3 jobs
	 * positions 1 to 3 map to jobs 0 to 2.
	 */
	public Object getItem(int pPosition)
	{
		return pPosition == 0 ? mCategoryName : mCategoryItem.get(pPosition - 1);
	}

	public boolean isContainingFileDownloadCategory(MusicFileDownloadJob jobItem)
	{
		return mCategoryItem.contains(jobItem);
	}

	public void deleteCategoryItem(MusicFileDownloadJob jobItem)
	{
		mCategoryItem.remove(jobItem);
	}

	/**
	 * Counts the header row, so 3 jobs give 4.
	 */
	public int getItemCount()
	{
		return mCategoryItem.size() + 1;
	}
	
	public int getItemCountExcludeSelf(){
		return mCategoryItem.size();
	}


}
