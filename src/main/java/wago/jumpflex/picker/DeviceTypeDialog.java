/*
 * Shows a themed dialog that lists device types read from a string-array resource, and passes the
 * tapped entry to a registered listener before closing. The constructor inflates the layout,
 * builds the adapter (which also fills deviceTypes) and then wires the click handler. Row
 * rendering and click handling both index the same deviceTypes array, so list positions map
 * directly to array entries. Each resource entry is split at its first space into a code and a
 * name, and its icon comes from a theme attribute chosen by the code's first four characters.
 */
package wago.jumpflex.picker;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wago.jumpflex.R;

public class DeviceTypeDialog extends Dialog {
    private final ListView listView;
    private OnTypeSelectedListener listener = null;
    /**
     * Filled by createAdapter in the same sorted order the adapter shows, so an adapter position
     * is a valid index here.
     */
    private DeviceType[] deviceTypes;

    public DeviceTypeDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.module_listdialog);

        listView = (ListView) findViewById(R.id.modulelist);
        // A zero cache colour hint is transparent, so the dialog background stays visible while
        // the list scrolls.
        listView.setCacheColorHint(0);
        listView.setAdapter(createAdapter());
        setupItemClickListener();
    }

    // replaces every character that is not a digit with '_'
    private String replaceNonDigits(final String input){

        // Null passes through as null, although DeviceType always supplies a substring here, so it
        // never gets null from this class.
        if (input == null) {
            return null;
        }
        // For example "2857-101/000" becomes "2857_101_000", keeping the length and digit
        // positions.
        StringBuffer sb = new StringBuffer();

        for(int i = 0 ; i < input.length(); i++){
            char c = input.charAt(i);

            if(Character.isDigit(c)){
                sb.append(c);
            }
            else{
                sb.append('_');
            }
        }
        return sb.toString();
    }
    private void setupItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position,long id) {
                // The position needs no mapping because the adapter was built from this same
                // array.
                DeviceType dt = deviceTypes[position];
                if (listener != null){
                    listener.onTypeSelected(dt);
                }
                // The dialog closes on every tap, whether or not a listener is set.
                DeviceTypeDialog.this.dismiss();
            }
        });
    }

    private DeviceType[] buildDeviceTypes() {
        String[] orderNames = getContext().getResources().getStringArray(R.array.jumpflexdevicetypes);
        List<String> orderList = new ArrayList<String>();
        for (int i = 0; i < orderNames.length; i++) {
            orderList.add(orderNames[i]);
        }
        // Entries are sorted as whole strings, and since the code comes before the first space,
        // this mostly orders rows by code.
        Collections.sort(orderList);
        DeviceType[] result = new DeviceType[orderList.size()];
        for (int i = 0; i < result.length; i++) {
            // Each entry must contain a space and a code of at least four characters, otherwise
            // substring throws here or at the prefix check.
            int firstSpace = orderList.get(i).indexOf(' ');
            String code = orderList.get(i).substring(0, firstSpace);
            String name = orderList.get(i).substring(firstSpace + 1);
            // This fallback icon is kept when the theme does not resolve the attribute.
            int iconid =  R.drawable.g_icon_2857_000_80px;
            TypedValue tv = new TypedValue();
            if (code.substring(0,4).equals("2857")) {
                if (getContext().getTheme().resolveAttribute(
                        R.attr.listicon_2857, tv, true)) {
                    iconid = tv.resourceId;
                }
            } else {
                if (getContext().getTheme().resolveAttribute(
                        R.attr.listicon_0857, tv, true)) {
                    iconid = tv.resourceId;
                }
            }
            // The code is also passed as the digits argument, so getDigits returns the code with
            // non-digits replaced.
            result[i] = new DeviceType(code, name, code, iconid);
        }
        return result;
    }

    private ArrayAdapter<DeviceType> createAdapter() {
        deviceTypes = buildDeviceTypes();
        ArrayAdapter<DeviceType> moduleDataAdapter = new ArrayAdapter<DeviceType>(getContext(), R.layout.module_listitem, R.id.txtOrderNumber, deviceTypes) {

            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses module_listitem and puts toString, the code,
                // into txtOrderNumber. Both text views are then set explicitly.
                View v = super.getView(position, convertView, parent);

                TextView orderNumber = (TextView) v.findViewById(R.id.txtOrderNumber);
                orderNumber.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                orderNumber.setText(deviceTypes[position].getCode());
                TextView txtDescription = (TextView) v.findViewById(R.id.txtDescription);
                txtDescription.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                txtDescription.setText(deviceTypes[position].getName());

                return v;
            }
        };
        return moduleDataAdapter;
    }

    public interface OnTypeSelectedListener {
        public void onTypeSelected(DeviceType type);
    }
    public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
        this.listener = listener;
    }


    /**
     * This is an inner, non-static class because its constructor calls the dialog's
     * replaceNonDigits. Only buildDeviceTypes creates instances.
     */
    public class DeviceType {
        private final String code;
        private final String name;
        private  String digits;
        private int iconResId;

        private DeviceType(String code, String name, String digits, int iconResId) {
            this.code = code;
            this.name = name;
            this.digits = replaceNonDigits(digits);
            this.iconResId = iconResId;
        }

        public String getCode() {
            return code;
        }
        public String getName() {
            return name;
        }
        public String getDigits() {
            return digits;
        }

        @Override
        public String toString() {
            // ArrayAdapter uses toString as the default row text, so this keeps that text equal to
            // the code.
            return getCode();
        }
    }
}
