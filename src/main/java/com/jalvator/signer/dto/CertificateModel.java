/*
 * Mutable description of one smart-card certificate, with getters, setters, equals, hashCode and
 * toString generated by Lombok @Data; every field except the certificate object can be written to
 * JSON.
 */
package com.jalvator.signer.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.cert.X509Certificate;

import lombok.Data;

@Data
public class CertificateModel {
    private String label;
    private String subject;
    private String issuer;
    private String serialNumber;
    private String chipSerialNumber;
    private String citizenNumber;
    private String slot;
    private String terminal;
    private String cardType;
    private String cardATR;
    private boolean loginRequired;
    // Kalan PIN deneme hakkı: bilinmiyorsa -1.
    private int pinRetries = -1;

    private String name;

    private String signatureAlgorithmName;
    private String signatureAlgorithmOID;

    // Problem yoksa 0.
    private int problem = 0;

    /**
     * Jackson leaves the X509Certificate out of JSON output, and transient keeps it out of Java
     * serialization, so it stays attached only in memory.
     */
    @JsonIgnore
    private transient X509Certificate certificate;
}
