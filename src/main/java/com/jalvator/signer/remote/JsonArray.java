package com.jalvator.signer.remote;

import java.util.ArrayList;
import java.util.List;

/**
 * Yanıt gövdesindeki nesneleri <b>dilimleyerek</b> çıkarır, elemanları ayrıştırmaz:
 * {@code "isler":[{...},{...}]}'den her {@code {...}} ayrı bir metin olur.
 *
 * <p>Bu bir tarayıcıdır, tam bir JSON ayrıştırıcı değil: dize içindeki süslü ayraçlar dengeyi bozmaz,
 * ancak dizi anahtarı ilk geçtiği yerde aranır.
 */
final class JsonArray {

    private JsonArray(){}

    /**
     * Gövdedeki dizinin nesne elemanlarını metin olarak verir; dizi yoksa boş.
     *
     * @param json taranan gövde
     * @param alan dizinin alan adı
     * @return her {@code {...}} elemanı ayrı bir metin olarak
     */
    static List<String> objectsOf(String json,String alan){
        List<String> sonuc=new ArrayList<>();
        // The first textual match is used, even if it is a value. Null json is not handled here.
        int anahtar=json.indexOf("\""+alan+"\"");
        if(anahtar<0) return sonuc;
        int koseAc=json.indexOf('[',anahtar);
        if(koseAc<0) return sonuc;

        int i=koseAc+1;
        while(i<json.length()){
            char c=json.charAt(i);
            // Brackets inside an object never reach this check, because nesneSonu skips the whole
            // object.
            if(c==']') break;   // dizi kapandı
            // Commas and whitespace between elements are skipped. Non-object elements are skipped
            // too, as far as a following '{' or ']'.
            if(c!='{'){ i++; continue; }
            int son=nesneSonu(json,i);
            // An unclosed object ends the scan, and earlier elements are still returned.
            if(son<0) break;    // kapanmamış nesne: taramayı durdur
            sonuc.add(json.substring(i,son+1));
            i=son+1;
        }
        return sonuc;
    }

    /**
     * Anahtarın değeri olan JSON nesnesini metin olarak döndürür. Değer (boşluklardan sonra) bir nesne
     * değilse, nesne kapanmıyorsa ya da anahtar yoksa {@code null} döner.
     */
    static String objectOf(String json,String alan){
        if(json==null) return null;
        int anahtar=anahtarKonumu(json,alan);
        if(anahtar<0) return null;
        // The colon is searched from the key's position, so it is the one after the quoted name.
        int i=json.indexOf(':',anahtar);
        if(i<0) return null;
        i++;
        while(i<json.length()&&Character.isWhitespace(json.charAt(i))) i++;
        if(i>=json.length()||json.charAt(i)!='{') return null;
        int son=nesneSonu(json,i);
        return son<0?null:json.substring(i,son+1);
    }

    /**
     * Öncesinde (boşluklar hariç) {@code {} veya {@code ,} bulunan ilk tırnaklı alan adını bulur; değer
     * olarak geçen eşleşmeler atlanır. Bulamazsa {@code -1}.
     */
    private static int anahtarKonumu(String json,String alan){
        String hedef="\""+alan+"\"";
        int bas=0;
        while(true){
            int k=json.indexOf(hedef,bas);
            if(k<0) return -1;
            int i=k-1;
            while(i>=0&&Character.isWhitespace(json.charAt(i))) i--;
            // The name must follow '{' or ','. In {"a":"tip","tip":{...}} the first "tip" is a
            // value and is skipped.
            if(i>=0&&(json.charAt(i)=='{'||json.charAt(i)==',')) return k;
            bas=k+hedef.length();
        }
    }

    /**
     * Açılış ayracından başlayarak denge izler (dizeler ve kaçışlar dahil — tırnak içindeki
     * süslü ayraç dengeyi bozmaz). Bulamazsa {@code -1}.
     */
    private static int nesneSonu(String json,int baslangic){
        int derinlik=0;
        boolean dizede=false,kacis=false;
        for(int i=baslangic;i<json.length();i++){
            char c=json.charAt(i);
            if(dizede){
                // The character after a backslash is consumed, so \" does not end the string.
                if(kacis) kacis=false;
                else if(c=='\\') kacis=true;
                else if(c=='"') dizede=false;
                continue;
            }
            if(c=='"') dizede=true;
            else if(c=='{') derinlik++;
            else if(c=='}'){
                derinlik--;
                // This returns the index of the matching '}', so callers take the substring up to
                // son+1.
                if(derinlik==0) return i;
            }
        }
        return -1;
    }
}
