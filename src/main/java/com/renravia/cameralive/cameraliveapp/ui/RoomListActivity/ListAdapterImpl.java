/*
 * Adapts a list of live-room entities to list rows, with an optional filter that keeps rooms whose
 * title contains a keyword. setData swaps the backing list and reapplies any active keyword, and
 * setKeyword rebuilds the filtered copy. getData picks the filtered or the full list, and every
 * count, item and view lookup reads through it, so the two lists never mix. Each row's thumbnail
 * loads asynchronously and is cropped to a rounded square before display. Clicks on both the row
 * and its live button go to one listener supplied from outside.
 */
package com.renravia.cameralive.cameraliveapp.ui.RoomListActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.util.AsyncImageLoader;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.base.Const;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterImpl extends BaseAdapter {

	/**
	 * Held by reference: setData stores the caller's list without copying it.
	 */
	List<LiveRoomEntity> data = new ArrayList<LiveRoomEntity>();
	/**
	 * Rebuilt from scratch on every setKeyword call and only read while the keyword is non-empty.
	 */
	List<LiveRoomEntity> dataFilterd = new ArrayList<LiveRoomEntity>();
	String keyword = null;
	Context context = null;
	AsyncImageLoader imageLoader = null;
	View.OnClickListener clickListener = null;

	public ListAdapterImpl(Context ctx) {
		this.context = ctx;
		imageLoader = new AsyncImageLoader(context);
	}

	/**
	 * A null argument keeps the previous list. The keyword is reapplied so a search stays in
	 * effect after a reload. Callers still need notifyDataSetChanged afterwards.
	 */
	public void setData(List<LiveRoomEntity> d) {
		if (d != null) {
			this.data = d;
		}
		if (keyword != null && !keyword.isEmpty()) {
			setKeyword(keyword);
		}
	}

	public void setKeyword(String kw) {
		keyword = kw;
		// Cleared first, so a null or empty keyword leaves this list empty, and getData then falls
		// back to the full list.
		dataFilterd.clear();
		if (keyword != null && !keyword.isEmpty() && data != null) {
			for (LiveRoomEntity l : data) {
				// Case-sensitive substring match: the keyword "Room" matches "My Room 1" but not
				// "my room".
				if (l.roomTitle.contains(keyword)) {
					dataFilterd.add(l);
				}
			}
		}
	}

	private List<LiveRoomEntity> getData() {
		if (keyword != null && !keyword.isEmpty()) {
			return dataFilterd;
		}
		return data;
	}

	public void setOnClickListener(View.OnClickListener l) {
		this.clickListener = l;
	}

	/**
	 * One shared handler for every row and button, so recycled rows need no new listener objects.
	 * clickListener is read at click time, so the outer listener can be set before or after rows
	 * are bound.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != clickListener) {
				clickListener.onClick(v);
			}
		}
	};

	/**
	 * Centre-crops the bitmap to srcRect's aspect ratio, scales it into srcRect and masks it with
	 * a rounded rectangle of corner radius pixels. Returns null for a null bitmap.
	 */
	Bitmap getRoundBitmap(Bitmap bitmap, Rect srcRect, int pixels) {
		if (null == bitmap) {
			return null;
		}

		Bitmap output = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Rect rect = new Rect(srcRect);
		final RectF rectF = new RectF(rect);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// The mask is drawn first. SRC_IN then keeps the bitmap's pixels only where the mask is
		// opaque, which leaves the corners transparent.
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		float srcAspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
		float destAspectRatio = (float) srcRect.width() / srcRect.height();
		// For a 300x200 source and a 150x150 target, 1.5 > 1.0, so leftOffset = 300 - 200 = 100
		// and the source rect becomes 50..250 by 0..200, a centred square. Taller sources trim the
		// top and bottom instead.
		if (srcAspectRatio > destAspectRatio) {
			int leftOffset = bitmap.getWidth() - (int) (destAspectRatio * bitmap.getHeight());
			rect.set(leftOffset / 2, 0, bitmap.getWidth() - leftOffset / 2, bitmap.getHeight());
		} else {
			int topOffset = bitmap.getHeight() - (int) (bitmap.getWidth() / destAspectRatio);
			rect.set(0, topOffset / 2, bitmap.getWidth(), bitmap.getHeight() - topOffset / 2);
		}
		canvas.drawBitmap(bitmap, rect, srcRect, paint);

		return output;
	}

	@Override
	public int getCount() {
		return getData().size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end instead of throwing, and getItemId turns that null into 0.
		if (getData().size() <= position) {
			return null;
		}
		return getData().get(position);
	}

	@Override
	public long getItemId(int position) {
		LiveRoomEntity item = (LiveRoomEntity) getItem(position);
		if (item != null) {
			return item.getRoomID();
		}
		return 0;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		// 映射view布局
		if (itemView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = li.inflate(R.layout.item_room_list, null);
		}

		// Kept final so the image callback can compare its tag after the load finishes.
		final View item = itemView;
		// 映射数据
		final LiveRoomEntity data = getData().get(position);
		// 布局控件数据绑定
		TextView titleStr = (TextView) item.findViewById(R.id.title);
		// 直播按钮
		ImageButton thumbBtn = (ImageButton) item.findViewById(R.id.live_btn);

		titleStr.setText(data.roomTitle);
		TextView desc = (TextView) item.findViewById(R.id.description);
		desc.setText(data.roomDescription);
		ImageView statusIco = (ImageView) item.findViewById(R.id.statusIco);
		TextView statusTxt = (TextView) item.findViewById(R.id.statusTxt);
		// Both status views are set on every bind, so a recycled row never keeps the previous
		// room's record state.
		if (data.getIsRecord() == Const.ServerBoolean.True.ordinal()) {
			statusIco.setVisibility(View.VISIBLE);
			statusTxt.setVisibility(View.VISIBLE);
		} else {
			statusIco.setVisibility(View.GONE);
			statusTxt.setVisibility(View.GONE);
		}

		// 绑定值到控件
		item.setTag(data.roomID);
		// Both views carry the room ID. Model reads it back on click and tells the two apart by
		// view type.
		thumbBtn.setTag(data.roomID);

		final ImageView pic = (ImageView) item.findViewById(R.id.thumb);
		if (null != data.getRoomPic() && data.getRoomPic().length() > 0) {
			// The stale bitmap of a recycled row is cleared only when the new image is not already
			// in memory.
			if (!imageLoader.hasMemoryCached(data.getRoomPic())) {
				pic.setImageBitmap(null);
			}
			imageLoader.downloadImage(data.getRoomPic(), 2, true, new AsyncImageLoader.ImageCallback() {

				@Override
				public void onImageLoaded(Bitmap bitmap, String url) {
					// 调整为圆角图像，
					bitmap = getRoundBitmap(bitmap, new Rect(0, 0, 150, 150), 20);

					// By the time the load ends, the row may have been rebound to another room.
					// Matching the row's tag against this room's ID drops those stale results.
					if (data.roomID.equals(item.getTag())) {
						pic.setImageBitmap(bitmap);
					}
				}
			});
		} else {
			// Rooms without a picture URL show the default room icon.
			pic.setImageResource(R.drawable.room_ico);
		}
		thumbBtn.setOnClickListener(onClick);
		item.setOnClickListener(onClick);

		return item;
	}
}
