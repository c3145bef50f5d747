/*
 * Web-service result with Lombok accessors, an empty constructor and an all-argument constructor
 * that takes the fields in their declared order.
 */
package com.jalvator.signer.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EImzaWebServiceSonuc {
    private Integer sonucKod;
    private String mesaj;
    private String tckimlikNo;
    private String isim;
    private String imzaliVeri;
}
