/*
 * Shows either a USB layout or an error layout beside an anchor view, adding them to the anchor's
 * parent on demand. showUsb and showError set the state and call showState, which inflates both
 * layouts once, tints their backgrounds with the shared PlaybackFragment.currentColorFilter, fills
 * the error texts, attaches the needed layout and hides the other. Attached flags keep a layout
 * from being added twice; detach removes both and clears the flags so the next show adds them
 * again.
 */
package com.elvaza.Stellio.Views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.R;

public class ErrorStateView {
	
	private final Context context;
	private final LayoutInflater inflater;
	
	private ViewGroup usbLayout;
	private ViewGroup errorLayout;
	
	private boolean errorAttached;
	private boolean usbAttached;
	
	/**
	 * Its parent receives the overlay layouts, so the anchor must already sit in a ViewGroup when
	 * showing or detaching.
	 */
	private View anchor;
	
	private String warningText;
	private String nothingFoundText;
	
	private View usbBackground;
	private View errorBackground;
	
	// 1 shows the USB layout, 3 shows the error layout
	private int state = 3;
	
	public ErrorStateView(Context context, View anchor){
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.anchor = anchor;
	}
	
	public void setWarningText(String warning){
		warningText = warning;
		updateTexts();
	}
	
	public void setNothingFoundText(String nothingFound){
		nothingFoundText = nothingFound;
		updateTexts();
	}
	
	public String getWarningText(){
		return warningText;
	}
	
	public String getNothingFoundText(){
		return nothingFoundText;
	}
	
	/**
	 * Does nothing for a layout not yet inflated; each layout's background view is looked up once
	 * and then cached.
	 */
	public void applyColorFilter(ColorFilter filter){
		if(usbLayout != null){
			if(usbBackground == null){
				usbBackground = usbLayout.findViewById(R.id.linearBackground);				
			}
			usbBackground.getBackground().setColorFilter(filter);
			usbBackground.invalidate();
		}
		
		if(errorLayout != null){
			if(errorBackground == null){
				errorBackground = errorLayout.findViewById(R.id.linearBackground);				
			}
			errorBackground.getBackground().setColorFilter(filter);
			errorBackground.invalidate();			
		}
	}
	
	private void showState(){
		inflateLayouts();
		applyColorFilter(PlaybackFragment.currentColorFilter);
		updateTexts();
		ViewGroup parent = (ViewGroup) anchor.getParent();
		
		switch(state){
			case 1:
				// Adding a view that already has this parent would throw, so the flag guards the
				// add.
				if(!usbAttached){
					parent.addView(usbLayout);					
				}

				usbAttached = true;
				if(usbLayout != null) usbLayout.setVisibility(View.VISIBLE);
				if(errorLayout != null) errorLayout.setVisibility(View.GONE);
				break;
			case 3:
				if(!errorAttached){
					parent.addView(errorLayout);					
				}

				errorAttached = true;
				if(usbLayout != null) usbLayout.setVisibility(View.GONE);
				if(errorLayout != null) errorLayout.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	public void detach(){
		ViewGroup parent = (ViewGroup) anchor.getParent();
		
		// Null checks cover a detach before any show; the layouts themselves stay inflated for
		// reuse.
		if(usbLayout != null){
			parent.removeView(usbLayout);
		}
		if(errorLayout != null){
			parent.removeView(errorLayout);
		}
		
		usbAttached = false;
		errorAttached = false;
	}
	
	/**
	 * Only the error layout carries these texts; a null text leaves whatever the layout already
	 * shows. Texts set before the first show are applied later by showState.
	 */
	private void updateTexts(){
		if(errorLayout != null){
			if(warningText != null){
				((TextView) errorLayout.findViewById(R.id.textWarning)).setText(warningText);					
			}
			
			if(nothingFoundText != null){
				((TextView) errorLayout.findViewById(R.id.textNothingsFound)).setText(nothingFoundText);
			}				
		}
	}
	
	private void inflateLayouts(){
		if(usbLayout == null){
			usbLayout = (ViewGroup) inflater.inflate(R.layout.usb_layout, null);
		}
		
		if(errorLayout == null){
			errorLayout = (ViewGroup) inflater.inflate(R.layout.error_layout, null);
		}	
	}
	
	public void showUsb(){
		state = 1;
		
		showState();
	}
	
	public void showError(){
		state = 3;
		
		showState();
	}
	
}
