package com.jalvator.signer.medula.report;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class KisiDVO {

    private String adi;
    private String soyadi;
    private String cinsiyeti;
    private String dogumTarihi;
    private long tcKimlikNo;
}
