/*
 * Builds a compact HS256-signed token carrying a "dev" claim, the issuer and an expiry one hour
 * (60*60*1000 ms) from now. The key is the secret string's default-charset bytes. Any failure
 * returns an empty string.
 */
package com.syrifen.qrlib.util;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JsonWebToken {

    final static boolean DEBUG = true;

    public static String gen(String issuer, String device, String secretKey) {

        try {
            Map<String, Object> claims = new HashMap<>();
            claims.put("dev", device);
            // setClaims replaces the whole claims map, so it must run before setIssuer or the
            // issuer would be lost.
            return Jwts.builder()
                    .setClaims(claims)
                    .setIssuer(issuer)
                    .setExpiration(new Date(System.currentTimeMillis() + 60 * 60 * 1000))
                    .signWith(SignatureAlgorithm.HS256, secretKey.getBytes())
                    .compact();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
