/*
 * Sets up the screen that hosts the mask fragment: it inflates the main layout, writes a marker
 * file, turns on the scanner debug flag, adds a new MaskFragment into the frame layout and keeps
 * the navigation drawer shut.
 */
package com.dranoria;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseSherlockActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.mask.MaskFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MaskActivity extends BaseSherlockActivity {

	
	MaskFragment mainFragment;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
        // The marker file is overwritten with "1" on every creation, not only the first. An
        // IOException just prints a stack trace, and setup goes on.
        File firstFile = new File(getApplicationContext().getFilesDir(),
                "firsttime");
        try {
			BufferedWriter out = new BufferedWriter(new FileWriter(firstFile));
			out.write("1");
		   
			//Close the output stream
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        ScannerUtils.isDebug = true;
		mainFragment = new MaskFragment();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.main_f_layout, mainFragment);
		ft.commit();
		
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);		
	}
	
	
	


}
