/*
 * Keeps the fragment's generate button enabled and styled only while the inputs needed for the
 * current QR type hold text. It reads qrType, the three inputs and the button directly from the
 * fragment on every change. It uses generate_button_selector when enabled and
 * qrcreate_generate_disabled when not.
 */
package com.dranoria.ui.contact;

import android.text.Editable;
import android.text.TextWatcher;

import com.ihandysoft.barcode.R;
import com.dranoria.commons.qrcode.QrType;

class EnableButtonWatcher implements TextWatcher {
	
	EnableButtonWatcher(QrEditFragment fragment) {
        this.fragment = fragment;
    }
	final QrEditFragment fragment;
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    // Email needs all three inputs to be non-empty.
    if(fragment.qrType == QrType.QR_EMAIL){
    		if((fragment.inputOne.getText().length() > 0)
    		 &&(fragment.inputTwo.getText().length() >0)
    		 &&(fragment.inputThree.getText().length() >0)
    		 ){
    			fragment.generateButton.setEnabled(true);
    			fragment.generateButton.setBackgroundResource(R.drawable.generate_button_selector);
    		}else{
    			fragment.generateButton.setEnabled(false);
    			fragment.generateButton.setBackgroundResource(R.drawable.qrcreate_generate_disabled);
    		}
    	}else if(fragment.qrType == QrType.QR_MESSAGE){
    		// Message needs the first and third inputs; the second is ignored.
    		if((fragment.inputOne.getText().length() > 0)
   		 	 &&(fragment.inputThree.getText().length() > 0)
   		 	 ){
    			fragment.generateButton.setEnabled(true);
    			fragment.generateButton.setBackgroundResource(R.drawable.generate_button_selector);
   		 	}else{
   		 		fragment.generateButton.setEnabled(false);
   		 		fragment.generateButton.setBackgroundResource(R.drawable.qrcreate_generate_disabled);
   		 	}
    	}
    	else{
    		// Other types check only the edited text s, so clearing that field disables the button
    		// even when other fields have text.
    		if(s.length()>0){
    			fragment.generateButton.setEnabled(true);
    			fragment.generateButton.setBackgroundResource(R.drawable.generate_button_selector);
    		}else{
    			fragment.generateButton.setEnabled(false);
    			fragment.generateButton.setBackgroundResource(R.drawable.qrcreate_generate_disabled);
        }
    }
}
}
