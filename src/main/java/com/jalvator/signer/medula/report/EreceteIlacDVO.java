package com.jalvator.signer.medula.report;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class EreceteIlacDVO {

    private int adet;
    private long barkod;
    private int kullanimDoz1;
    private double kullanimDoz2;
    private int kullanimPeriyot;
    private int kullanimPeriyotBirimi;
    private int kullanimSekli;
}
