/*
 * JAX-WS handler that writes a WS-Security UsernameToken into the header of each outgoing SOAP
 * message and lets incoming messages and faults pass unchanged. getHeaders declares the Security
 * header as understood, so a response that carries it with mustUnderstand is not rejected.
 */
package com.jalvator.signer.services;

import java.util.Set;

import javax.xml.namespace.QName;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Giden SOAP mesajlarına WS-Security UsernameToken (düz metin parola) başlığı ekleyen işleyici.
 * Yanıtta gelen Security başlığını anladığını da bildirir. Parola loglanmaz.
 */
public class WSSecurity implements SOAPHandler<SOAPMessageContext> {

    private static final String WSSE_NS =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String PASSWORD_TEXT =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

    private final String user;
    private final String pass;

    public WSSecurity(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext ctx) {
        // Only outbound messages are changed; inbound ones return true so the handler chain
        // continues.
        if (!Boolean.TRUE.equals(ctx.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
            return true;
        }
        try {
            SOAPEnvelope envelope = ctx.getMessage().getSOAPPart().getEnvelope();
            // An envelope without a header gets one, and a new Security element is appended on
            // every outbound call.
            SOAPHeader header = envelope.getHeader() != null ? envelope.getHeader() : envelope.addHeader();
            SOAPElement security = header.addChildElement("Security", "wsse", WSSE_NS);
            // The child elements reuse the wsse prefix, which resolves to the namespace declared
            // on the Security element.
            SOAPElement token = security.addChildElement("UsernameToken", "wsse");
            token.addChildElement("Username", "wsse").addTextNode(user);
            SOAPElement password = token.addChildElement("Password", "wsse");
            password.setAttribute("Type", PASSWORD_TEXT);
            password.addTextNode(pass);
        } catch (SOAPException e) {
            // SOAPException is checked, so it is wrapped in the unchecked WebServiceException,
            // which handleMessage is allowed to throw.
            throw new WebServiceException(e);
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext ctx) {
        return true;
    }

    @Override
    public void close(MessageContext ctx) {
    }

    @Override
    public Set<QName> getHeaders() {
        return Set.of(new QName(WSSE_NS, "Security"));
    }
}
