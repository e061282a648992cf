/*
 * Shows a list of QR code types and opens an editor for the chosen one. onCreateView inflates the
 * layout, finds the list and builds the adapter. It then calls reset, which points types at the
 * shared registry list, attaches the adapter and installs a click listener. Each click builds a
 * fresh QrEditFragment with a QrType picked by row position and hands it to the host activity's
 * jump manager, so the host must be a MainActivity.
 */
package com.dranoria.ui.contact;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.qrcode.QrTypeRegistry;

import java.util.ArrayList;

public class QrTypeFragment extends BaseFragment {

    @Override
    public String getPageName() {
        return "QR Type";
    }


    public ListView listView;
    private QrTypeAdapter adapter;
    public View rootView;
    public ArrayList entries;
    ArrayList types;
    /**
     * Being final, this stays -1 for the life of the fragment.
     */
    public final int selected = -1;
    public AssetManager assets;
    /**
     * reset sets this back to LEVEL1; nothing else here changes it.
     */
    public QrLevel level = QrLevel.LEVEL1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.qrtypegenerator, container, false);
        listView = (ListView) rootView.findViewById(R.id.QRTYPELIST);
        // A cache colour hint of 0 makes the list draw with a transparent background while
        // scrolling.
        listView.setCacheColorHint(0);
        assets = AppUtils.appContext.getResources().getAssets();
        adapter = new QrTypeAdapter(this);

        // reset uses both listView and adapter, so it must run after both are assigned above.
        reset();

        return rootView;
    }


    public void reset() {
        level = QrLevel.LEVEL1;
        // Each reset starts entries as a new empty list.
        entries = new ArrayList();
        // This assigns the registry's own list object, so the adapter sees any later change to the
        // registry list.
        types = QrTypeRegistry.types;

        // Re-setting the adapter makes the list rebuild its rows from the current types list.
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View v, final int position, long id) {
                // The switch uses the row position and not the item at that row. The registry list
                // order must therefore match these cases: position 3 opens the phone number editor
                // whatever the fourth row shows.
                switch (position) {
                    case 0: {  //Text
                        QrEditFragment qrEdit = new QrEditFragment();
                        qrEdit.setQrType(QrType.QR_TEXT);
                        ((MainActivity) getActivity())
                                .fragJumpMgr.jumpTo(qrEdit);

                    }
                        break;
                    case 1: {  //contact
                        QrEditFragment qrEdit = new QrEditFragment();
                        qrEdit.setQrType(QrType.QR_CONTACT);
                        ((MainActivity) getActivity())
                                .fragJumpMgr.jumpTo(qrEdit);

                    }
                        break;
                    case 2: {  //URL
                        QrEditFragment qrEdit = new QrEditFragment();
                        qrEdit.setQrType(QrType.QR_URL);
                        ((MainActivity) getActivity())
                                .fragJumpMgr.jumpTo(qrEdit);

                    }
                        break;
                    case 3: {  //phone
                        QrEditFragment qrEdit = new QrEditFragment();
                        qrEdit.setQrType(QrType.QR_PHONENUMBER);
                        ((MainActivity) getActivity())
                                .fragJumpMgr.jumpTo(qrEdit);

                    }
                        break;
                    case 4: {  //emailaddress
                        QrEditFragment qrEdit = new QrEditFragment();
                        qrEdit.setQrType(QrType.QR_EMAILADDRESS);
                        ((MainActivity) getActivity())
                                .fragJumpMgr.jumpTo(qrEdit);

                    }
                        break;
                    case 5: {  //email
                        QrEditFragment qrEdit = new QrEditFragment();
                        qrEdit.setQrType(QrType.QR_EMAIL);
                        ((MainActivity) getActivity())
                                .fragJumpMgr.jumpTo(qrEdit);

                    }
                        break;
                    case 6: { //sms
                        QrEditFragment qrEdit = new QrEditFragment();
                        qrEdit.setQrType(QrType.QR_MESSAGE);
                        ((MainActivity) getActivity())
                                .fragJumpMgr.jumpTo(qrEdit);
                    }
                        break;


                    // Any position from 7 upward opens the text editor, the same as position 0.
                    default: {
                        QrEditFragment qrEdit = new QrEditFragment();
                        qrEdit.setQrType(QrType.QR_TEXT);
                        ((MainActivity) getActivity())
                                .fragJumpMgr.jumpTo(qrEdit);
                    }


                }


            }

        });

    }


}
