package de.lanbera.airid.howto.pinlogin.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lanbera.airid.howto.pinlogin.LoginActivity;
import de.lanbera.airid.howto.pinlogin.keychain.R;
import de.lanbera.airidcspandroid.CSPCertificateStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>An {@link ArrayAdapter} to display a list of loaded
 * {@link de.lanbera.airidcspandroid.CSPCertificateStore}s.</p>
 */
public class CertificateListAdapter extends ArrayAdapter {

    /**
     * The array is kept alongside ArrayAdapter's copy; getView and getCount read this array
     * directly.
     */
    private int itemLayout;
    private CSPCertificateStore[] certificateStores;
    private Context context;

    @Override
    public Object getItem(int position) {
        return getCertificateStore(position);
    }

    public CertificateListAdapter(Context context, int itemLayout, CSPCertificateStore[] certificateStores) {
        super(context, itemLayout, certificateStores);
        this.certificateStores = certificateStores;
        this.itemLayout = itemLayout;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        CertificateViewHolder holder;
        if (convertView == null) {

            // Create a new view into the list.
            holder = new CertificateViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(itemLayout, parent, false);

            // Set up the ViewHolder.
            holder.nameView = (TextView) convertView.findViewById(R.id.cert_list_entry_name);
            holder.expiresView = (TextView) convertView.findViewById(R.id.cert_list_entry_expires);

            // Store the holder with the view.
            convertView.setTag(holder);
        } else {

            // Recycle existing view.
            holder = (CertificateViewHolder) convertView.getTag();
        }

        CSPCertificateStore cert = certificateStores[position];

        // Set the title into the ViewHolder.
        holder.nameView.setText(LoginActivity.commonNameOf(cert.getCertificate().getSubjectX500Principal()));

        // Set the content into the ViewHolder.
        Date expires = cert.getCertificate().getNotAfter();
        // Uses the default locale and time zone, matching the certificate page in
        // LoginViewController.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        String formattedDate = context.getString(R.string.cert_expires) + " " + dateFormat.format(expires);
        holder.expiresView.setText(formattedDate);

        // Return the view back to the ListView to be displayed.
        return convertView;
    }

    public CSPCertificateStore getCertificateStore(int position) {
        return (CSPCertificateStore) super.getItem(position);
    }

    /**
     * Returns the number of certificates in the list.
     */
    @Override
    public int getCount() {
        return certificateStores.length;
    }

    // The ViewHolder design pattern prevents using findViewById()
    // repeatedly in the getView() method of the adapter.
    private static class CertificateViewHolder {
        private TextView nameView;
        private TextView expiresView;
    }

}
