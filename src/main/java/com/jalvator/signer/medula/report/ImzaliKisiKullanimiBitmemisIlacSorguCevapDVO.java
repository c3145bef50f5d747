package com.jalvator.signer.medula.report;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ImzaliKisiKullanimiBitmemisIlacSorguCevapDVO {

    private String sonucKodu;
    private String sonucMesaji;
    private List<EreceteIlacDVO> ilacListesi = new ArrayList<>();
}
