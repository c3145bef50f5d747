package com.jalvator.signer.medula.report;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ImzaliEreceteListeSorguIstekDVO {

    private String surumNumarasi;
    private String doktorTcKimlikNo;
    private String tesisKodu;
    private byte[] imzaliEreceteListeSorgula;
}
