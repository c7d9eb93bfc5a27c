/*
 * Lets the user view and edit three Bluetooth UUIDs (a service and two characteristics) as
 * four-hex-digit short forms. onCreateView inflates the fields and buttons, then onActivityCreated
 * fills the fields from the UuidManager's stored Uuid and wires the buttons. The default button
 * only rewrites the field text from a newly constructed Uuid. The save button checks all three
 * fields, expands each to a full UUID, and stores it through UuidManager. A layout listener hides
 * both buttons while the view is squeezed, as happens when the soft keyboard is open.
 */
package com.sollavel.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import com.lanratra.ibraceletplus.rtco.R;

import java.util.UUID;

/**
 * Handle the setting of bluetooth uuid
 */
public class Setting extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Appended to the four typed digits, so field text 180f becomes the string
     * 180f-0000-1000-8000-00805f9b34fb, which is handed to UUID.fromString.
     */
    private static final String UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    /** What each field must hold: the four hex digits of a 16-bit UUID. */
    private static final String HEX4 = "[0-9a-fA-F]{4}";

    private String mParam1;
    private String mParam2;

    /**
     * These are filled in onCreateView and read by the listeners set in onActivityCreated, so
     * onCreateView must run first.
     */
    private EditText service, resp, write;

    private Button defaultBtn, saveBtn;

    /**
     * Packs both strings into the arguments bundle, which onCreate reads back into mParam1 and
     * mParam2.
     */
    public static Setting newInstance(String param1, String param2) {
        Setting fragment = new Setting();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public Setting() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    //set up the uuid fields and buttons; buttons are hidden while the soft keyboard is shown
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view =  inflater.inflate(R.layout.amiccom_fragment_setting, container, false);

        service = (EditText) view.findViewById(R.id.update_code_service);
        resp = (EditText) view.findViewById(R.id.resp_indication_characteristic);
        write = (EditText) view.findViewById(R.id.write_code_request_charateristic);

        defaultBtn = (Button) view.findViewById(R.id.setdefault);
        saveBtn     = (Button) view.findViewById(R.id.save);

        // Each button takes half the device width, so together they span the screen.
        defaultBtn.setLayoutParams(new LinearLayout.LayoutParams(Utils.getDeviceWidth(getActivity()) / 2, ViewGroup.LayoutParams.MATCH_PARENT));
        saveBtn.setLayoutParams(new LinearLayout.LayoutParams(Utils.getDeviceWidth(getActivity()) / 2, ViewGroup.LayoutParams.MATCH_PARENT));

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The view counts as squeezed when the root is taller than the view by more than a
                // third of the root's height. With a root of 1920 and a view of 1100, the gap of
                // 820 exceeds 640, so both buttons hide.
                if (view.getRootView().getHeight() - view.getHeight() > view.getRootView().getHeight() / 3) {
                    defaultBtn.setVisibility(View.INVISIBLE);
                    saveBtn.setVisibility(View.INVISIBLE);
                }else{
                    defaultBtn.setVisibility(View.VISIBLE);
                    saveBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UuidManager manager     = new UuidManager(getActivity());
        Uuid        uuid        = manager.get();
        // The short form is the last four characters of the first UUID group. For
        // 0000180f-0000-1000-8000-00805f9b34fb, the first group 0000180f yields 180f.
        service.setText(uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
        resp.setText(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
        write.setText(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));

        defaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This changes only the text in the fields. Nothing is stored until the save
                // button passes its check.
                Uuid uuid = new Uuid();
                service.setText(uuid.getUUID_UPDATE_CODE_SERVICE().toString().split("-")[0].substring(4));
                resp.setText(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString().split("-")[0].substring(4));
                write.setText(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString().split("-")[0].substring(4));
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field must hold exactly four hex digits before anything is built or saved.
                if (service.getText().toString().matches(HEX4) && resp.getText().toString().matches(HEX4) && write.getText().toString().matches(HEX4)) {
                    // Validation has already run, so every string passed to fromString here has
                    // four hex digits before the tail. An empty or five-digit field never reaches
                    // this point.
                    Uuid uuid = new Uuid();
                    uuid.setUUID_UPDATE_CODE_SERVICE(UUID.fromString(service.getText().toString() + UUID_TAIL));
                    uuid.setUUID_RESP_INDICATION_CHARACTERISTIC(UUID.fromString(resp.getText().toString() + UUID_TAIL));
                    uuid.setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID.fromString(write.getText().toString() + UUID_TAIL));
                    // The saved Uuid is the one onActivityCreated loads into the fields the next
                    // time the fragment is created.
                    UuidManager manager = new UuidManager(getActivity());
                    manager.save(uuid);

                    // The dialog needs no follow-up action, so its dismiss callback is left empty.
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {
                            //do nothing
                        }
                    }, R.string.dialog_save_successfully).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                } else {
                    // Shown when any field is not exactly four hex digits. Nothing is saved
                    // in that case.
                    ErrorDialog.newInstance(new ErrorDialog.onClickListener() {
                        @Override
                        public void onDismiss() {
                            //do nothing
                        }
                    }, R.string.dialog_error_uuid).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
