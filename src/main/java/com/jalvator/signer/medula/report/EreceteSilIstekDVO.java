package com.jalvator.signer.medula.report;

public class EreceteSilIstekDVO {
}
