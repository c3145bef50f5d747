/*
 * Client for a SOAP service built on JAX-WS. A static initializer looks up the WSDL on the
 * classpath once, when the class loads, and stores either its URL or a pending exception. The
 * constructors without a URL get the location from __getWsdlLocation, so a missing resource fails
 * when one of them is called rather than when the class loads. The constructors that take a URL
 * skip the classpath lookup entirely. The two port getters return a proxy typed to
 * SaglikTesisiReceteIslemleri for the one named port.
 */
package com.jalvator.signer.medula.report;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.WebServiceFeature;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Medula reçete işlemleri web servisinin istemcisi; WSDL sınıf yolundaki kaynaktan yüklenir.
 */
@WebServiceClient(name = "SaglikTesisiReceteIslemleriService",
                  targetNamespace = "http://servisler.ws.eczane.gss.sgk.gov.tr",
                  wsdlLocation = "/wsdl/saglikTesisiReceteIslemleriWS.wsdl")
public class SaglikTesisiReceteIslemleriService extends Service {

    /**
     * Null when the resource was not found; in that case the exception field below is set instead.
     */
    private final static URL SAGLIKTESISIRECETEISLEMLERISERVICE_WSDL_LOCATION;
    /**
     * Keeps the lookup failure so it is thrown from a constructor instead of failing class
     * initialization, which would leave the class unusable for the URL-taking constructors too.
     */
    private final static WebServiceException SAGLIKTESISIRECETEISLEMLERISERVICE_EXCEPTION;
    private final static QName SAGLIKTESISIRECETEISLEMLERISERVICE_QNAME =
        new QName("http://servisler.ws.eczane.gss.sgk.gov.tr", "SaglikTesisiReceteIslemleriService");

    static {
        // The leading slash makes the lookup start at the classpath root rather than relative to
        // this class's package.
        URL url = SaglikTesisiReceteIslemleriService.class.getResource("/wsdl/saglikTesisiReceteIslemleriWS.wsdl");
        WebServiceException e = null;
        if (url == null) {
            e = new WebServiceException("Cannot find '/wsdl/saglikTesisiReceteIslemleriWS.wsdl' wsdl. Place the resource correctly in the classpath.");
        }
        SAGLIKTESISIRECETEISLEMLERISERVICE_WSDL_LOCATION = url;
        SAGLIKTESISIRECETEISLEMLERISERVICE_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException if the WSDL resource was missing at class load.
     */
    public SaglikTesisiReceteIslemleriService() {
        super(__getWsdlLocation(), SAGLIKTESISIRECETEISLEMLERISERVICE_QNAME);
    }

    public SaglikTesisiReceteIslemleriService(WebServiceFeature... features) {
        super(__getWsdlLocation(), SAGLIKTESISIRECETEISLEMLERISERVICE_QNAME, features);
    }

    /**
     * A caller-supplied WSDL location avoids the classpath lookup and its pending error.
     */
    public SaglikTesisiReceteIslemleriService(URL wsdlLocation) {
        super(wsdlLocation, SAGLIKTESISIRECETEISLEMLERISERVICE_QNAME);
    }

    public SaglikTesisiReceteIslemleriService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SAGLIKTESISIRECETEISLEMLERISERVICE_QNAME, features);
    }

    public SaglikTesisiReceteIslemleriService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SaglikTesisiReceteIslemleriService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    @WebEndpoint(name = "SaglikTesisiReceteIslemleriPort")
    public SaglikTesisiReceteIslemleri getSaglikTesisiReceteIslemleriPort() {
        // The port QName has to match a port name in the WSDL, or getPort cannot find the
        // endpoint.
        return super.getPort(new QName("http://servisler.ws.eczane.gss.sgk.gov.tr", "SaglikTesisiReceteIslemleriPort"), SaglikTesisiReceteIslemleri.class);
    }

    @WebEndpoint(name = "SaglikTesisiReceteIslemleriPort")
    public SaglikTesisiReceteIslemleri getSaglikTesisiReceteIslemleriPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://servisler.ws.eczane.gss.sgk.gov.tr", "SaglikTesisiReceteIslemleriPort"), SaglikTesisiReceteIslemleri.class, features);
    }

    /**
     * Throws the same stored exception instance on every call while the resource is missing.
     */
    private static URL __getWsdlLocation() {
        if (SAGLIKTESISIRECETEISLEMLERISERVICE_EXCEPTION!= null) {
            throw SAGLIKTESISIRECETEISLEMLERISERVICE_EXCEPTION;
        }
        return SAGLIKTESISIRECETEISLEMLERISERVICE_WSDL_LOCATION;
    }

}
