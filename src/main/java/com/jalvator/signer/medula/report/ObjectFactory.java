package com.jalvator.signer.medula.report;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * Bu paketteki JAXB türlerinin fabrikası. {@link EreceteDVO} içindeki {@link JAXBElement}
 * alanlarının öğeleri ad alanı olmadan burada bildirilir.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public EreceteDVO createEreceteDVO() {
        return new EreceteDVO();
    }

    public KisiDVO createKisiDVO() {
        return new KisiDVO();
    }

    public EreceteIlacDVO createEreceteIlacDVO() {
        return new EreceteIlacDVO();
    }

    public EreceteTaniDVO createEreceteTaniDVO() {
        return new EreceteTaniDVO();
    }

    public ImzaliEreceteGirisCevapDVO createImzaliEreceteGirisCevapDVO() {
        return new ImzaliEreceteGirisCevapDVO();
    }

    @XmlElementDecl(namespace = "", name = "doktorAdi", scope = EreceteDVO.class)
    public JAXBElement<String> createEreceteDVODoktorAdi(String value) {
        return new JAXBElement<>(new QName("", "doktorAdi"), String.class, EreceteDVO.class, value);
    }

    @XmlElementDecl(namespace = "", name = "doktorSoyadi", scope = EreceteDVO.class)
    public JAXBElement<String> createEreceteDVODoktorSoyadi(String value) {
        return new JAXBElement<>(new QName("", "doktorSoyadi"), String.class, EreceteDVO.class, value);
    }

    @XmlElementDecl(namespace = "", name = "ereceteNo", scope = EreceteDVO.class)
    public JAXBElement<String> createEreceteDVOEreceteNo(String value) {
        return new JAXBElement<>(new QName("", "ereceteNo"), String.class, EreceteDVO.class, value);
    }

    @XmlElementDecl(namespace = "", name = "seriNo", scope = EreceteDVO.class)
    public JAXBElement<String> createEreceteDVOSeriNo(String value) {
        return new JAXBElement<>(new QName("", "seriNo"), String.class, EreceteDVO.class, value);
    }

    @XmlElementDecl(namespace = "", name = "kisiDVO", scope = EreceteDVO.class)
    public JAXBElement<KisiDVO> createEreceteDVOKisiDVO(KisiDVO value) {
        return new JAXBElement<>(new QName("", "kisiDVO"), KisiDVO.class, EreceteDVO.class, value);
    }
}
