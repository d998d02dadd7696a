/*
 * Adapter over photo file paths that draws square thumbnails sized to a third of the screen width.
 * An empty path marks an add slot, shown as an image button when the count limit allows; a
 * non-empty path is decoded from its file into an ImageView. Each getView call inflates a new row
 * and does not reuse convertView.
 */
package com.melnebex.hseq.reports;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melnebex.hseq.BaseAdapter;

import java.io.File;

import no.melnebex.hseq.kingspan.R;
import no.melnebex.utils.AppConfiguration;

public class QRImageAdapter extends  BaseAdapter<String> {

	private static final String TAG = "QRImageAdapter";
	private final Context context;
	private int imageWidth = 100;
	
	public QRImageAdapter (Context context) {
		this.context = context;
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Example: on a screen 1080 px wide the side is 1080 / 3 - 30 = 330 px, which replaces the
		// default of 100.
		imageWidth = displayMetrics.widthPixels / 3 - 30;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String photo = getData(position);

		// A new view is inflated each time, so the ViewHolder stored as the tag is never read back
		// here.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qr_image,parent,false);
		ViewHolder viewHolder = new ViewHolder(view);
		view.setTag(viewHolder);

		// ** Image width and height 
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageWidth, imageWidth);
		viewHolder.iv_image.setLayoutParams(lp);

		// ** Set view mode (remove or add button + set images)
		if (photo != null && photo.length() == 0) {
			viewHolder.iv_image.setVisibility(View.GONE);
			if (getCount() > AppConfiguration.QR_MAX_ENCLOSUREIMAGE_SIZE) {
				viewHolder.ib_image.setVisibility(View.GONE);
			} else {
				viewHolder.ib_image.setVisibility(View.VISIBLE);
			}
			viewHolder.iv_image.setImageBitmap(null);
		} else if (photo != null && photo.length() > 0) {
			viewHolder.iv_image.setVisibility(View.VISIBLE);
			viewHolder.ib_image.setVisibility(View.GONE);
			File photoFile = new File(photo);
			// Decoding errors are only logged, so the thumbnail stays blank.
			try {
				viewHolder.iv_image.setImageBitmap(BitmapFactory
						.decodeFile(photoFile.getPath()));
			} catch (Exception e) {
				Log.d("getBitmap", e.getMessage());
			}
		}
		return view;
	}



	/**
	 * Looks up the add button and the image view once for the inflated row.
	 */
	class ViewHolder {
		private View rootView;
		private ImageButton ib_image;
		private ImageView iv_image;

		public ViewHolder(View rootView) {
			this.rootView = rootView;
			this.ib_image = (ImageButton) findView(R.id.ib_image);
			this.iv_image = (ImageView) findView(R.id.iv_image);
		}

		public View findView(int id) {
			return rootView.findViewById(id);
		}
	}



	void log(String message) {
		Log.d("QRImageAdapter", "" + message);
	}
}
