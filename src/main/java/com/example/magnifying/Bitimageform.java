/*
 * Shows image files full screen in a ViewPager, one ImageView per path from the "imageslist"
 * extra, and sets the window brightness from the "brightness" extra. onCreate builds every view
 * with a placeholder and its own matrix. The adapter decodes a file when its page is added and
 * restores the placeholder when the page is removed. onTouch pans the current image and decides
 * whether each event also goes to the pager, while the ScaleGestureDetector drives onScale, which
 * zooms between 0.6 and 4 times the screen width. Every matrix change goes through clampMatrix
 * before it is applied, and the delete button removes the current file and returns result 5.
 */
package com.example.magnifying;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen pager of images. Each page has its own Matrix, and tag_second holds the page index
 * into matrices. tag_first is 1 while the page holds its real image and 0 otherwise.
 */
public class Bitimageform extends Activity implements View.OnTouchListener,
	ScaleGestureDetector.OnScaleGestureListener, ViewPager.OnPageChangeListener {
	
	public ViewPager pager;
	public TextView titleView;
	public ImageView[] imageViews;
	public Matrix[] matrices;
	/**
	 * Set for each touch event in onTouch, and the event is forwarded to the pager only when it is
	 * true.
	 */
	public boolean passToPager;

	public ArrayList<String> imagePaths = new ArrayList<String>();
	/**
	 * Updated in isViewFromObject from the pager's current item. lastIndex is the page seen before
	 * it, and stays -1 until the first call.
	 */
	public int currentIndex = 0;
	public int lastIndex = -1;

	//屏幕宽度
	public static float screenWidth = 0;
	//屏幕高度
	public static float screenHeight = 0;

	/**
	 * Centroid of the pointers at the previous event, plus how many pointers there were then.
	 */
	public float lastX, lastY;
	public int lastPointerCount;
	/**
	 * True while the pager sits exactly on a page rather than between two, as reported by
	 * onPageScrolled.
	 */
	public boolean atRest;

	public ScaleGestureDetector scaleDetector = null;
	
	/**
	 * On each axis, an image at least as large as the parent is shifted so no gap shows at either
	 * edge, and a smaller one is centred. The centring blocks run last and override the edge
	 * shifts. Example: parent 1080 wide and rect from 100 to 600, so width 500 is smaller; dx =
	 * 540 - 600 + 250 = 190, which moves the image to 290..790, centred. Only the matrix changes,
	 * so callers must apply it to the view.
	 */
	public final void clampMatrix(int index, float parentWidth, float parentHeight){

		float dx = 0, dy = 0;
        RectF rect = getImageRect(imageViews[index]);

		if (rect.width() >= parentWidth) {
            if (rect.left > 0) { 
				dx = -rect.left;
			}
            if (rect.right < parentWidth) { 
				dx = parentWidth - rect.right;
			}
        }
        
        if (rect.height() >= parentHeight) {
            if (rect.top > 0) { 
				dy = -rect.top;
			}
            if (rect.bottom < parentHeight) { 
				dy = parentHeight - rect.bottom;
			}
        }
        
        if (rect.width() < parentWidth) {
            dx = parentWidth * 0.5f - rect.right + 0.5f * rect.width();
        }
        
        if (rect.height() < parentHeight) {
            dy = parentHeight * 0.5f - rect.bottom + 0.5f * rect.height();
        }
        
        matrices[index].postTranslate(dx, dy);
	}
	
	/**
	 * The page's matrix is found through tag_second, and the drawable's intrinsic bounds are
	 * mapped through it to give the on-screen rectangle. With no drawable, the rectangle stays
	 * empty.
	 */
	public final RectF getImageRect(ImageView imageView){
		int tag = Integer.valueOf(imageView.getTag(R.id.tag_second).toString());
		Matrix imageViewMatrix = matrices[tag];
		RectF rect = new RectF();
		Drawable d = imageView.getDrawable();
		if (d != null) {
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			imageViewMatrix.mapRect(rect);
		}
		return rect;
	}
	
	/**
	 * Scales the image so its width equals the screen width, then clamps it, which centres it
	 * vertically when it is shorter than the screen. Example: an image 540 wide on a 1080 screen
	 * gets scale 2.
	 */
	public final void fitToScreen(ImageView imageView){
		int tag = Integer.valueOf(imageView.getTag(R.id.tag_second).toString());
		
		RectF rect = getImageRect(imageView);
		float initScale = Bitimageform.screenWidth / rect.width();

		matrices[tag].postScale(initScale, initScale);
		clampMatrix(tag, Bitimageform.screenWidth, Bitimageform.screenHeight);
		imageView.setImageMatrix(matrices[tag]);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bitimageform);
		
		this.titleView = findViewById(R.id.navigationTitle);
		
		final ImageButton returnbtn = findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		this.pager = findViewById(R.id.viewPager);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) 
		{
			int percent = bundle.getInt("brightness");
			Window window = getWindow();  
			WindowManager.LayoutParams attr = window.getAttributes();
 
			// Bundle.getInt gives 0 when the key is missing, and that clamps to 1. The range 1 to
			// 100 becomes 0.01 to 1.0 for screenBrightness.
			if (percent < 1) {
				percent = 1;
			}
			if (percent > 100) {
				percent = 100;
			}
			float brightness = 1f * percent / 100;

			attr.screenBrightness = brightness;
			window.setAttributes(attr);
			
			String imageslist = bundle.getString("imageslist");
			// The paths are separated by carriage returns and empty entries are skipped. The title
			// comes from the first path kept.
			String[] items = imageslist.split("\r");

			for (int i = 0; i < items.length; i++){
				if (!items[i].equals("")) {
					this.imagePaths.add(items[i]);
				}
			}

			// If every entry was empty, the title falls back to items[0].
			File file = new File(this.imagePaths.isEmpty() ? items[0] : this.imagePaths.get(0));
			String fileName = file.getName();
			this.titleView.setText(fileName);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Must be set before the loop below, whose initial scale divides screenWidth by the
			// placeholder's width.
			Bitimageform.screenWidth = dm.widthPixels;
			Bitimageform.screenHeight = dm.heightPixels;
			
			this.matrices = new Matrix[this.imagePaths.size()];
			this.imageViews = new ImageView[this.imagePaths.size()];
			
			for (int i = 0; i < this.imageViews.length; i++) {
				this.imageViews[i] = new ImageView(this);
				this.imageViews[i].setImageResource(R.drawable.none);
				this.imageViews[i].setBackgroundResource(R.color.black);
				this.imageViews[i].setTag(R.id.tag_first, 0);
				this.imageViews[i].setTag(R.id.tag_second, i);
				this.imageViews[i].setScaleType(ImageView.ScaleType.MATRIX);
				
				this.matrices[i] = new Matrix();
				// The placeholder gets the same fit as a real image: its width is scaled to the
				// screen, then clamped.
				RectF rect = getImageRect(this.imageViews[i]);
				float initScale = Bitimageform.screenWidth / rect.width();
				
				matrices[i].setScale(initScale, initScale);
				clampMatrix(i, Bitimageform.screenWidth, Bitimageform.screenHeight);
				this.imageViews[i].setImageMatrix(matrices[i]);
			}
			
			final ImageButton delbtn = findViewById(R.id.delbtn);
			delbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Deletes the file of the page being shown, then returns result 5 and
						// closes whether or not a file was deleted.
						String fileName = Bitimageform.this.imagePaths.get(Bitimageform.this.currentIndex);
						if (fileName != null && fileName.length() > 0) {
							File file = new File(fileName);
							if (file.exists()) {
								file.delete();
							}
						}

						setResult(5, new Intent());
						finish();
					}
				});
		}
		
		ImageButton photo = findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Any exception from starting the gallery view, such as no matching
						// activity, is ignored.
						Intent i = new Intent(Intent.ACTION_VIEW);  
						i.setType(MediaStore.Images.Media.CONTENT_TYPE);  
						Bitimageform.this.startActivity(i);
					} catch (Exception e) {}
				}
			});
		
		// Created before the pager's touch listener is set, because onTouch passes every event to
		// it.
		this.scaleDetector = new ScaleGestureDetector(this, this);

		this.pager.setAdapter(new ImagePagerAdapter());
		
		this.pager.setOnTouchListener(this);
		
		this.pager.setOnPageChangeListener(this);
        
		this.pager.setCurrentItem(0);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		this.atRest = (positionOffsetPixels == 0);
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		int index = this.currentIndex;
		// Nothing is scaled while the page holds the placeholder.
		if (this.imageViews[index].getTag(R.id.tag_first).equals(0)) {
			return true;
		}

		RectF rect = getImageRect(this.imageViews[index]);

		// Current zoom relative to the screen width. The factor is cut so the result stays between
		// 0.6 and 4. At 3.5 with a factor of 1.3 the product is 4.55, so s becomes 4 / 3.5, about
		// 1.14. Scaling is about the screen centre, not the fingers.
		float scale = rect.width() / Bitimageform.screenWidth;
					
		float s = detector.getScaleFactor();
		
		if (s * scale > 4) {
			s = 4f / scale;
		} else if (s * scale < 0.6f) {
			s = 0.6f / scale;
		} 
		
		matrices[index].postScale(s, s, Bitimageform.screenWidth / 2, Bitimageform.screenHeight / 2);
				
		clampMatrix(index, Bitimageform.screenWidth, Bitimageform.screenHeight);
		
		this.imageViews[index].setImageMatrix(matrices[index]);
		
		// Returning true makes the detector measure its next factor from this event.
		return true;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		int index = this.currentIndex;
		RectF rect = getImageRect(this.imageViews[index]);
    
		// Taking ceilings keeps tiny float differences from triggering a refit. An image left
		// narrower than the screen after a pinch is refit to the screen width.
		if (Math.ceil(rect.width()) < Math.ceil(Bitimageform.screenWidth)) {
			fitToScreen(this.imageViews[index]);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int pointerCount = event.getPointerCount();
		float x = 0, y = 0;
		// Averaging all pointers gives one point, so a pinch also pans by the movement of its
		// centre.
		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x = x / pointerCount;
		y = y / pointerCount;
		
		// When a finger is added or lifted, the centroid jumps. Resetting the last point makes the
		// next delta start from the new centroid, so the image does not move.
		if (pointerCount != this.lastPointerCount) {
			this.lastX = x;
			this.lastY = y;      
		}
		this.lastPointerCount = pointerCount;
       
		this.passToPager = true;
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				float dx = x - this.lastX;
				float dy = y - this.lastY;
				this.lastX = x;
				this.lastY = y;

				int index = this.currentIndex;

				// Once a drawable is present, the event goes to the pager only when one of the
				// cases below allows it. rect is measured before this move.
				if (this.imageViews[index].getDrawable() != null) {
					this.passToPager = false;

					RectF rect = getImageRect(this.imageViews[index]);
					// An image no wider than the screen can't pan sideways, so horizontal drags go
					// to the pager. A dy of 0 likewise stops vertical panning of a short image.
					if (rect.width() <= Bitimageform.screenWidth) {
						dx = 0;
						this.passToPager = true;
					}
					if (rect.height() <= Bitimageform.screenHeight) {
						dy = 0;
					}
					if (dx != 0 || dy != 0) {
						// Panning happens only while the pager sits on a page, so an image does
						// not move during a page swipe.
						if (this.atRest) {
							matrices[index].postTranslate(dx, dy);
							clampMatrix(index, Bitimageform.screenWidth, Bitimageform.screenHeight);
							this.imageViews[index].setImageMatrix(matrices[index]);
						}
					}
					// At an edge and dragging outwards, the pager also gets the event so the swipe
					// can turn the page. Example: rect.left is 0 and the finger moves 30 pixels
					// right; the clamp pulls the image back to 0, and the pager starts towards the
					// previous page.
					if ((rect.left == 0) && (dx > 0)) {
						this.passToPager = true;
					}
					if ((rect.right == Bitimageform.screenWidth) && (dx < 0)) {
						this.passToPager = true;
					}
					if (!this.atRest) {
						this.passToPager = true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				this.lastPointerCount = 0;
				break;
			case MotionEvent.ACTION_CANCEL:
				this.lastPointerCount = 0;
				break;
		}
		
		if (this.passToPager) {
			this.pager.onTouchEvent(event);
		}
		
		// The detector sees every event, whether or not it was forwarded.
		this.scaleDetector.onTouchEvent(event);

		// Returning true stops the pager's own touch handling from running, apart from the
		// explicit call above.
		return true;
	}

	public class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Removing a page puts the placeholder back and resets tag_first, so the decoded image is
		 * dropped and decoded again when the page returns.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(imageViews[position]);
			imageViews[position].setImageResource(R.drawable.none);
			imageViews[position].setTag(R.id.tag_first, 0);
		}

		@Override
		public int getCount() {
			return Bitimageform.this.imagePaths.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each file is decoded when its page is shown; the view and its matrix are kept after
			// the pager removes the view, which then drops the image for the placeholder.
			if (imageViews[position].getTag(R.id.tag_first).equals(0)) {
				String item = Bitimageform.this.imagePaths.get(position);
				ImageView imageView = Bitimageform.this.imageViews[position];
				Drawable drawable = Drawable.createFromPath(item);
				imageView.setImageDrawable(drawable);
				imageView.setTag(R.id.tag_first, 1);
				fitToScreen(imageView);
			}
			((ViewPager)container).addView(Bitimageform.this.imageViews[position]);
			return Bitimageform.this.imageViews[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Also tracks page changes: each call reads the pager's current item. When it differs
			// from the last one, the page just left is refit to the screen width unless it already
			// matches, so a zoomed page is reset once it is left.
			currentIndex = pager.getCurrentItem();
			if (lastIndex != -1 && lastIndex != currentIndex) {
				RectF rect = getImageRect(imageViews[lastIndex]);
				
				if (Math.ceil(rect.width()) != Math.ceil(Bitimageform.screenWidth)) {
					fitToScreen(imageViews[lastIndex]);
				}
			}
			lastIndex = currentIndex;

			return (view == object);
		}
		
	}

}
