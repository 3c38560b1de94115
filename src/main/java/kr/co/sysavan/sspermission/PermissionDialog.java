/*
 * A full-screen dialog that explains the app's permissions. It shows images for required and
 * optional entries in sections of a RecyclerView, above a confirm button that runs the caller's
 * listener. onCreate reads both lists from the PermissionManager singleton, builds the sections,
 * and then sizes the main layout from dp row heights so it fits its rows, capped by the screen
 * height. A permission name becomes an image in two steps: a string resource named after the
 * permission, then a drawable named by that string.
 */
package kr.co.sysavan.sspermission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PermissionDialog extends Dialog {


	private View.OnClickListener confirmListener;
	private Activity activity;

	
	private List<String> requiredList;
	private List<String> optionalList;
	private SectionedAdapter adapter;
	private RecyclerView recyclerView;
	private RelativeLayout mainLayout;
	private ImageButton confirmButton;
	


	public PermissionDialog(Activity activity,
						 View.OnClickListener listener) {
		// Full-screen translucent theme without a title bar.
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.activity = activity;
		confirmListener = listener;
	}

	/**
	 * Returns 0.6 when the display is rotated 90 or 270 degrees, and 0.65 otherwise.
	 */
	public float getHeightRatio(){
		Display sDisplay = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = sDisplay.getOrientation();
		boolean isLand = (orientation == Surface.ROTATION_90
				|| orientation == Surface.ROTATION_270);
		return isLand ? 0.6f : 0.65f;
	}

	/**
	 * Sums dp heights converted to pixels: a title, one row per entry and the notice for required
	 * entries, plus a title and rows for optional ones. It adds bottom and button padding, caps
	 * the total at 90% of the screen height, and then removes the padding again. For example, at
	 * density 2 with two required and one optional entry on a 1920 pixel screen, 598 list pixels
	 * plus 276 padding gives 874. That is under the 1728 cap, so 598 is returned; any total over
	 * 1728 returns 1452.
	 */
	public float getListHeight() {
		float title_heightdp = 32.0f;
		float item_heightdp = 46.0f;
		float notice_heightdp = 97.0f;
		float button_heightdp = 70.0f;

		float screen_height = getScreenHeight();
		float appr_height = screen_height * 0.9f;
		float max_height = appr_height ;
		float item_height = 0f;

		float bottomPadding = dpToPx(68);
		float buttonPadding = dpToPx(button_heightdp);

		// Reads requiredList and optionalList, so this is valid only after onCreate has assigned
		// them.
		if( requiredList.size() > 0 ){

			item_height += dpToPx(title_heightdp);
			item_height += dpToPx(item_heightdp) * requiredList.size();
			item_height += dpToPx(notice_heightdp);
		}

		if( optionalList.size() > 0 ){

			item_height += dpToPx(title_heightdp);
			item_height += dpToPx(item_heightdp) * optionalList.size();
		}

		item_height = item_height + bottomPadding + buttonPadding;

		if(item_height > max_height ){
			item_height = max_height - bottomPadding - buttonPadding;
		}
		else{
			item_height = item_height - bottomPadding - buttonPadding;
		}

		return item_height;
	}

	/**
	 * Converts using the activity's display density; for example, 46dp at density 2 is 92 pixels.
	 */
	public float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				activity.getResources().getDisplayMetrics());
	}

	public float getMaxDialogHeight() {
		return getScreenHeight() * 0.8f;
	}

	/**
	 * Releases after HONEYCOMB read the size into a Point; the first reading is kept only on
	 * HONEYCOMB and earlier.
	 */
	public float getScreenHeight() {
		float screen_height = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screen_height = size.y;
		}

		return screen_height;
	}

	public float getScreenWidth() {
		float screen_width = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screen_width = size.x;
		}

		return screen_width;
	}

	public void measureDisplay(){
		float screen_width = 0f;
		float screen_height = 0f;

		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			screen_width = display.getWidth();
			screen_height = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			screen_width = size.x;
			screen_height = size.y;
		}

	}

	/**
	 * Truncates the computed height and gives mainLayout LinearLayout params at full parent width.
	 */
	public void updateLayoutHeight() {

		int item_height = (int) getListHeight();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, item_height);
		mainLayout.setLayoutParams(lp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sspermission_dialog);

		mainLayout = findViewById(R.id.permisison_main);
		
		confirmButton = findViewById(R.id.confirm);
		confirmButton.setOnClickListener(confirmListener);
		

		adapter = new SectionedAdapter();

		// Both lists come from the PermissionManager singleton, so loadPermissions must have run
		// first.
		requiredList = PermissionManager.getInstance().getRequiredPermissions();
		optionalList = PermissionManager.getInstance().getOptionalPermissions();

		// Sections are added in this order: required, then optional with its description, and
		// always the notice last.
		if( requiredList.size() > 0 ){
			adapter.addSection(new SectionAdapter(R.drawable.sspermission_required_title, requiredList));
		}

		if( optionalList.size() > 0 ){
			adapter.addSection(new SectionAdapter(R.drawable.sspermission_optional_title, optionalList));
			adapter.addSection(new OptionDescAdapter());
		}

		adapter.addSection(new NoticeAdapter());

		recyclerView = findViewById(R.id.recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);

		// Runs last because getListHeight reads the lists assigned above.
		updateLayoutHeight();

	}

	private class ItemHolder extends RecyclerView.ViewHolder {
		private final View itemView;
		private final ImageView image;

		ItemHolder(View itemView) {
			super(itemView);

			this.itemView = itemView;
			this.image = itemView.findViewById(R.id.imgItem);
		}
	}

	private class TitleHolder extends RecyclerView.ViewHolder {
		private final ImageView imageView;

		TitleHolder(View itemView) {
			super(itemView);
			this.imageView = itemView.findViewById(R.id.ivTitle);
		}
	}

	private class NoticeHolder extends RecyclerView.ViewHolder {
		private final ImageView imageView;

		NoticeHolder(View itemView) {
			super(itemView);
			this.imageView = itemView.findViewById(R.id.ivNotice);
		}
	}

	private class OptionDescHolder extends RecyclerView.ViewHolder {
		private final ImageView imageView;

		OptionDescHolder(View itemView) {
			super(itemView);
			this.imageView = itemView.findViewById(R.id.ivOptionDesc);
		}
	}




	/**
	 * A section with one header image and one image row per permission that has a matching string
	 * resource.
	 */
	private class SectionAdapter extends Section{

		int titleRes;
		List<String> items;

		SectionAdapter(int title,List<String> list){
			super(new SectionParameters.Builder(R.layout.sspermission_item).headerLayoutId(R.layout.sspermission_header).build());
			titleRes = title;
			items = new ArrayList<>();
			// Each permission maps to a string resource "<permission>_IMAGE" naming its drawable
			for (String p : list) {
				int id = PermissionDialog.this.activity.getResources().getIdentifier(p + "_IMAGE", "string", PermissionDialog.this.activity.getPackageName());
				// A permission with no such string is left out, so the section can hold fewer rows
				// than the list.
				if (id != 0) {
					items.add(PermissionDialog.this.activity.getString(id));
				}
			}
		}

		@Override
		public int getContentItemCount() {
			return items.size();
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

			ItemHolder itemHolder = (ItemHolder) holder;

			// The position counts within this section's rows, and the stored string names the
			// drawable.
			String itemName = items.get(position);
			int reid = PermissionDialog.this.activity.getResources().getIdentifier(itemName, "drawable", PermissionDialog.this.activity.getPackageName());
			itemHolder.image.setImageResource(reid);
		}


		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new TitleHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

			TitleHolder titleHolder = (TitleHolder) holder;

			titleHolder.imageView.setImageResource(titleRes);
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view) {
			return new ItemHolder(view);
		}
	}

	/**
	 * A single static notice row; binding sets nothing on it.
	 */
	private class NoticeAdapter extends Section{

		NoticeAdapter(){
			super(new SectionParameters.Builder(R.layout.sspermission_notice).build());
		}
		@Override
		public int getContentItemCount() {
			return 1;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

			NoticeHolder noticeHolder = (NoticeHolder) holder;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view) {
			return new NoticeHolder(view);
		}
	}

	/**
	 * A single static description row. It reuses NoticeHolder, which matches what
	 * getItemViewHolder creates, so the cast in binding holds.
	 */
	private class OptionDescAdapter extends Section{

		OptionDescAdapter(){
			super(new SectionParameters.Builder(R.layout.sspermission_option_description).build());
		}
		@Override
		public int getContentItemCount() {
			return 1;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

			NoticeHolder noticeHolder = (NoticeHolder) holder;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view) {
			return new NoticeHolder(view);
		}
	}
}
