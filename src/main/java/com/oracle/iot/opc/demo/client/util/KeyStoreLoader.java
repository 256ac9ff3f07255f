/*
 * Generates a fresh 2048-bit RSA key pair and a self-signed certificate for it, with a fixed
 * common name and application URI. The getters return null until load() has run, and each later
 * load() replaces both values.
 */
package com.oracle.iot.opc.demo.client.util;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;

/**
 * Key pair and self-signed certificate of the OPC UA client application, made anew by load().
 */
public class KeyStoreLoader {

    private static final String APPLICATION_URI = "urn:eclipse:milo:examples:client";

    private X509Certificate clientCertificate;
    private KeyPair clientKeyPair;

    public KeyStoreLoader load() throws Exception {
        // The certificate is built from this key pair, so the pair must exist before the builder
        // runs.
        clientKeyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        clientCertificate = new SelfSignedCertificateBuilder(clientKeyPair)
                .setCommonName("OPC UA IoT client")
                .setApplicationUri(APPLICATION_URI)
                .build();
        return this;
    }

    public X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    public KeyPair getClientKeyPair() {
        return clientKeyPair;
    }
}
