/*
 * Dialog listing the contents of a received FCM message as "key: value" rows. newInstance puts the
 * sender and message into the arguments, onCreate reads them back and builds the adapter, and
 * onCreateView attaches that adapter to the inflated list, so onCreate must run first. An
 * UnknownMessage lists its parallel key and value arrays and logs them; any other message shows
 * one "dump" row with its toString.
 */
package ru.ixrevia.ecgdongle.ui;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.dialog.BaseDialogFragment;

import ru.ixrevia.ecgdongle.fcm.FcmMessage;
import ru.ixrevia.ecgdongle.fcm.UnknownMessage;
import ru.ixrevia.petnet.R;

public class GcmMessageDialog extends BaseDialogFragment{
    private String from;
    private FcmMessage message;
    private AbsListView listView;
    private ListAdapter adapter;

    public static GcmMessageDialog newInstance(String from, FcmMessage message) {
        GcmMessageDialog device = new GcmMessageDialog();
        Bundle args = new Bundle();
        args.putString("from", from);
        args.putSerializable("message", message);
        device.setArguments(args);
        return device;
    }

    public static GcmMessageDialog show(FragmentManager fragmentManager,
                                        String from,
                                        FcmMessage message) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Shares the "dialog" tag with DeviceInfoDialog, so showing one removes the other;
        // exceptions while showing are swallowed and null is returned.
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        try{
            GcmMessageDialog  dialog = newInstance(from, message);
            dialog.show(ft, "dialog");
            return dialog;
        }catch(Exception ex){
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            this.from = getArguments().getString("from");
            this.message = (FcmMessage) getArguments().getSerializable("message");
        }
        // Created once per fragment instance and reused by every onCreateView call.
        this.adapter = new MessageAdapter(from, message);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Got GCM message");

        View view = inflater.inflate(R.layout.fragment_list,
                container, false);

        // Set the adapter
        listView = view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        return view;
    }


    private class MessageAdapter extends BaseAdapter {
        String[] keys;
        String[] values;

        public MessageAdapter(String from, FcmMessage message) {
            // values is read at each index of keys, so both arrays must be at least keys.length
            // long.
            if(message instanceof UnknownMessage) {
                this.keys = ((UnknownMessage) message).keys;
                this.values = ((UnknownMessage) message).values;
                final StringBuilder sb = new StringBuilder("got GCM message\n");
                for(int i = 0; i < keys.length; i++){
                    // Each pair is logged on its own line, e.g. key a and value b become "a": "b".
                    sb.append(String.format("\"%s\": \"%s\"\n", keys[i], values[i]));
                }

                Log.d("EcgDongle", sb.toString());
            }else{
                // Any other message type gives a single row whose value is message.toString(), so
                // message must be non-null here.
                keys = new String[]{"dump"};
                values = new String[]{message.toString()};
            }
        }

        @Override
        public Pair<String, String> getItem(int position) {
            // Builds a new Pair on each call; position must be below getCount().
            return new Pair<>(keys[position], values[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return keys.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView label = null;
            // A recycled row is reused only if it is a TextView; otherwise a new
            // simple_list_item_1 row is inflated and cast to TextView.
            if(convertView instanceof TextView){
                label = (TextView) convertView;
            }else{
                label = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            label.setText(String.format("%s: %s", keys[position], values[position]));
            return label;
        }
    }
}
