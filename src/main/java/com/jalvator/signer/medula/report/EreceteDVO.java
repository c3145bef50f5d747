package com.jalvator.signer.medula.report;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;

import lombok.Data;

/**
 * E-reçete kaydı. Boş geçilebilen alanlar {@link JAXBElement} olarak taşınır; öğe bildirimleri
 * {@link ObjectFactory} içindedir.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class EreceteDVO {

    private String protokolNo;
    private int provizyonTipi;
    private int receteAltTuru;
    private String receteTarihi;
    private int receteTuru;
    private String takipNo;
    private long tcKimlikNo;
    private int tesisKodu;
    private int doktorBransKodu;
    private int doktorSertifikaKodu;
    private long doktorTcKimlikNo;
    @XmlElementRef(name = "doktorAdi", type = JAXBElement.class, required = false)
    private JAXBElement<String> doktorAdi;
    @XmlElementRef(name = "doktorSoyadi", type = JAXBElement.class, required = false)
    private JAXBElement<String> doktorSoyadi;
    @XmlElementRef(name = "ereceteNo", type = JAXBElement.class, required = false)
    private JAXBElement<String> ereceteNo;
    @XmlElementRef(name = "seriNo", type = JAXBElement.class, required = false)
    private JAXBElement<String> seriNo;
    @XmlElementRef(name = "kisiDVO", type = JAXBElement.class, required = false)
    private JAXBElement<KisiDVO> kisiDVO;
    private List<EreceteIlacDVO> ereceteIlacListesi = new ArrayList<>();
    private List<EreceteTaniDVO> ereceteTaniListesi = new ArrayList<>();
}
