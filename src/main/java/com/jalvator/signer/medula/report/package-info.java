/**
 * Makes every JAXB-mapped type in this package default to the service's XML namespace.
 */
@XmlSchema(namespace = "http://servisler.ws.eczane.gss.sgk.gov.tr")
package com.jalvator.signer.medula.report;

import jakarta.xml.bind.annotation.XmlSchema;
