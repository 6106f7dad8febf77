/*
 * Shows the home layout, where both the icon and the button start the TextEditor activity.
 */
package com.elronix.messageDelayExpress;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class Home extends Fragment {

	private ImageButton mCreate;
	private Button mCreateButton;
	private TextView mScheduledTotal;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this fragment add items to the host activity's options menu.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The layout is inflated without a parent, so layout parameters on its root element are
		// not applied.
		View view = inflater.inflate(R.layout.fragment_home, null);
		
        // Both click handlers share this one intent, so each click starts a new TextEditor with no
        // extras.
        final Intent i = new Intent(getActivity(), TextEditor.class);
        
        mCreate = (ImageButton) view.findViewById(R.id.cmDelayIcon);
        mCreate.setOnClickListener(new View.OnClickListener(){
	         public void onClick(View v){
	        	 startActivity(i);
	         }	 
         });
        
        mCreateButton = (Button) view.findViewById(R.id.cmCreateBut);
        mCreateButton.setOnClickListener(new View.OnClickListener(){
     	         public void onClick(View v){
     	        	 startActivity(i);
     	         }	 
         });
        
		return view;
	}
	
	
}
