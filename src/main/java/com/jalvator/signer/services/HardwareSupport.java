package com.jalvator.signer.services;

import org.springframework.stereotype.Component;

/** İmza servislerine enjekte edilen donanım desteği bileşeni. */
@Component
public class HardwareSupport {
}
