/*
 * Backs a list of selectable elements, showing filters, effects or masks depending on the public
 * type field, which the caller sets before the list is drawn. Each row shows a name, an icon
 * decoded from its resource, and a checked or unchecked mark set by comparing the row's position
 * with selectedItem. A click on a row stores its index in selectedItem, redraws the list and sends
 * a message to the handler passed at construction. The choice therefore reaches that handler
 * rather than the list's own item-click callback.
 */
package com.ralvovex.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovex.element.Element;
import com.ralvovex.element.Mask;
import com.ralvovex.videocamillusion.R;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import java.util.Vector;

public class ElementAdapter extends BaseAdapter {
	
    private Vector<Element> filters;    
    private Vector<Element> effects;    
    private Vector<Mask>    masks;

    private Context context;    
    
    /**
     * One index shared by all three lists; it marks the row at that position in whichever list
     * type selects.
     */
    public int      selectedItem=0;    
    /**
     * Must hold Element.TYPE_FILTER, TYPE_EFFECT or TYPE_MASK; any other value makes getCount
     * return 0.
     */
    public int      type;    
    
	private Handler mHandler;    

    /**
     * The vectors are kept by reference, so later changes to them show after notifyDataSetChanged.
     */
    public ElementAdapter(Context c,Handler mHandle,Vector<Element> filter,Vector<Element> effect,Vector<Mask> masks) {
    	context=c;
    	mHandler=mHandle;
        this.filters=filter;
        this.effects=effect;
        this.masks=masks;
    }

	@Override
	public int getCount() {
		int count=0;
    	switch(type) {
    	case Element.TYPE_FILTER:count=this.filters.size();break;
    	case Element.TYPE_EFFECT:count=this.effects.size();break;
    	case Element.TYPE_MASK:count=this.masks.size();break;
    	}
    	return count;
	}

	@Override
	public Object getItem(int position) {
    	Object object=null;
    	switch(type) {
    	case Element.TYPE_FILTER:object= this.filters.get(position);break;
    	case Element.TYPE_EFFECT:object=this.effects.get(position);break;
    	case Element.TYPE_MASK:object= this.masks.get(position);break;
    	}
    	return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Element element=null;
    	switch(type) {
    	case Element.TYPE_FILTER:element= this.filters.get(position);break;
    	case Element.TYPE_EFFECT:element= this.effects.get(position);break;
    	// Masks are read into an Element variable, so a Mask row is drawn through the Element
    	// fields name and drawableIconID.
    	case Element.TYPE_MASK:element= this.masks.get(position);break;
    	}    	
        View v = convertView;
        if (v == null) {
            v = View.inflate(context, R.layout.element_adapter, null);
        }        
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(element.name);
        
        // Icona
        ImageView imageview = (ImageView) v.findViewById(R.id.iconView1);
        // The icon bitmap is decoded from resources on every getView call, including for recycled
        // rows.
        imageview.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),element.drawableIconID));
        
        ImageView imageviewCheck = (ImageView) v.findViewById(R.id.imageViewCheck);
        if(position==selectedItem){
        	imageviewCheck.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.checked));        		
        }else{
        	imageviewCheck.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.unchecked));        		
        }  
    
        final int pos=position;        
        v.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				// notifyDataSetChanged runs first so the old row is redrawn unchecked. The handler
				// then gets HANDLER_ELEMENT_SELECTED, arg1=type and arg2=the chosen index.
				selectedItem=pos;								
				notifyDataSetChanged();				
				Message msg=new Message();
				msg.setTarget(mHandler);
				msg.what=VideoillusionActivity.HANDLER_ELEMENT_SELECTED;
				msg.arg1=type;
				msg.arg2=selectedItem;
				msg.sendToTarget();
			}
		});

        return v;
	}

}
