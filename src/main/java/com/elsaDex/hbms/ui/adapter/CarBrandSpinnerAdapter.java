/*
 * Supplies a spinner with one row per car brand, showing the brand's icon and name. The caller's
 * list is held by reference, so later changes to that list appear after notifyDataSetChanged.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.ui.utils.CarBrand;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

/**
 * This is an adapter for Car Brand Spinner
 *
 */
public class CarBrandSpinnerAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	
	private ArrayList<CarBrand> carBrands;
	
	public CarBrandSpinnerAdapter(Context context, ArrayList<CarBrand> carBrands) {
		this.layoutInflater = LayoutInflater.from(context);
		
		// A null list is replaced by an empty one, so getCount returns 0 instead of failing.
		if(carBrands == null){
			carBrands = new ArrayList<>();
		}
		this.carBrands = carBrands;
	}
	
	@Override
	public int getCount() {
		return carBrands.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the CarBrand. Callers needing the
		// brand must index their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			// Only the first bind of a row inflates the layout; recycled rows reuse the holder
			// stored in the tag.
			convertView = layoutInflater.inflate(R.layout.car_brand_spinner_item, null);
			viewHolder.carBrandIconImg = (ImageView)convertView.findViewById(R.id.car_brand_icon_img);
			viewHolder.carBrandNameTv = (TextView)convertView.findViewById(R.id.car_brand_name_tv);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.carBrandNameTv.setText(carBrands.get(position).getCarBrandName());
		viewHolder.carBrandIconImg.setImageResource(carBrands.get(position).getCarBrandIcon());
		return convertView;
	}

	/**
	 * getView uses only the no-argument constructor and assigns the fields directly; the accessors
	 * are not called there.
	 */
	public class ViewHolder{
		
		private ImageView carBrandIconImg;
		
		private TextView carBrandNameTv;

		public ViewHolder(ImageView carBrandIconImg, TextView carBrandNameTv) {
			super();
			this.carBrandIconImg = carBrandIconImg;
			this.carBrandNameTv = carBrandNameTv;
		}

		public ViewHolder() {
			super();
		}

		public ImageView getCarBrandIconImg() {
			return carBrandIconImg;
		}

		public void setCarBrandIconImg(ImageView carBrandIconImg) {
			this.carBrandIconImg = carBrandIconImg;
		}

		public TextView getCarBrandNameTv() {
			return carBrandNameTv;
		}

		public void setCarBrandNameTv(TextView carBrandNameTv) {
			this.carBrandNameTv = carBrandNameTv;
		}
		
	}
	
}
