/*
 * Feeds the wish list grid from the fragment's wishLists and selectedMap, both owned by
 * WishListFragment. In normal mode row 0 is a header holding the add-list button, and every later
 * row shows list position-1. In select mode there is no header, and rows map directly to lists.
 * The header's button opens a name dialog, and a confirmed non-empty name becomes a new list
 * through WishlistManager, after which fragment.setupList() runs. Each list row shows a name, an
 * item count, a cached image of the first item when that file exists, and a mask when the row is
 * selected.
 */
package com.dranoria.ui.wishlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.wishlist.WishlistManager;

import java.io.File;

/**
 * Holds the fragment and reads and writes its public fields directly, so the fragment must stay
 * attached while the list is shown.
 */
class WishListAdapter extends BaseAdapter {
    
    WishListFragment fragment;

    LayoutInflater inflater;

    
    public WishListAdapter(WishListFragment fragment2) {
        fragment = fragment2;
        inflater = (LayoutInflater) fragment.getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The extra row is the header in normal mode: for 3 lists this returns 4 normally and 3 in
        // select mode.
        return !((MainActivity) fragment.getActivity()).titleBar.isSelectMode() ? fragment.wishLists.size() + 1
                : fragment.wishLists.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.wishLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change whenever rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view;
        // The header appears only at row 0 and only outside select mode; every other row is a list
        // row.
        if (position == 0 && !((MainActivity) fragment.getActivity()).titleBar.isSelectMode()) {
            view = inflater.inflate(R.layout.wishlist_ui_first_headerview, null);
            
            // Each header build stores its layout and button on the fragment, replacing the ones
            // from any earlier build.
            fragment.overlayLayout = (RelativeLayout) view.findViewById(R.id.addnewwishlist_layout);

            fragment.footerButton = (Button) fragment.overlayLayout.findViewById(R.id.addnewwishlist);
            
            fragment.footerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

                    LinearLayout nameinputitem = (LinearLayout) inflater.inflate(
                            R.layout.create_wishlist_dialog, null);

                    fragment.nameInput = (EditText) nameinputitem.findViewById(R.id.Create_New_Wishlist);
                    

                    // The keyboard's action key shows as Done.
                    fragment.nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                    
                    // Below Ice Cream Sandwich the labels sit on opposite button slots, and the
                    // create action is attached to the button labelled OK in both branches.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        

                        builder.setView(nameinputitem);
                        
                        builder.setTitle("New Wish List").setPositiveButton("Cancel", null)
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // create a wish list with the entered name
                                        if (!(fragment.nameInput.getText().equals("") || fragment.nameInput.getText() == null || fragment.nameInput.getText().length() == 0)) {
                                            WishlistManager.createWishlist(fragment.nameInput.getText().toString());
                                            fragment.setupList();
                                        }
                                    }
                                });
                    } else {
                        
                        builder.setView(nameinputitem);
                        builder.setTitle("New Wish List").setNegativeButton("Cancel", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!(fragment.nameInput.getText().equals("") || fragment.nameInput.getText() == null || fragment.nameInput.getText().length() == 0)) {
                                            WishlistManager.createWishlist(fragment.nameInput.getText().toString());
                                            fragment.setupList();
                                        }
                                    }
                                });

                        
                    }

                    // Stored as the fragment's renameDialog, replacing any dialog held there
                    // before.
                    fragment.renameDialog = builder.create();                    
                    
                    fragment.renameDialog.getWindow().setGravity(
                            Gravity.TOP);
                    // Shows the dialog at the top with the keyboard forced open, so the name can
                    // be typed at once.
                    fragment.renameDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    
                    fragment.renameDialog.show();
                    
                }
            });

        } else {
            
            // skip the header row
            if (!((MainActivity) fragment.getActivity()).titleBar.isSelectMode()) {
                // Converts the row to a list index: in normal mode row 2 shows list 1.
                position--;
            }
                
            view = inflater.inflate(R.layout.wishlistitem_first, null);
            
            TextView title = (TextView) view.findViewById(R.id.ItemTitle);
            TextView number = (TextView) view.findViewById(R.id.ItemNumber);
            ImageView example_view = (ImageView) view.findViewById(R.id.WishListFirst_ItemImage);
            ImageView defaultView = (ImageView) view.findViewById(R.id.WishListFirst_default);
            ImageView defaultIcon = (ImageView) view.findViewById(R.id.WishListFirst_default_bk);
            
            
            // Placeholder images start visible and the real image hidden; this changes only if the
            // cached file exists.
            example_view.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);
            defaultIcon.setVisibility(View.VISIBLE);
            
            // show the cached image of the first product, if there is one
            if (WishlistManager.getWishlists().get(position).items.size() > 0) {
                String itemImageURL = WishlistManager.getWishlists().get(position).items.get(0).cachedImageName;
                // The cache path is the app files directory plus the HSBarcode_ prefix and the
                // item's cached name.
                String cachename = AppUtils.appContext.getFilesDir() + "/HSBarcode_" + itemImageURL;
                ImageLoader.getInstance().displayImage("file://" + cachename, example_view, fragment.imageOptions);
                File file = new File(cachename);
                // The loader is called either way, but the image view is shown only when the file
                // is on disk.
                if (file.exists()) {
                    example_view.setVisibility(View.VISIBLE);
                    defaultIcon.setVisibility(View.GONE);
                    defaultView.setVisibility(View.GONE);
                }
            }
            
            title.setTypeface(ScannerUtils.quinaryTypeface);
            number.setTypeface(ScannerUtils.secondaryTypeface);
            
            title.setText(fragment.wishLists.get(position).name);
            number.setText(String.valueOf(fragment.wishLists.get(position).itemCount));
            // Select mode uses the gray row background; setBackground is only available from Jelly
            // Bean, so older versions use setBackgroundDrawable.
            if (((MainActivity) fragment.getActivity()).titleBar.isSelectMode()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundDrawable(fragment.getActivity()
                            .getResources().getDrawable(R.drawable.ui_wishlist_item_gray_normal));
                } else {
                    view.setBackground(fragment.getActivity().getResources().getDrawable(
                            R.drawable.ui_wishlist_item_gray_normal));
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundDrawable(fragment.getActivity().getResources()
                            .getDrawable(R.drawable.ui_wishlist_item));
                } else {
                    view.setBackground(fragment.getActivity().getResources().getDrawable(
                            R.drawable.ui_wishlist_item));
                }
            }
            // A position not yet in the map is stored as unselected, so the lookup below never
            // unboxes null.
            if (fragment.selectedMap.get(position) == null) {
                fragment.selectedMap.put(position, false);
            }
            // The mask is shown only for selected rows.
            if (!fragment.selectedMap.get(position)) {
                ImageView mask = (ImageView) view.findViewById(R.id.wishlist_first_mask);
                mask.setVisibility(View.GONE);
            } else {
                ImageView mask = (ImageView) view.findViewById(R.id.wishlist_first_mask);
                mask.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

}
