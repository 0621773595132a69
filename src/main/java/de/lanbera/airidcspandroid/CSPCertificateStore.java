/*
 * Holds the JSON description of a card certificate store and decodes the certificate in it once,
 * at construction. The constructor saves the JSON, then loadCertificate reads its data field with
 * Gson and parses those bytes as an X.509 certificate. Equality rests only on the JSON text, which
 * CSP uses to find a store's index.
 */
package de.lanbera.airidcspandroid;

import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CSPCertificateStore implements Serializable {
    //==== private properties ====
    private String json;
    private X509Certificate certificate;
    private byte[] certificateData;

    //==== public properties ====
    public X509Certificate getCertificate() {
        return certificate;
    }
    public byte[] getCertificateData() { return certificateData; }
    public String getJson() { return json; }

    //==== constructors ====

    public CSPCertificateStore (String json) {
        this.json = json;
        loadCertificate();
    }

    @Override
    public boolean equals(Object that) {
        // Two stores built from identical JSON compare equal even if they are distinct objects.
        return that instanceof CSPCertificateStore && json.equals(((CSPCertificateStore)that).json);
    }

    //==== helper methods ====

    private void loadCertificate() {
        CertificateData data = new GsonBuilder().create().fromJson(json, CertificateData.class);
        // A null parse or a missing data field leaves the certificate null, so the check below
        // throws.
        if (data != null && data.data != null)
            try { certificateData = data.data;
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data.data)); }
            catch (CertificateException e) { throw new RuntimeException(e); }
        if (certificate == null)
            throw new RuntimeException("Certificate data not found");
    }

    //==== subclasses ====

    @SuppressWarnings("unused")
    private class CertificateData {
        public byte[] data;
    }
}
