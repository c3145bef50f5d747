/*
 * Declares a JAX-WS service endpoint interface of 24 document/literal wrapped SOAP operations,
 * each taking one request DVO and returning one response DVO. For every call the runtime places
 * the argument as an unqualified arg0 element inside a request wrapper element qualified by the
 * service namespace, and sends the operation's action string. It then reads the unqualified
 * ...Return element out of the response wrapper into the declared return type. The operations
 * share no state and the interface imposes no order of calls; JAXB reaches every type through the
 * ObjectFactory listed in XmlSeeAlso.
 */
package com.jalvator.signer.medula.report;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

/**
 * The name becomes the WSDL portType name and the targetNamespace qualifies the port type and
 * every wrapper element below, so changing either makes messages unrecognisable to a peer built
 * from the same WSDL. XmlSeeAlso puts ObjectFactory into the JAXB context, which lets types
 * reachable only through it, not through method signatures, still be marshalled. No method
 * declares a checked exception, so a SOAP fault or transport failure reaches the caller only as a
 * runtime exception from the JAX-WS layer.
 */
@WebService(name = "SaglikTesisiReceteIslemleri", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr")
@XmlSeeAlso({ObjectFactory.class})
public interface SaglikTesisiReceteIslemleri {


    // For example, ereceteAciklamaEkle(req) sends a body element ereceteAciklamaEkle in the
    // service namespace holding an arg0 element built from req. The reply element
    // ereceteAciklamaEkleResponse must contain ereceteAciklamaEkleReturn, which becomes the
    // EreceteAciklamaEkleCevapDVO returned here. The localName, className and action values must
    // stay in step with the WSDL and with the wrapper classes.
    @WebMethod(action = "ereceteAciklamaEkle")
    @WebResult(name = "ereceteAciklamaEkleReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteAciklamaEkle", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteAciklamaEkle")
    @ResponseWrapper(localName = "ereceteAciklamaEkleResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteAciklamaEkleResponse")
    public EreceteAciklamaEkleCevapDVO ereceteAciklamaEkle(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteAciklamaEkleIstekDVO arg0
    );

    // Shares the unqualified arg0/Return layout of the other operations. This one and its Iptal
    // partner have no imzali-prefixed counterpart in this interface.
    @WebMethod(action = "ereceteEhuOnayi")
    @WebResult(name = "ereceteEhuOnayiReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteEhuOnayi", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteEhuOnayi")
    @ResponseWrapper(localName = "ereceteEhuOnayiResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteEhuOnayiResponse")
    public EreceteEhuOnayiCevapDVO ereceteEhuOnayi(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteEhuOnayiIstekDVO arg0
    );

    // Paired by name with ereceteEhuOnayi but takes and returns its own DVO types. A response
    // object from the approval call cannot be passed here directly; its values must be copied into
    // an EreceteEhuOnayiIptalIstekDVO.
    @WebMethod(action = "ereceteEhuOnayiIptal")
    @WebResult(name = "ereceteEhuOnayiIptalReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteEhuOnayiIptal", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteEhuOnayiIptal")
    @ResponseWrapper(localName = "ereceteEhuOnayiIptalResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteEhuOnayiIptalResponse")
    public EreceteEhuOnayiIptalCevapDVO ereceteEhuOnayiIptal(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteEhuOnayiIptalIstekDVO arg0
    );

    // Has an imzali-prefixed twin, imzaliEreceteGiris, with separate request and response types,
    // action and wrapper classes. The two are not interchangeable on the wire even if their DVOs
    // hold similar fields.
    @WebMethod(action = "ereceteGiris")
    @WebResult(name = "ereceteGirisReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteGiris", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteGiris")
    @ResponseWrapper(localName = "ereceteGirisResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteGirisResponse")
    public EreceteGirisCevapDVO ereceteGiris(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteGirisIstekDVO arg0
    );

    // Follows the same wrapper pattern. The action string equals the wrapper localName, so a SOAP
    // 1.1 peer that routes by SOAPAction and one that routes by body element both resolve to this
    // method.
    @WebMethod(action = "ereceteIlacAciklamaEkle")
    @WebResult(name = "ereceteIlacAciklamaEkleReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteIlacAciklamaEkle", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteIlacAciklamaEkle")
    @ResponseWrapper(localName = "ereceteIlacAciklamaEkleResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteIlacAciklamaEkleResponse")
    public EreceteIlacAciklamaEkleCevapDVO ereceteIlacAciklamaEkle(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteIlacAciklamaEkleIstekDVO arg0
    );

    // The request and response DVO names repeat the operation name with Istek and Cevap suffixes.
    // The wrapper classes EreceteListeSorgu and EreceteListeSorguResponse are distinct from those
    // DVOs and only carry them.
    @WebMethod(action = "ereceteListeSorgu")
    @WebResult(name = "ereceteListeSorguReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteListeSorgu", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteListeSorgu")
    @ResponseWrapper(localName = "ereceteListeSorguResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteListeSorguResponse")
    public EreceteListeSorguCevapDVO ereceteListeSorgu(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteListeSorguIstekDVO arg0
    );

    // Paired with ereceteOnayIptal below and mirrored by imzaliEreceteOnay. All three use distinct
    // wrapper classes, so renaming any one wrapper class requires updating only its own className
    // attribute.
    @WebMethod(action = "ereceteOnay")
    @WebResult(name = "ereceteOnayReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteOnay", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteOnay")
    @ResponseWrapper(localName = "ereceteOnayResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteOnayResponse")
    public EreceteOnayCevapDVO ereceteOnay(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteOnayIstekDVO arg0
    );

    // The response root is ereceteOnayIptalResponse and its single child ereceteOnayIptalReturn is
    // unqualified because targetNamespace is empty, unlike the wrapper, which is in the service
    // namespace.
    @WebMethod(action = "ereceteOnayIptal")
    @WebResult(name = "ereceteOnayIptalReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteOnayIptal", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteOnayIptal")
    @ResponseWrapper(localName = "ereceteOnayIptalResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteOnayIptalResponse")
    public EreceteOnayIptalCevapDVO ereceteOnayIptal(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteOnayIptalIstekDVO arg0
    );

    // Same single-argument shape as every other operation. Adding a second parameter would change
    // the request wrapper's content model and has to match the WSDL and the EreceteSil wrapper
    // bean.
    @WebMethod(action = "ereceteSil")
    @WebResult(name = "ereceteSilReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteSil", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteSil")
    @ResponseWrapper(localName = "ereceteSilResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteSilResponse")
    public EreceteSilCevapDVO ereceteSil(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteSilIstekDVO arg0
    );

    // The method, action and wrappers use the name ereceteSorgula, but the DVOs are
    // EreceteSorguIstekDVO and EreceteSorguCevapDVO. A search by operation name alone will not
    // find these types.
    @WebMethod(action = "ereceteSorgula")
    @WebResult(name = "ereceteSorgulaReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteSorgula", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteSorgula")
    @ResponseWrapper(localName = "ereceteSorgulaResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteSorgulaResponse")
    public EreceteSorguCevapDVO ereceteSorgula(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteSorguIstekDVO arg0
    );

    // Uses its own request and response types, paralleled by imzaliEreceteTaniEkle. Both keep the
    // parameter element name arg0, which the peer expects literally.
    @WebMethod(action = "ereceteTaniEkle")
    @WebResult(name = "ereceteTaniEkleReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteTaniEkle", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteTaniEkle")
    @ResponseWrapper(localName = "ereceteTaniEkleResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteTaniEkleResponse")
    public EreceteTaniEkleCevapDVO ereceteTaniEkle(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteTaniEkleIstekDVO arg0
    );

    // No imzali-prefixed counterpart exists for this operation or its Iptal partner. Its wrapper
    // names repeat the method name exactly, with a Response suffix on the reply.
    @WebMethod(action = "ereceteYatanHastaOnayi")
    @WebResult(name = "ereceteYatanHastaOnayiReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteYatanHastaOnayi", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteYatanHastaOnayi")
    @ResponseWrapper(localName = "ereceteYatanHastaOnayiResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteYatanHastaOnayiResponse")
    public EreceteYatanHastaOnayiCevapDVO ereceteYatanHastaOnayi(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteYatanHastaOnayiIstekDVO arg0
    );

    // Longest operation name in the plain group. Its wrapper localNames are built by the same
    // rule, so a mismatch between localName and the WSDL element would break only this operation's
    // dispatch.
    @WebMethod(action = "ereceteYatanHastaOnayiIptal")
    @WebResult(name = "ereceteYatanHastaOnayiIptalReturn", targetNamespace = "")
    @RequestWrapper(localName = "ereceteYatanHastaOnayiIptal", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteYatanHastaOnayiIptal")
    @ResponseWrapper(localName = "ereceteYatanHastaOnayiIptalResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.EreceteYatanHastaOnayiIptalResponse")
    public EreceteYatanHastaOnayiIptalCevapDVO ereceteYatanHastaOnayiIptal(
            @WebParam(name = "arg0", targetNamespace = "")
                    EreceteYatanHastaOnayiIptalIstekDVO arg0
    );

    // First of the imzali-prefixed operations. Each of these has its own request and response DVO
    // types distinct from the plain erecete ones, so converting between the two families means
    // copying fields.
    @WebMethod(action = "imzaliEreceteAciklamaEkle")
    @WebResult(name = "imzaliEreceteAciklamaEkleReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliEreceteAciklamaEkle", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteAciklamaEkle")
    @ResponseWrapper(localName = "imzaliEreceteAciklamaEkleResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteAciklamaEkleResponse")
    public ImzaliEreceteAciklamaEkleCevapDVO imzaliEreceteAciklamaEkle(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliEreceteAciklamaEkleIstekDVO arg0
    );

    // Counterpart of ereceteGiris. Its request wrapper class is ImzaliEreceteGiris with an
    // upper-case first letter, while the element localName keeps the lower-case method name.
    @WebMethod(action = "imzaliEreceteGiris")
    @WebResult(name = "imzaliEreceteGirisReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliEreceteGiris", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteGiris")
    @ResponseWrapper(localName = "imzaliEreceteGirisResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteGirisResponse")
    public ImzaliEreceteGirisCevapDVO imzaliEreceteGiris(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliEreceteGirisIstekDVO arg0
    );

    // Same layout as ereceteIlacAciklamaEkle under an imzali-prefixed action. The result element
    // name also takes the prefix, so the response must contain
    // imzaliEreceteIlacAciklamaEkleReturn.
    @WebMethod(action = "imzaliEreceteIlacAciklamaEkle")
    @WebResult(name = "imzaliEreceteIlacAciklamaEkleReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliEreceteIlacAciklamaEkle", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteIlacAciklamaEkle")
    @ResponseWrapper(localName = "imzaliEreceteIlacAciklamaEkleResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteIlacAciklamaEkleResponse")
    public ImzaliEreceteIlacAciklamaEkleCevapDVO imzaliEreceteIlacAciklamaEkle(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliEreceteIlacAciklamaEkleIstekDVO arg0
    );

    // Mirrors ereceteListeSorgu. Its result is unmarshalled from the unqualified
    // imzaliEreceteListeSorguReturn child; a qualified child element would not bind to the return
    // value.
    @WebMethod(action = "imzaliEreceteListeSorgu")
    @WebResult(name = "imzaliEreceteListeSorguReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliEreceteListeSorgu", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteListeSorgu")
    @ResponseWrapper(localName = "imzaliEreceteListeSorguResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteListeSorguResponse")
    public ImzaliEreceteListeSorguCevapDVO imzaliEreceteListeSorgu(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliEreceteListeSorguIstekDVO arg0
    );

    // Counterpart of ereceteOnay, paired with imzaliEreceteOnayIptal below. The request type is
    // ImzaliEreceteOnayIstekDVO, not the plain EreceteOnayIstekDVO.
    @WebMethod(action = "imzaliEreceteOnay")
    @WebResult(name = "imzaliEreceteOnayReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliEreceteOnay", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteOnay")
    @ResponseWrapper(localName = "imzaliEreceteOnayResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteOnayResponse")
    public ImzaliEreceteOnayCevapDVO imzaliEreceteOnay(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliEreceteOnayIstekDVO arg0
    );

    // Cancels under the imzali-prefixed action. Like all operations here it declares no checked
    // exception, so server faults must be caught as runtime exceptions by callers.
    @WebMethod(action = "imzaliEreceteOnayIptal")
    @WebResult(name = "imzaliEreceteOnayIptalReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliEreceteOnayIptal", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteOnayIptal")
    @ResponseWrapper(localName = "imzaliEreceteOnayIptalResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteOnayIptalResponse")
    public ImzaliEreceteOnayIptalCevapDVO imzaliEreceteOnayIptal(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliEreceteOnayIptalIstekDVO arg0
    );

    // Counterpart of ereceteSil with its own wrapper pair ImzaliEreceteSil and
    // ImzaliEreceteSilResponse.
    @WebMethod(action = "imzaliEreceteSil")
    @WebResult(name = "imzaliEreceteSilReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliEreceteSil", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteSil")
    @ResponseWrapper(localName = "imzaliEreceteSilResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteSilResponse")
    public ImzaliEreceteSilCevapDVO imzaliEreceteSil(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliEreceteSilIstekDVO arg0
    );

    // Named imzaliEreceteSorgu, not imzaliEreceteSorgula as in the plain ereceteSorgula. Its
    // action, wrappers and result element all carry the Sorgu spelling, and its DVOs follow the
    // same spelling.
    @WebMethod(action = "imzaliEreceteSorgu")
    @WebResult(name = "imzaliEreceteSorguReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliEreceteSorgu", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteSorgu")
    @ResponseWrapper(localName = "imzaliEreceteSorguResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteSorguResponse")
    public ImzaliEreceteSorguCevapDVO imzaliEreceteSorgu(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliEreceteSorguIstekDVO arg0
    );

    // Counterpart of ereceteTaniEkle. Request and response pass through ImzaliEreceteTaniEkle and
    // ImzaliEreceteTaniEkleResponse, bound via the ObjectFactory listed in XmlSeeAlso.
    @WebMethod(action = "imzaliEreceteTaniEkle")
    @WebResult(name = "imzaliEreceteTaniEkleReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliEreceteTaniEkle", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteTaniEkle")
    @ResponseWrapper(localName = "imzaliEreceteTaniEkleResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliEreceteTaniEkleResponse")
    public ImzaliEreceteTaniEkleCevapDVO imzaliEreceteTaniEkle(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliEreceteTaniEkleIstekDVO arg0
    );

    // The method, action and wrappers use the Sorgula spelling, while the DVOs use
    // ImzaliKisiKullanimiBitmemisIlacSorguIstekDVO and its Cevap type. The wrapper localName and
    // className must follow the method name for dispatch.
    @WebMethod(action = "imzaliKisiKullanimiBitmemisIlacSorgula")
    @WebResult(name = "imzaliKisiKullanimiBitmemisIlacSorgulaReturn", targetNamespace = "")
    @RequestWrapper(localName = "imzaliKisiKullanimiBitmemisIlacSorgula", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliKisiKullanimiBitmemisIlacSorgula")
    @ResponseWrapper(localName = "imzaliKisiKullanimiBitmemisIlacSorgulaResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.ImzaliKisiKullanimiBitmemisIlacSorgulaResponse")
    public ImzaliKisiKullanimiBitmemisIlacSorguCevapDVO imzaliKisiKullanimiBitmemisIlacSorgula(
            @WebParam(name = "arg0", targetNamespace = "")
                    ImzaliKisiKullanimiBitmemisIlacSorguIstekDVO arg0
    );

    // The only plain operation without the erecete prefix, yet it uses the same namespace and
    // wrapper rules. As with its imzali twin, its DVO names end in Sorgu while the operation ends
    // in Sorgula.
    @WebMethod(action = "kisiKullanimiBitmemisIlacSorgula")
    @WebResult(name = "kisiKullanimiBitmemisIlacSorgulaReturn", targetNamespace = "")
    @RequestWrapper(localName = "kisiKullanimiBitmemisIlacSorgula", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.KisiKullanimiBitmemisIlacSorgula")
    @ResponseWrapper(localName = "kisiKullanimiBitmemisIlacSorgulaResponse", targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr", className = "com.jalvator.signer.medula.report.KisiKullanimiBitmemisIlacSorgulaResponse")
    public KisiKullanimiBitmemisIlacSorguCevapDVO kisiKullanimiBitmemisIlacSorgula(
            @WebParam(name = "arg0", targetNamespace = "")
                    KisiKullanimiBitmemisIlacSorguIstekDVO arg0
    );
}
