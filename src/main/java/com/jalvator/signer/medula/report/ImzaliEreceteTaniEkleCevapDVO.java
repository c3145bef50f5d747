package com.jalvator.signer.medula.report;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ImzaliEreceteTaniEkleCevapDVO {

    private String sonucKodu;
    private String sonucMesaji;
}
